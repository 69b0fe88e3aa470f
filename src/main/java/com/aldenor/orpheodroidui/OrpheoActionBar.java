package com.aldenor.orpheodroidui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.admin.DeviceAdmin;
import com.aldenor.orpheodroidutils.Image;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Custom action bar with title, menu, back, home and search buttons
 */
public class OrpheoActionBar {

    ////////////////////// DEBUG MODE /////////////////////////
    /**
     * number of clicks needed to show debug mode
     */
    private int numberOfClickNeededToShowDebugMode = 7;
    /**
     * number of clicks on the action bar
     */
    private int countClick = 0;
    /**
     * timer
     */
    private long timerCountClickMS = 2000;
    /**
     * to show infos debug
     */
    public boolean DEBUG_MODE = false;


    //////////////////////// BACK POSITION /////////////////////////
    /**
     * to get title  and position of last screen
     */
    protected class BackPosition {
        public String title;
        public int position;
    }

    /**
     * the activity
     */
    private Activity mActivity;

    /**
     * the context
     */
    private Context mContext;

    /**
     * Action bar
     */
    private ActionBar actionbar;
    /**
     * Custom View of the action bar
     */
    public View mActionBarCustomView;

    /**
     * If back button is shown
     */
    private boolean mBackVisible;

    /**
     * If search button is shown
     */
    private boolean mSearchVisible;

    /**
     * If title is shown
     */
    private boolean mTitleBarVisible;

    /**
     * If home button is shown
     */
    private boolean mHomeButtonVisible;

    /**
     * If menu button is shown
     */
    private boolean mMenuButtonVisible;

    /**
     * TextView which displays the current content title
     */
    private TextView mActionBarCustomViewTitle;

    /**
     * ImageView of the menu button
     */
    private ImageView mActionBarCustomViewMenu;

    /**
     * ImageView of the back button
     */
    private ImageView mActionBarCustomViewBack;

    /**
     * ImageView of the home button
     */
    private ImageView mActionBarCustomViewHome;

    /**
     * ImageView of the search button
     */
    private ImageView mActionBarCustomViewSearch;

    /**
     *
     * @param context
     * @param activity
     * @param actionbar
     */
    public OrpheoActionBar(final Context context,final Activity activity,ActionBar actionbar){

        mActivity = activity;
        mContext = context;
        this.actionbar = actionbar;

        //Initialize custom view title bar
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActionBarCustomView = inflator.inflate(R.layout.actionbar_custom_view, null);
        // All flags start true; the constructor's final hideMenu and hideSearch leave only back,
        // home and title showing.
        mBackVisible = true;
        mSearchVisible = true;
        mTitleBarVisible = true;
        mHomeButtonVisible = true;
        mMenuButtonVisible = true;

        // to show the last modified date of the application
        mActionBarCustomView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                DataFilesPersistence dataPersistence = new DataFilesPersistence(mContext);
                String applicationID = dataPersistence.getApplicationId();
                // With no stored application id, a long press shows nothing.
                if(applicationID!=null){
                    dataPersistence.getApplicationById(applicationID, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadApplication(Application application) {
                            if(application!=null){

                                String date = application.getLastModified();
                                try {
                                    // Expects timestamps like 2020-01-31T12:00:00.000. If the
                                    // value is missing or unparsable, the exception is printed and
                                    // the raw value is shown as it is.
                                    DateFormat dfSrc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                                    Date dateSrc = dfSrc.parse(date);
                                    date = dateSrc.toLocaleString();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(mContext,"Last modified : " + date, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                // Returning false does not consume the long press.
                return false;
            }
        });
        // to show debug mode
        mActionBarCustomView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Counts each finger-down on the bar. Each tap also posts its own reset 2000
                    // ms later, so the first tap's reset clears the count. Seven taps must
                    // therefore land within 2 s of the first; slower tapping never reaches the
                    // threshold.
                    countClick++; //count how many times action bar clicked
                    // Once the count reaches the threshold, every further tap inside the same 2 s
                    // window runs this block again and re-registers the home listener. Nothing in
                    // this class sets DEBUG_MODE back to false.
                    if(countClick>= numberOfClickNeededToShowDebugMode){
                        DEBUG_MODE = true;
                        // A red bar is the only visible sign that debug mode is on.
                        mActionBarCustomView.setBackgroundColor(Color.RED);
                        // isDeviceOwnerApp needs API 18 (JELLY_BEAN_MR2), so older devices get
                        // debug mode without the home button change.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                            ComponentName demoDeviceAdmin = DeviceAdmin.getComponentName(mContext);
                            // The home button is repurposed only when this app is both an active
                            // device admin and the device owner.
                            if (devicePolicyManager.isAdminActive(demoDeviceAdmin) && devicePolicyManager.isDeviceOwnerApp(mContext.getPackageName())) {
                                displayHome();
                                // displayHome forces the home button visible, even if it was
                                // hidden, before it gets the pin icon.
                                mActionBarCustomViewHome.setImageResource(R.drawable.disable_pin);
                                // Replaces the home click listener set in the constructor; the
                                // home long-click listener stays as it was.
                                setOnClickHomeListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle("Disable Pin Password");
// Set up the input
                                        final EditText input = new EditText(mContext);
                                        // Password input type masks the typed characters.
                                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                        builder.setView(input);

// Set up the buttons
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only an exact match with the build setting's
                                                // code leaves lock task mode. Any other input just
                                                // shows a toast, and the dialog closes either way.
                                                if (input.getText().toString().equals(mContext.getString(R.string.neo_unlock_pin))) {
                                                    try{
                                                        mActivity.stopLockTask();
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }else{
                                                    Toast.makeText(mContext, "Wrong password", Toast.LENGTH_SHORT).show();
                                                }

                                            }
                                        });
                                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });

                                        builder.show();
                                    }
                                });
                            }
                        }
                    }
                    // Runs even below the threshold, so every tap schedules a reset of the
                    // counter.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            countClick = 0;
                        }
                    }, timerCountClickMS);

                }
                // Returning false leaves the touch unconsumed, so the view still detects its long
                // click and the child buttons keep working.
                return false;
            }
        });



        // Get ref for views
        mActionBarCustomViewTitle = (TextView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_title);
        mActionBarCustomViewMenu = (ImageView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_menu_icon);
        mActionBarCustomViewBack = (ImageView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_back_icon);
        mActionBarCustomViewHome = (ImageView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_home_icon);
        mActionBarCustomViewSearch = (ImageView) mActionBarCustomView.findViewById(R.id.actionbar_custom_view_search_icon);

        // Indicate that custom view exists
        actionbar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);

        // Set custom view into actionbar
        actionbar.setCustomView(mActionBarCustomView);

        // Get reference to Toolbar parent of actionbar
        Toolbar parent = (Toolbar) mActionBarCustomView.getParent();

        // Remove (side) padding from view
        parent.setContentInsetsAbsolute(0, 0);
        // Zero insets and padding let the custom view reach both edges of the Toolbar. The Toolbar
        // parent read just above exists only after setCustomView, so this block must stay after
        // that call.
        parent.setPadding(0, 0, 0, 0);

        // Do same process as above to make custom view not centered
        View v = actionbar.getCustomView();
        // Layout params are set on the view only once setCustomView has added it. MATCH_PARENT
        // stops the action bar from centring the view at its wrap width.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(lp);

        //  when the user clicks the back button, the activity always closes
        mActionBarCustomViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        // When the user clicks the home button, the activity closes and the home activity opens
        mActionBarCustomViewHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity is finished before the home activity is looked up, so it closes
                // even when the class cannot be found.
                mActivity.finish();
                try {
                    // The target activity is named by a string resource and loaded by reflection.
                    // A missing or wrong class name is caught and printed, and nothing opens.
                    Class<?> classToOpen = Class.forName(mActivity.getResources().getString(R.string.intent_home_click));
                    Intent intent = new Intent(mActivity, classToOpen);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Opens the home activity without finishing the current one.
        mActionBarCustomViewHome.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    Class<?> classToOpen = Class.forName(mActivity.getResources().getString(R.string.intent_home_click));
                    Intent intent = new Intent(mActivity, classToOpen);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The long press is not consumed.
                return false;
            }
        });



            // Theme colours are applied only when the theme defines them; otherwise the layout's
            // own colours stay.
            if (ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color") != null) {
                mActionBarCustomView.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color"));
            }

            if (ThemeManager.getInstance().getProperty("theme_nav_bar_text_color") != null) {
                mActionBarCustomViewTitle.setTextColor(ThemeManager.getInstance().getProperty("theme_nav_bar_text_color"));
            }

        // Must run after the view references are set, since updateTitleUi touches every button
        // view.
        hideMenu();
        hideSearch();

    }

    /*
 * 	ACTIONS
 */

    public void setOnClickHomeListener(View.OnClickListener listener){
        // Replaces any earlier listener, including the default finish-and-open-home one.
        mActionBarCustomViewHome.setOnClickListener(listener);
    }

    public void setOnClickSearchListener(View.OnClickListener listener){
        mActionBarCustomViewSearch.setOnClickListener(listener);
    }

    public void setOnClickBackListener(View.OnClickListener listener){
        mActionBarCustomViewBack.setOnClickListener(listener);
    }

    public void setOnLongClickHomeListener(View.OnLongClickListener listener){
        mActionBarCustomViewHome.setOnLongClickListener(listener);
    }

    public void setOnClickMenuListener(View.OnClickListener listener){
        mActionBarCustomViewMenu.setOnClickListener(listener);
    }




	/*
	 * 	TITLE BAR DISPLAY/HIDE USER INTERFACE
	 */

    /**
     * Display menu icon
     */
    public void displayMenu(){
        mMenuButtonVisible = true;
        // Update UI
        updateTitleUi();
    }


    /**
     * Display the home button of the title bar
     */
    public void displayHome(){
        mHomeButtonVisible = true;
        // Update UI
        updateTitleUi();
    }


    /**
     * Display the title bar
     */
    public void displayTitleBar(){
        mTitleBarVisible = true;
        // Update UI
        updateTitleUi();
    }


    /**
     * Display the search button of the title bar
     */
    public void displaySearch(){
        mSearchVisible = true;
        // Update UI
        updateTitleUi();
    }


    /**
     * Display the back button of the title bar
     */
    public void displayBack(){
        mBackVisible = true;
        // Update UI
        updateTitleUi();
    }

    /**
     * get backImageView
     */
    public ImageView getBackImageView(){

        return mActionBarCustomViewBack;
    }

    /**
     * get Title TextView
     */
    public TextView getTitleTextView(){

        return mActionBarCustomViewTitle;
    }

    /**
     * get home ImageView
     */
    public ImageView getHomeImageView(){

        return mActionBarCustomViewHome;
    }


    /**
     * Set the title text
     * @param title The title to be shown in the title bar
     */
    public void setTitle(String title) {
        mActionBarCustomViewTitle.setText(title);
    }

    /**
     * Hide the menu button of the title bar
     */
    public void hideMenu(){
        mMenuButtonVisible = false;
        // Update UI
        updateTitleUi();
    }


    /**
     * Hide the home button of the title bar
     */
    public void hideHome(){
        mHomeButtonVisible = false;
        // Update UI
        updateTitleUi();
    }

    /**
     * Hide the title text
     */
    public void hideTitleBar(){
        mTitleBarVisible = false;
        // Update UI
        updateTitleUi();
    }


    /**
     * Hide the search button of the title bar
     */
    public void hideSearch(){
        mSearchVisible = false;
        // Update UI
        updateTitleUi();
    }


    /**
     * Hide the back button of the title bar
     */
    public void hideBack() {

        mBackVisible = false;

        //update the UI
        updateTitleUi();

    }


    /**
     * Update title UI according to visibility settings
     */
    public void updateTitleUi(){

        // Both sides of the title get the same padding, the width of the busier side, so the title
        // stays centred. For example, menu and back on the left (2 × 48 dp) with only home on the
        // right (48 dp) gives 96 dp on each side.
        int actionBarButtonSize = 48;	// in dp
        int leftActives = 0;
        int rightActives = 0;

        // Get active buttons
        if(mMenuButtonVisible) leftActives++;
        if(mBackVisible) leftActives++;
        if(mSearchVisible) rightActives++;
        if(mHomeButtonVisible) rightActives++;

        // Get margins
        int margeLeft = (int)(leftActives * Image.convertDpToPixel(mContext,actionBarButtonSize));
        int margeRight = (int)(rightActives * Image.convertDpToPixel(mContext,actionBarButtonSize));
        // With no buttons on either side, the padding is 0.
        int actionBarMargin = Math.max(margeLeft,margeRight);

        // Apply margins
        mActionBarCustomViewTitle.setPadding(actionBarMargin, 0, actionBarMargin, 0);

        // Home
        mActionBarCustomViewHome.setVisibility(mHomeButtonVisible?View.VISIBLE:View.GONE);
        // Search
        mActionBarCustomViewSearch.setVisibility(mSearchVisible?View.VISIBLE:View.GONE);
        // Back
        mActionBarCustomViewBack.setVisibility(mBackVisible?View.VISIBLE:View.GONE);
        // Menu
        mActionBarCustomViewMenu.setVisibility(mMenuButtonVisible?View.VISIBLE:View.GONE);
        // Title
        mActionBarCustomViewTitle.setVisibility(mTitleBarVisible?View.VISIBLE:View.GONE);
    }

    /*
     * action
     */

    public void clickHome(){

        // Runs whichever home click listener is set at the time, including the debug-mode pin
        // dialog.
        mActionBarCustomViewHome.performClick();
    }

    /*
     * clicks
     */

    protected void goBack(){

        // Runs the current back listener, which by default finishes the activity.
        mActionBarCustomViewBack.performClick();

    }

    /*
     * getters
     */

    public ActionBar getActionBar(){

        return actionbar;
    }

}
