/*
 * Drives the main menu of a tour: it loads the tour named in the launching intent, builds one tab
 * and one pager page for each "Tab" child of the tour's tab group stop, and opens stops chosen by
 * id, keycode or a location, beacon or infrared trigger. Loading runs on a background thread, and
 * every view change is posted with runOnUiThread, so tabs, icons and fragments are appended in the
 * same order and one index serves all of them. Opening a stop either starts a dedicated stop
 * activity, rebuilds the map page, or stacks a popup fragment over the drawer layout.
 * mCurrentStopPlaying and isActivityVisible, set by those paths and by the lifecycle callbacks,
 * decide whether a later trigger may fire.
 */
package com.aldenor.orpheodroidui.menu;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.MapboxAccountManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.RootStopRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.fragments.keyboard.StopKeyboardFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.StopMapFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxFragment;
import com.aldenor.orpheodroidui.menu.fragments.news.StopNewsFragment;
import com.aldenor.orpheodroidui.menu.fragments.popup.StopPopupFragment;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.menu.fragments.unknown.StopUnknownFragment;
import com.aldenor.orpheodroidui.menu.fragments.vuforia.StopVuforiaFragment;
import com.aldenor.orpheodroidui.menu.trigger.BleTrigger;
import com.aldenor.orpheodroidui.menu.trigger.GPSTrigger;
import com.aldenor.orpheodroidui.menu.trigger.InfraredTrigger;
import com.aldenor.orpheodroidui.menu.trigger.Trigger;
import com.aldenor.orpheodroidui.menu.trigger.TriggerActivity;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.ar.StopARContextActivity;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.orpheodroidui.stop.m360.Stop360Activity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.orpheodroidui.stop.unity.StopUnityActivity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;
import com.aldenor.orpheodroidui.usermanual.UserManualActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * Menu screen of one tour; it extends TriggerActivity, which supplies the GPS, BLE and infrared
 * trigger callbacks overridden below and the mGPSTriggers list. It registers itself on the
 * application object so other screens can reach it.
 */
public class MenuActivity extends TriggerActivity implements IMenuActivity {

    // data
    protected Tour mTour;
    /**
     * Id read from the "tour" extra of the launching intent; it is the only key used to load
     * mTour.
     */
    protected String tourId;
    /**
     * File-based persistence created in onCreate; it loads the tour, tab thumbnails and trigger
     * sounds through PersistenceHandler callbacks.
     */
    protected IDataPersistence dataPersistence;


    // view
    protected OrpheoActionBar mActionBar;
    /**
     * Tabs carry only an icon and a title; each tab's content is an empty view, and tab index i
     * matches pager page i.
     */
    protected TabHost mTabMenuFragments; // asthetic, bottom stop view
    /**
     * Pager holding one MenuFragment per tab; swiping is disabled in initPager, so pages change
     * only through the tabs or openStop.
     */
    protected MenuViewPager mPager; // multiple stop view
    /**
     * Adapter built in initPager from mMenuFragments and the position map; it is set on the pager
     * only once the tabs exist.
     */
    protected PagerAdapter mPagerAdapter;

    // The list of menu fragment
    protected List<MenuFragment> mMenuFragments;
    /**
     * Page shown last; it is cleared before another page is selected and refreshed when it becomes
     * current.
     */
    protected MenuFragment mCurrentFragment;
    /**
     * Maps a tab id (the stop the page shows, or the tab stop itself for unknown types) to its
     * index in mMenuFragments; the tab change listener uses it to move the pager.
     */
    protected HashMap<String, Integer> mPosMenuFragmentByStopUUID = new HashMap<String, Integer>();

    // other fragments
    protected List<Fragment> popUpVisibleFragments = new ArrayList<Fragment>();

    // tabmenu
    protected List<ImageView> mIconsTabBar;

    // stops already played
    protected HashMap<String, Stop> mStopsAlreadyPlayed = new HashMap<String, Stop>();
    /**
     * True between onResume and onPause; shouldTrigger checks it, and stop openings wait 500 ms
     * when it is false.
     */
    protected boolean isActivityVisible = false;
    /**
     * Stop whose content is in front, or null; set on each opening, cleared on resume and when the
     * last popup closes, and used by shouldTrigger to hold back triggers.
     */
    protected Stop mCurrentStopPlaying = null;

    // progress bar
    protected ProgressBar mProgressBar;

    // The menu slide layout
    protected DrawerLayout mDrawerLayout;
    /**
     * Side navigation view; it stays locked closed, and the drawer layout also serves as the
     * container that popup fragments are added to.
     */
    protected NavigationView mNavView;

    // wakeLock
    protected PowerManager.WakeLock mWakeLock;

    /**
     * Sets up the views synchronously, then loads the tour on a new thread; the pager and tabs
     * stay hidden behind the progress bar until initPager makes them visible.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((OrpheoApplication)getApplicationContext()).menuActivity = this;

        // Logs at error level with a fixed tag so lifecycle steps show up in filtered logs.
        Log.e("DEBUG", "onCreate MenuActivity");

        // Check if there are some stops already displayed in popup (in case of recreate app after a crash)
        FragmentManager fm = getSupportFragmentManager();
        // Pops every back stack entry, one per loop turn; e.g. with 2 entries the loop runs for i
        // = 2 and i = 1, so no popup fragment from a former instance stays above the new menu.
        for (int i = fm.getBackStackEntryCount(); i > 0; i--) {
            fm.popBackStackImmediate();
        }

        /**
         * INIT THE ACTIONBAR
         */
        mActionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        // Hides the back button, because this is the top screen of the tour.
        updateActionBar();

        // The content view must be set before any findViewById call below, which would otherwise
        // return null.
        setContentView(R.layout.menu);

        // init views
        mDrawerLayout = (DrawerLayout) findViewById(R.id.menu_drawer_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.menu_progressbar);
        mNavView = (NavigationView) findViewById(R.id.menu_navigation_view); // assigment of the navigation view for the side menu
        // Lock mode LOCKED_CLOSED keeps the navigation view from being opened by swiping as well
        // as by code.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mNavView); // we decide to disallow opening the side navigation
        mTabMenuFragments = (TabHost) findViewById(R.id.menu_tabhost);
        // setup() must run before tabs are added, since this TabHost is not hosted by a
        // TabActivity.
        mTabMenuFragments.setup();
        // A null divider removes the lines between tab indicators.
        mTabMenuFragments.getTabWidget().setDividerDrawable(null);
        mPager = (MenuViewPager) super.findViewById(R.id.menu_viewpager);

        // init data
        dataPersistence = new DataFilesPersistence(this);
        Intent intent = getIntent();
        // Requires a "tour" string extra; getExtras() is called on the intent without a check.
        tourId = intent.getExtras().getString("tour");
        Log.e("DEBUG", "tourId " + tourId);

        // The pager and tab bar stay gone until initPager's UI runnable has set the adapter, so no
        // empty page or tab bar is drawn.
        mPager.setVisibility(View.GONE);
        mTabMenuFragments.setVisibility(View.GONE);

        // init view
        new Thread(new Runnable() {
            public void run() {
                // The chain below runs inside the load callback: fragments and tabs first, then
                // triggers, then the pager, then the intro stop, because each step reads state the
                // one before it fills.
                dataPersistence.getTourById(tourId, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadTour(Tour tour) {
                        mTour = tour;

                        // Set title to the actionBar
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The action bar is a view object, so its title is set through
                                // runOnUiThread, which runs the code at once on the main thread
                                // and otherwise queues it there.
                                mActionBar.setTitle(mTour.getTourMetaData().getTitle());
                            }
                        });

                        // Init views
                        initFragments();

                        // Builds the tour's triggers in the parent class; they can call back into
                        // triggerGPS, triggerBle or triggerInfrared once they start.
                        initTriggers(mTour);

                        // Must follow initFragments, since the adapter and position map are filled
                        // there.
                        initPager();

                        // Start the intro stop if exist
                        playIntro();
                    }
                });
            }
        }).start();

        // A resource switch lets the device rotate the menu freely, overriding the orientation
        // given in the manifest.
        if (getResources().getBoolean(R.bool.menu_force_orientation_unspecified)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // When enabled, a partial wake lock keeps the CPU running with the screen off for the
        // lifetime of this activity, until onDestroy releases it.
        if (getResources().getBoolean(R.bool.neo_wake_lock)) {
            PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            mWakeLock.acquire();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Visible again, so triggers pass the background check in shouldTrigger.
        isActivityVisible = true;
        // Resuming means no stop activity launched from here is in front any longer, so triggers
        // for any stop are allowed again.
        mCurrentStopPlaying = null;

        // Registers crash reporting with the app id from resources; the listener makes pending
        // crash reports upload without asking the user.
        CrashManager.register(this, getResources().getString(R.string.hockeyapp_app_id), new CrashManagerListener() {
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Triggers now fire only if trigger_even_in_background is set, and stop openings wait 500
        // ms.
        isActivityVisible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e("DEBUG", "onDestroy MenuActivity");

        // Same switch as in onCreate; the null check covers the case where onCreate ended before
        // the lock was acquired.
        if (getResources().getBoolean(R.bool.neo_wake_lock)) {
            if (null != mWakeLock) {
                mWakeLock.release();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key never leaves directly; only the positive button of the dialog below ends
        // the activity, and cancel does nothing.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which holds the button pressed; BUTTON_POSITIVE finishes this activity, which
                // ends the tour menu.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        MenuActivity.this.finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        // Message and button labels come from the translation manager for the default locale,
        // keyed by "menu_confirm_quit", "ui_ok" and "ui_cancel".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("menu_confirm_quit"))
                .setPositiveButton(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("ui_ok"), dialogClickListener)
                .setNegativeButton(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("ui_cancel"), dialogClickListener).show();
    }

    // Define the viewPager by adding pages
    private void initPager() {
        // Runs on the loading thread; the adapter reads mMenuFragments and
        // mPosMenuFragmentByStopUUID, so both must be complete before it is set on the pager.
        mPagerAdapter = new MenuPagerAdapter(getSupportFragmentManager(), mMenuFragments, mPosMenuFragmentByStopUUID, MenuActivity.this);

        // Settings of the pager page swipe listener
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int index) {
                Log.d("DEBUG", "onPageSelected " + index);

                // Selecting the tab fires onTabChanged, which sets the pager to the same index, so
                // the two listeners settle without looping.
                mTabMenuFragments.setCurrentTab(index);

                // Null only on the first call, made by hand after the adapter is set.
                if (mCurrentFragment != null) {
                    mCurrentFragment.clear();
                }

                // Guards the empty case where no "Tab" stop produced a fragment; index 0 then has
                // no page.
                if (mMenuFragments != null && mMenuFragments.size() > 0) {
                    // Works because fragments, tabs and icons were appended in the same order, so
                    // index i names the same tab in each list.
                    mCurrentFragment = mMenuFragments.get(index);
                    mCurrentFragment.refresh();

                    // Desactivate / activate the tabs icons
                    int i = 0;
                    // A SRC_IN gray filter paints the whole icon gray, while a null filter
                    // restores its own colors; e.g. with 3 tabs and index 1, icons 0 and 2 go
                    // gray.
                    for (ImageView image : mIconsTabBar) {
                        if (i == index) {
                            image.getBackground().setColorFilter(null);
                        } else {
                            image.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        }
                        i++;
                    }
                }
            }
        };

        // Settings of the tabBar click listener
        mTabMenuFragments.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Looks up the page by the tab id given in setupTab; each tab id was stored in the
                // position map right after its tab was added.
                mPager.setCurrentItem(mPosMenuFragmentByStopUUID.get(tabId), true);
            }
        });

        // settings of the viewpager change listener
        mPager.setOnPageChangeListener(pageChangeListener);
        // Disables swiping, so pages change only through the tabs or openStop.
        mPager.disablePager();


        // Only one page on each side is created at first, so the first page appears sooner; the
        // limit is raised to 4 after 3 seconds.
        mPager.setOffscreenPageLimit(1);

        // Posted after the setupTab runnables that were already queued from this thread, so those
        // tabs exist when page 0 is selected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPager.setAdapter(mPagerAdapter);
                // setAdapter does not report the first page, so the listener is called by hand to
                // refresh page 0 and color the icons.
                pageChangeListener.onPageSelected(0);
                mPager.setVisibility(View.VISIBLE);
                mTabMenuFragments.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);

                // The Handler is made on the main thread here, so the raise to 4 runs there 3000
                // ms later and builds the other pages in the background.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPager.setOffscreenPageLimit(4);
                    }
                }, 3000);
            }
        });
    }

    /**
     * Finds the intro stop's keycode and opens that stop on the UI thread; with the open-once
     * property set, it opens only once per process.
     */
    private void playIntro() {

        // Get the keycode of the intro stop
        int keycodeIntro = -1;

        // First look for the keycode in theme.conf
        if (ThemeManager.getInstance().getProperty("theme_intro_poi") != null) {
            // ThemeManager reads the value as an Integer.
            keycodeIntro = ThemeManager.getInstance().getProperty("theme_intro_poi");
        }

        // Then try to override the propert keycode by tour composer property (if we want to customize the poi intro per tour)
        boolean playStopJustOnce = false;

        // The tour's own properties override the theme value; e.g. theme_intro_poi 5 and
        // tour_poi_introduction_keycode "12" give keycode 12.
        if (mTour.getTourMetaData() != null &&
                mTour.getTourMetaData().getPropertySet() != null &&
                mTour.getTourMetaData().getPropertySet().getList() !=null) {

            // Every property is scanned; when a name appears twice, the later value wins.
            for (Property p : mTour.getTourMetaData().getPropertySet().getList()) {
                // Names are compared in lower case, so a property key matches whatever its case.
                if (p.getName().toLowerCase().equals("tour_poi_introduction_keycode")) {
                    keycodeIntro = Integer.parseInt(p.getProperty());
                }

                // Only the presence of this property counts; its value is never read.
                if (p.getName().toLowerCase().equals("tour_poi_introduction_open_once")) {
                    playStopJustOnce = true;
                }
            }
        }

        // -1 means neither the theme nor the tour named an intro keycode.
        if (keycodeIntro != -1) {

            // Check if a stop has the keycodeIntro
            Stop stopToPlay = null;
            // The break below leaves only the property loop, so when several stops share the
            // keycode the last one in the list is chosen.
            if (mTour.getStopList() != null) {
                for (Stop stop : mTour.getStopList()) {
                    // Stops with no properties cannot carry a keycode and are skipped.
                    if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
                        for (Property prop : stop.getPropertySet().getList()) {
                            if (prop.getName().toLowerCase().equals("keycode")) {
                                int keycode;
                                // A keycode that is not a number is logged and skipped, and the
                                // search goes on with the next property.
                                try {
                                    keycode = Integer.parseInt(prop.getProperty());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                if (keycode == keycodeIntro) {
                                    stopToPlay = stop;
                                    // Stops reading this stop's properties once it matched.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // If a stop is found with this particular keycode, we play its content
            if (stopToPlay != null) {
                // Without the open-once flag the stop opens at each menu creation; it is still put
                // in the map, which the open-once path reads.
                if (!playStopJustOnce) {
                    // Static map on the application class, so it outlives this activity and the
                    // check holds while the process lives.
                    OrpheoApplication.mStopsIntroductionAlreadyPlayed.put(stopToPlay.getId(), stopToPlay);
                    final Stop finalStopToPlay = stopToPlay;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openStop(mTour, finalStopToPlay);
                        }
                    });
                } else {
                    // With open-once set, a stop already in the map is skipped; e.g. if the menu
                    // is recreated, the intro does not play twice.
                    if (!OrpheoApplication.mStopsIntroductionAlreadyPlayed.containsKey(stopToPlay.getId())) {
                        OrpheoApplication.mStopsIntroductionAlreadyPlayed.put(stopToPlay.getId(), stopToPlay);
                        final Stop finalStopToPlay = stopToPlay;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openStop(mTour, finalStopToPlay);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the icon, fragment and played-stop collections, then walks the tab group's next
     * stops and hands each "Tab" stop to setFragment.
     */
    private void initFragments() {

        mIconsTabBar = new ArrayList<ImageView>();
        mMenuFragments = new ArrayList<MenuFragment>();
        mStopsAlreadyPlayed = new HashMap<String, Stop>();

        // Get Tour Root Stop
        RootStopRef rootStopRef = mTour.getTourMetaData().getRootStopRef();
        // rootStop is only checked for null below; the tabs come from the tab group stop.
        Stop rootStop = null;
        Stop tabGroupStop = null;
        // A stop can be both root and tab group; if several stops have view "tab_group", the last
        // one wins.
        if (mTour.getStopList() != null) {
            for (Stop stop : mTour.getStopList()) {

                if (stop.getId().equals(rootStopRef.getId())) {
                    rootStop = stop;
                }

                // Compared case-sensitively, unlike the "Tab" check below.
                if (stop.getView().equals("tab_group")) {
                    tabGroupStop = stop;
                }
            }
        }

        // Only reports the problem; the method goes on building tabs.
        if (rootStop == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OrpheoApplication.displayMessage(MenuActivity.this, "Error", "Root stop is null");
                }
            });
        }

        // Reports the problem and still calls getNextStops with a null stop below.
        if (tabGroupStop == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OrpheoApplication.displayMessage(MenuActivity.this, "Error", "Tab Group stop is null");
                }
            });
        }

        // Build a tab for each "Tab" stop following the tab group stop
        List<Stop> nextStops = TourMLManager.getInstance().getNextStops(mTour, tabGroupStop);
        // Only next stops whose view is "Tab" in any case become tabs, in the order getNextStops
        // gives them.
        for (final Stop tabStop : nextStops) {
            // Other next stops are skipped and add neither a tab nor a page.
            if (tabStop.getView().equalsIgnoreCase("Tab")) {

                String textColorTemp = null;
                String bgColorTemp = null;

                // Theme colors are turned into strings here and parsed back into int colors in
                // createTabView.
                if (ThemeManager.getInstance().getProperty("theme_tabs_bg_color") != null) {
                    // The empty-string concatenation turns the value into text, whatever its type.
                    bgColorTemp = "" + ThemeManager.getInstance().getProperty("theme_tabs_bg_color");
                }

                if (ThemeManager.getInstance().getProperty("theme_tabs_text_color") != null) {
                    textColorTemp = "" + ThemeManager.getInstance().getProperty("theme_tabs_text_color");
                }

                // The tab_type property picks the fragment class in setFragment; null leads to the
                // unknown fragment.
                final String typeTab = TourMLManager.getInstance().getProperty(tabStop, "tab_type");

                final String textColor = textColorTemp;
                final String bgColor = bgColorTemp;

                // Get the image for the tab
                Asset assetImageTab = TourMLManager.getInstance().getAsset(mTour, tabStop, Arrays.asList("thumbnail", "poi_thumbnail"));
                // Tabs with a thumbnail asset wait for its first source to load; without one the
                // tab is built at once with the resource icon.
                if (assetImageTab != null) {
                    final PersistenceHandler handler = new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(final SourceDB src) {
                            setFragment(tabStop, src, typeTab, bgColor, textColor);
                        }
                    };
                    // The tab is made in the handler, so its place among the tabs depends on when
                    // this load calls back.
                    dataPersistence.getSourceByUri(assetImageTab.getSourceList().get(0).getUri(), handler);
                } else {
                    // Null image source makes createTabView use the icon resource passed in by
                    // setFragment.
                    setFragment(tabStop, null, typeTab, bgColor, textColor);
                }
            }
        }

        // One tab or none hides the tab bar; the pager still shows the single page.
        if (mMenuFragments.size() <= 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTabMenuFragments.getTabWidget().setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Adds one page and one tab, then stores the page's index in the position map under the same
     * id the tab uses, so tab clicks find the page.
     */
    private void setFragment(Stop stop, SourceDB srcImageTab, String typeTab, String bgColor, String textColor) {
        try {
            // A tab with no tab_type gets a placeholder page, keyed by the tab stop's own id.
            if (typeTab == null) {
                StopUnknownFragment unknownFragment = (StopUnknownFragment) Fragment.instantiate(MenuActivity.this, StopUnknownFragment.class.getName());
                mMenuFragments.add(unknownFragment);
                setupTab(new TextView(MenuActivity.this), stop.getId(), stop.getTitle(), srcImageTab, R.drawable.abc_btn_radio_to_on_mtrl_000, bgColor, textColor);
                mPosMenuFragmentByStopUUID.put(stop.getId(), mMenuFragments.size()-1);
            } else {
                // The tab's first next stop holds the map settings; the page and tab are keyed by
                // that stop's id, not the tab stop's.
                if (typeTab.equalsIgnoreCase("map") || typeTab.equalsIgnoreCase("mapbox")) {
                    // get(0) throws when the tab has no next stop; the catch at the end then logs
                    // it, and no page or tab is added.
                    Stop mapStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                    MenuFragment mapFragment = null;

                    // Check if we should open the mapBox Fragment or not
                    String styleUUID = TourMLManager.getInstance().getProperty(mapStop, Arrays.asList("map_mapbox_ID", "mapbox_uuid"));
                    // A style id under either property name selects the Mapbox fragment; otherwise
                    // the plain map fragment is used.
                    if (styleUUID != null) {
                        // Starts the Mapbox account manager on the UI thread, with the token from
                        // the theme if it has one and else from resources.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String accessToken = getResources().getString(R.string.mapbox_access_token);
                                if (ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token") != null) {
                                    accessToken = ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token");
                                }
                                Log.e("DEBUG", "mapbox accessToken set");
                                MapboxAccountManager.start(MenuActivity.this, accessToken);
                            }
                        });
                        // The account manager start is only queued here, so it runs after this
                        // fragment is created.
                        mapFragment = (StopMapBoxFragment) Fragment.instantiate(MenuActivity.this, StopMapBoxFragment.class.getName());
                    } else {
                        mapFragment = (StopMapFragment) Fragment.instantiate(MenuActivity.this, StopMapFragment.class.getName());
                    }

                    // TOUR_ID and STOP_ID tell the fragment which tour and stop to load; openStop
                    // later changes STOP_ID on a map page.
                    Bundle bundle = new Bundle();
                    bundle.putString("TOUR_ID", mTour.getId());
                    bundle.putString("STOP_ID", mapStop.getId());
                    mapFragment.setArguments(bundle);
                    // The fragment instance is kept across configuration changes, so the list here
                    // keeps pointing at the live page.
                    mapFragment.setRetainInstance(true);
                    mMenuFragments.add(mapFragment);
                    // The tab title comes from the tab stop, the icon resource from the tab type.
                    setupTab(new TextView(MenuActivity.this), mapStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_map_on, bgColor, textColor);
                    // Index of the page just appended; e.g. as the third page it is stored as 2.
                    mPosMenuFragmentByStopUUID.put(mapStop.getId(), mMenuFragments.size()-1);

                } else if (typeTab.equalsIgnoreCase("list")) {
                    // Same pattern as the map branch: the tab's first next stop is the list shown.
                    Stop listStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                    StopListFragment stopListFragment = (StopListFragment) Fragment.instantiate(MenuActivity.this, StopListFragment.class.getName());
                    Bundle bundle = new Bundle();
                    bundle.putString("TOUR_ID", mTour.getId());
                    bundle.putString("STOP_ID", listStop.getId());
                    stopListFragment.setArguments(bundle);
                    stopListFragment.setRetainInstance(true);
                    mMenuFragments.add(stopListFragment);
                    setupTab(new TextView(MenuActivity.this), listStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_list_on, bgColor, textColor);
                    mPosMenuFragmentByStopUUID.put(listStop.getId(), mMenuFragments.size()-1);

                } else if (typeTab.equalsIgnoreCase("poi html")) {
                    // The "poi html" tab type shows its first next stop in a news fragment.
                    Stop htmlStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                    StopNewsFragment stopNewsFragment = (StopNewsFragment) Fragment.instantiate(MenuActivity.this, StopNewsFragment.class.getName());
                    Bundle bundle = new Bundle();
                    bundle.putString("TOUR_ID", mTour.getId());
                    bundle.putString("STOP_ID", htmlStop.getId());
                    stopNewsFragment.setArguments(bundle);
                    stopNewsFragment.setRetainInstance(true);
                    mMenuFragments.add(stopNewsFragment);
                    setupTab(new TextView(MenuActivity.this), htmlStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_info_on, bgColor, textColor);
                    mPosMenuFragmentByStopUUID.put(htmlStop.getId(), mMenuFragments.size()-1);

                } else if (typeTab.equalsIgnoreCase("keyboard")) {
                    // Keyboard pages point to the stop that carries the keyboard settings.
                    Stop keyboardStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                    // The class name comes from a resource string, so a build can supply its own
                    // keyboard fragment; it must still be a StopKeyboardFragment or the cast
                    // fails.
                    StopKeyboardFragment keyboardFragment = (StopKeyboardFragment) Fragment.instantiate(MenuActivity.this, getResources().getString(R.string.fragment_keyboard));
                    Bundle bundle = new Bundle();
                    bundle.putString("TOUR_ID", mTour.getId());
                    bundle.putString("STOP_ID", keyboardStop.getId());
                    keyboardFragment.setArguments(bundle);
                    keyboardFragment.setRetainInstance(true);
                    mMenuFragments.add(keyboardFragment);
                    setupTab(new TextView(MenuActivity.this), keyboardStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_keyboard_on, bgColor, textColor);
                    mPosMenuFragmentByStopUUID.put(keyboardStop.getId(), mMenuFragments.size()-1);


                } else if (typeTab.equalsIgnoreCase("qrcode_view") || typeTab.equalsIgnoreCase("qrcode")) {
                    // Both "qrcode_view" and "qrcode" give a QR code page for the first next stop.
                    Stop qrcodeStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                    StopQRCodeFragment qrcodeFragment = (StopQRCodeFragment) Fragment.instantiate(MenuActivity.this, StopQRCodeFragment.class.getName());
                    Bundle bundle = new Bundle();
                    bundle.putString("TOUR_ID", mTour.getId());
                    bundle.putString("STOP_ID", qrcodeStop.getId());
                    qrcodeFragment.setArguments(bundle);
                    qrcodeFragment.setRetainInstance(true);
                    mMenuFragments.add(qrcodeFragment);
                    setupTab(new TextView(MenuActivity.this), qrcodeStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_qrcode_on, bgColor, textColor);
                    mPosMenuFragmentByStopUUID.put(qrcodeStop.getId(), mMenuFragments.size()-1);


                    // VUFORIA
                } else if (typeTab.equalsIgnoreCase("vuforia")) {
                    // Vuforia pages follow the same pattern as the other typed tabs.
                    Stop vuforiaStop = TourMLManager.getInstance().getNextStops(mTour, stop).get(0);
                    StopVuforiaFragment vuforiaFragment = (StopVuforiaFragment) Fragment.instantiate(MenuActivity.this, StopVuforiaFragment.class.getName());
                    Bundle bundle = new Bundle();
                    bundle.putString("TOUR_ID", mTour.getId());
                    bundle.putString("STOP_ID", vuforiaStop.getId());
                    vuforiaFragment.setArguments(bundle);
                    vuforiaFragment.setRetainInstance(true);
                    mMenuFragments.add(vuforiaFragment);
                    setupTab(new TextView(MenuActivity.this), vuforiaStop.getId(), stop.getTitle(), srcImageTab, R.drawable.tab_vuforia_on, bgColor, textColor);
                    mPosMenuFragmentByStopUUID.put(vuforiaStop.getId(), mMenuFragments.size()-1);

                } else {
                    // An unrecognised tab_type is treated like a missing one.
                    StopUnknownFragment unknownFragment = (StopUnknownFragment) Fragment.instantiate(MenuActivity.this, StopUnknownFragment.class.getName());
                    mMenuFragments.add(unknownFragment);
                    setupTab(new TextView(MenuActivity.this), stop.getId(), stop.getTitle(), srcImageTab, R.drawable.abc_btn_radio_to_on_mtrl_000, bgColor, textColor);
                    mPosMenuFragmentByStopUUID.put(stop.getId(), mMenuFragments.size()-1);
                }
            }
        } catch (Exception e) {
            // Any failure in one tab is logged, and the other tabs are still built.
            e.printStackTrace();
        }
    }

    // Adds a tab to the tab host on the UI thread
    private void setupTab(final View view, final String tabId, final String tabTitle, final SourceDB srcImageTab, final int icon, final String bgColor, final String textColor) {
        // Runs on the UI thread because the TabHost is a view; the tab id set here is what
        // onTabChanged receives.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds the indicator, which also appends its icon to mIconsTabBar, so icons keep
                // tab order.
                View tabview = createTabView(mTabMenuFragments.getContext(), tabTitle, srcImageTab, icon, bgColor, textColor);
                // The content factory given here returns the caller's view.
                TabHost.TabSpec tabSpec = mTabMenuFragments.newTabSpec(tabId).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
                    public View createTabContent(String tag) {
                        return view;
                    }
                });
                // Replaces the factory set just above, so each tab's content is an empty view; the
                // pager holds the real pages.
                tabSpec.setContent(new EmptyTabFactory());
                // The first tab added becomes current, which fires onTabChanged.
                mTabMenuFragments.addTab(tabSpec);
            }
        });
    }

    /**
     * Inflates a menu_tab indicator with the title and an icon taken from the loaded image file or
     * from the icon resource.
     */
    private View createTabView(final Context context, String text, SourceDB srcImageTab, int icon, String bgColor, String textColor) {

        View view = LayoutInflater.from(context).inflate(R.layout.menu_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        ImageView img = (ImageView) view.findViewById(R.id.tabsIcon);

        // No image source: the resource icon is used.
        if (srcImageTab == null) {
            // mutate() gives this tab its own drawable state, so the gray filter set in
            // onPageSelected does not spread to other uses of the same resource.
            Drawable drawable = getResources().getDrawable(icon).mutate();
            img.setBackgroundDrawable(drawable);
        } else {
            // The thumbnail was loaded to a local file by the persistence layer; its path is read
            // here.
            File imgFile = new  File(srcImageTab.getFilePath());
            // If the file is gone, no background is set on the icon.
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), myBitmap);
                img.setBackgroundDrawable(bitmapDrawable);
            }
        }

        // The text holds a packed ARGB int; e.g. "-16777216" is 0xFF000000, opaque black.
        if (bgColor != null && bgColor.length() > 0) {
            // Integer.parseInt throws NumberFormatException for text that is not a decimal int.
            view.setBackgroundColor(Integer.parseInt(bgColor));
        }

        // Added in tab order, because indicators are made on the UI thread in the order setupTab
        // queued them.
        mIconsTabBar.add(img);

        tv.setText(text);
        // Parsed the same way as the background color.
        if (textColor != null && textColor.length() > 0) {
            tv.setTextColor(Integer.parseInt(textColor));
        }

        return view;
    }

    /**
     * The menu is the tour's top screen, so the action bar shows no back button.
     */
    public void updateActionBar() {
        mActionBar.hideBack();
    }

    /**
     * Lets a fragment ask whether it is the page in front; true only when its tag matches the
     * current page's and no popup covers the menu.
     */
    public boolean isCurrentFragment(Fragment fragmentAsking) {
        boolean can = false;

        try {
            // Any failure, such as an empty list or a fragment with no tag, leaves the result
            // false.
            Fragment currentFragment = mMenuFragments.get(mPager.getCurrentItem());
            // Compared by fragment tag, which the pager adapter gives each page it adds.
            if (fragmentAsking!= null && currentFragment != null && fragmentAsking.getTag().equals(currentFragment.getTag())) {
                // An open popup means no menu page counts as current.
                if (popUpVisibleFragments.size() == 0) {
                    can = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return can;
    }

    /**
     * Returns the action bar helper built in onCreate.
     */
    public OrpheoActionBar getOrpheoActionBar() {
        return mActionBar;
    }

    /*
    ***************************************************************************** OPEN STOP
     */

    public boolean openStop(int keycode) {
        // Opens the first stop whose keycode property parses to the number given; returns false
        // when none matches or the tour is not loaded yet.
        if (mTour != null && mTour.getStopList() != null) {
            for (Stop stop : mTour.getStopList()) {
                // Property lookup by name goes through TourMLManager, so the stop's own property
                // list is not scanned here.
                final String propertyKeycode = TourMLManager.getInstance().getProperty(stop, "keycode");

                if (propertyKeycode != null) {
                    try {
                        // Keycode text that is not a number is logged, and the search goes on with
                        // the next stop.
                        int keycodeStop = Integer.parseInt(propertyKeycode);
                        if (keycode == keycodeStop) {
                            // Returns the result of the full open, which may also be false.
                            return openStop(mTour, stop);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // No stop with this keycode.
        return false;
    }

    public boolean openStop(String stopUUID) {
        // Opens the stop with this exact id; the tour must be loaded, as mTour is not checked
        // here.
        for (Stop stop : mTour.getStopList()) {
            if (stop.getId().equals(stopUUID)) {
                return openStop(mTour, stop);
            }
        }
        return false;
    }

    public boolean openStop(String tourUUID, String stopUUID) {
        // Accepts a tour id that is contained in mTour's id, not only an exact match.
        if (mTour.getId().contains(tourUUID)) {
            for (Stop stop : mTour.getStopList()) {
                if (stop.getId().equals(stopUUID)) {
                    return openStop(mTour, stop);
                }
            }
        } else {
            // A different tour's stop is refused with a message and the method returns false.
            OrpheoApplication.displayMessage(MenuActivity.this, "Error", "Can't open stop from another tour");
        }

       return false;
    }

    /**
     * Central opener: notes the keycode and the play, may send the keycode over UDP, then chooses
     * by the stop's view: rebuild the map page, show a popup, start a stop activity or run a
     * custom action.
     */
    public boolean openStop(final Tour tour, final Stop stop) {

        // Null stops, e.g. from a failed lookup, open nothing.
        if (stop == null) {
            return false;
        }

        // -1 stays when the stop has no keycode or it is not a number.
        int keycode = -1;
        final String propertyKeycode = TourMLManager.getInstance().getProperty(stop, "keycode");
        final String udpCmd = TourMLManager.getInstance().getProperty(stop, "udp_cmd");

        // A bad keycode is logged and the stop still opens with -1.
        if (propertyKeycode != null) {
            try {
                keycode = Integer.parseInt(propertyKeycode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }


        // Stored on the application class, so it can be read outside this activity.
        OrpheoApplication.lastKeycodePlayed = keycode;

        Log.d("DEBUG", "openStop " + stop.getTitle());
        // Noted before the view type is checked, so unknown views also count as played.
        mStopsAlreadyPlayed.put(stop.getId(), stop);

        // UDP
        if (getResources().getBoolean(R.bool.neo_udp_triggering) && getResources().getBoolean(R.bool.neo_udp_triggering_is_master)) {
            // Both resource switches must be set; a stop's udp_cmd wins over its keycode, e.g.
            // keycode 7 with no udp_cmd sends "7".
            String valueToSend = null;
            // A stop with neither value sends nothing.
            if (udpCmd != null) {
                valueToSend =  udpCmd;
            } else if (keycode != -1) {
                valueToSend = keycode + "";
            }

            if (valueToSend != null) {
                try {
                    SendValueByUDP send = new SendValueByUDP(MenuActivity.this, valueToSend);

                    // From API 11 the task runs on the shared thread pool, so it does not wait
                    // behind other AsyncTasks; older versions use plain execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){//if Android version>=3.0,then,use the following ways
                        // Runs on the thread pool executor, not the serial default.
                        send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    } else {//if Android version<3.0 use the following ways
                        send.execute(new String[]{});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Is it a site ?
        if (stop.getView().equalsIgnoreCase("Map")) {
            // Handles "Map" stops by pointing the first StopMapFragment page at this stop instead
            // of starting a new screen.
            final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            int pos = 0;
            // pos counts pages, so finalPos is the index of the map page in the pager and tab bar.
            for (Fragment fragment : mMenuFragments) {
                // Only the first map page found is used; the break below ends the loop.
                if (fragment instanceof StopMapFragment) {

                    final int finalPos = pos;
                    final StopMapFragment mapFragment = (StopMapFragment) fragment;

                    // Tells open stop screens, through this broadcast, to finish before the map is
                    // shown.
                    Intent intent = new Intent("BROADCAST_ACTION_STOP");
                    intent.putExtra("BROADCAST_ACTION_STOP_FINISH", true);
                    sendBroadcast(intent);

                    // 0 ms in front, 500 ms in the background, giving finishing screens time to
                    // close.
                    int waitingTimeStopsFinishing = 0;
                    if (!isActivityVisible) {
                        waitingTimeStopsFinishing = 500;
                    }
                    // The transaction was begun above and is committed only in this runnable.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Detaching and reattaching in one transaction rebuilds the fragment's
                            // view with the new arguments.
                            fragTransaction.detach(mapFragment);
                            Bundle bundle = new Bundle();
                            bundle.putString("TOUR_ID", tour.getId());
                            bundle.putString("STOP_ID", stop.getId());
                            // Merges the new TOUR_ID and STOP_ID into the fragment's own
                            // arguments, replacing the old values.
                            mapFragment.getArguments().putAll(bundle);
                            mapFragment.setRetainInstance(true);
                            fragTransaction.attach(mapFragment);
                            fragTransaction.commit();
                            // Moves the pager and tab bar to the map page; setting the tab also
                            // fires onTabChanged.
                            mPager.setCurrentItem(finalPos);
                            mTabMenuFragments.setCurrentTab(finalPos);
                        }
                    }, waitingTimeStopsFinishing);

                    // Stops at the first map page.
                    break;
                }
                pos++;
            }
            // True even if no map page exists.
            return true;
        }

        // Is it a POI ?
        if (stop.getView().equalsIgnoreCase("Poi MAP")) {
            // Map POIs open as a popup over the menu, not as a page.
            openPopUpFragment(tour, stop);
        } else if (stop.getView().equalsIgnoreCase("Poi AUDIO")) {
            // Each media view below starts its own activity with the tour and stop ids as extras.
            Intent intent = new Intent(MenuActivity.this, StopAudioActivity.class);
            // NEW_TASK with CLEAR_TOP reuses an instance already in the task and closes activities
            // above it, so only one stop screen stays on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            // Slide-in from the right for the new screen, fade-out for the menu.
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        } else if (stop.getView().equalsIgnoreCase("Poi SLIDESHOW")) {
            Intent intent = new Intent(MenuActivity.this, StopSlideShowActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        } else if (stop.getView().equalsIgnoreCase("Poi VIDEO")) {
            Intent intent = new Intent(MenuActivity.this, StopVideoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        } else if (stop.getView().equalsIgnoreCase("ar_stop")) {
            Intent intent = new Intent(MenuActivity.this, StopARContextActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        } else if (stop.getView().equalsIgnoreCase("Poi KRPANO")) {
            Intent intent = new Intent(MenuActivity.this, StopKRPANOActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        }  else if (stop.getView().equalsIgnoreCase("Poi 360")) {
            Intent intent = new Intent(MenuActivity.this, Stop360Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        } else if (stop.getView().equalsIgnoreCase("Poi HTML") || stop.getView().equalsIgnoreCase("Poi URL")) {
            // the class to open is read from the resources
            try {
                // The HTML and URL screen is loaded by the class name in resources; a missing
                // class returns false.
                Class<?> classToOpen = Class.forName(getResources().getString(R.string.intent_stop_html));
                Intent intent = new Intent(MenuActivity.this, classToOpen);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("tour", tour.getId());
                intent.putExtra("stop", stop.getId());
                MenuActivity.this.startActivity(intent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
                mCurrentStopPlaying = stop;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                // Nothing was started, so the opening fails.
                return false;
            }
        } else if (stop.getView().equalsIgnoreCase("Poi QUIZZ (Texts)")) {
            Intent intent = new Intent(MenuActivity.this, StopQuizzTextsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        } else if (stop.getView().equalsIgnoreCase("Poi QUIZZ (Images)")) {
            Intent intent = new Intent(MenuActivity.this, StopQuizzImagesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        } else if (stop.getView().equalsIgnoreCase("poi flip images") || stop.getView().equalsIgnoreCase("poi flip image")) {
            Intent intent = new Intent(MenuActivity.this, StopFlipImagesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        }  else if (stop.getView().equalsIgnoreCase("List") || stop.getView().equalsIgnoreCase("Group") || stop.getView().equalsIgnoreCase("List Item")) {
            // List, group and list item stops open as a list popup.
            openPopUpFragment(tour, stop);
        } else if (stop.getView().equalsIgnoreCase("poi custom")) {
            // Custom stops act on the custom_poi_uuid property; a stop without it does nothing but
            // still returns true.
            if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
                for (Property p : stop.getPropertySet().getList()) {
                    // Every matching property is acted on, so a stop can trigger more than one
                    // action.
                    if (p.getName().equalsIgnoreCase("custom_poi_uuid")) {
                        String uuid = p.getProperty();

                        // Only a uuid equal to this literal starts the Unity activity, which
                        // receives the stop's title instead of ids.
                        if (uuid.equalsIgnoreCase("123456789")) { // put here your own uuid, created in the CMS, which will be triggered to launch the Unity activity (ex: the menu activity)
                            Intent intent = new Intent(MenuActivity.this, StopUnityActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("poi_name", stop.getTitle());
                            mCurrentStopPlaying = stop;
                            MenuActivity.this.startActivity(intent);
                            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
                        }
                        // Opens the user manual above the menu, which stays in the back stack.
                        if (uuid.equalsIgnoreCase("poi_redirect_user_manual")) {
                            Intent intent = new Intent(MenuActivity.this, UserManualActivity.class);
                            MenuActivity.this.startActivity(intent);
                        }
                        // Opens the language chooser forced to show, then ends the menu.
                        if (uuid.equalsIgnoreCase("poi_redirect_languages")) {
                            Intent intent = new Intent(MenuActivity.this, LanguagesActivity.class);
                            intent.putExtra("languages_force_display", true);
                            MenuActivity.this.startActivity(intent);
                            // The menu is finished, so it is rebuilt after a language is picked.
                            finish();
                        }
                    }
                }
            }
        } else if (stop.getView().equalsIgnoreCase("Poi YOUTUBE")) {
            Intent intent = new Intent(MenuActivity.this, StopYoutubeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        } else if (stop.getView().equalsIgnoreCase("Poi ALARM")) {
            Intent intent = new Intent(MenuActivity.this, AlarmActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            mCurrentStopPlaying = stop;
            MenuActivity.this.startActivity(intent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.fade_out);
        } else if (stop.getView().equalsIgnoreCase("Poi POPUP")) {
            openPopUpFragment(tour, stop);
        } else {
            // Views not listed above show their name in a toast and return false.
            Toast.makeText(MenuActivity.this, "Unknown Stop \"" + stop.getView() + "\"", Toast.LENGTH_LONG).show();
            return false;
        }

        // Reached by every branch that opened or acted on the stop.
        return true;
    }

    /**
     * Stacks a popup fragment for the stop over the drawer layout, after asking open stop screens
     * to finish.
     */
    private void openPopUpFragment(final Tour tour, final Stop stop) {

        // The transaction is begun now and committed inside the delayed runnable.
        final FragmentManager fragMan = getSupportFragmentManager();
        final FragmentTransaction fragTransaction = fragMan.beginTransaction();

        try {
            // Poi MAP gives a map fragment, Poi POPUP a popup fragment, and every other view a
            // list fragment.
            final MenuFragment fragment;
            // openStop sends only map, popup and list-type views here.
            if (stop.getView().equalsIgnoreCase("Poi MAP")) {
                fragment = (StopMapFragment) Fragment.instantiate(MenuActivity.this, StopMapFragment.class.getName());
            } else if (stop.getView().equalsIgnoreCase("Poi POPUP")) {
                fragment = (StopPopupFragment) Fragment.instantiate(MenuActivity.this, StopPopupFragment.class.getName());
            } else {
                fragment = (StopListFragment) Fragment.instantiate(MenuActivity.this, StopListFragment.class.getName());
            }


            // Other stop screens are asked to finish before the popup appears.
            Intent intent = new Intent("BROADCAST_ACTION_STOP");
            intent.putExtra("BROADCAST_ACTION_STOP_FINISH", true);
            sendBroadcast(intent);

            // Waits 500 ms only when the menu is not in front, as in the map branch of openStop.
            int waitingTimeStopsFinishing = 0;
            if (!isActivityVisible) {
                waitingTimeStopsFinishing = 500;
            }
            // The popup is added after the delay, while played and playing state is set at once
            // below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Marks the fragment as a popup, not a pager page.
                    fragment.setPopUp(true);

                    Bundle bundle = new Bundle();
                    bundle.putString("TOUR_ID", tour.getId());
                    bundle.putString("STOP_ID", stop.getId());
                    fragment.setArguments(bundle);
                    fragment.setRetainInstance(true);
                    // Added into the drawer layout's container, above the pager; the tag counts
                    // popups open before this one, e.g. the first is "popupFragment_0".
                    fragTransaction.add(mDrawerLayout.getId(), fragment, "popupFragment_" + popUpVisibleFragments.size());
                    fragTransaction.commit();

                    // isCurrentFragment returns false while this list is not empty.
                    popUpVisibleFragments.add(fragment);
                }
            }, waitingTimeStopsFinishing);

            // Set at once, so shouldTrigger already sees a stop playing during the delay.
            mStopsAlreadyPlayed.put(stop.getId(), stop);
            mCurrentStopPlaying = stop;
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the popup added last, refreshes the page below and clears the playing stop, so
     * triggers may fire again.
     */
    public void closeLastPopUpFragment() {
        // Sets the pager to its own current page.
        mPager.setCurrentItem(mPager.getCurrentItem());

        // Reads the last element, the popup added most recently.
        Fragment fragment = popUpVisibleFragments.get(popUpVisibleFragments.size()-1);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
            // Removed by object, so the next call closes the popup under it.
            popUpVisibleFragments.remove(fragment);
        }

        // The page below the popup refreshes, since it was not current while covered.
        MenuFragment currentFragment = mMenuFragments.get(mPager.getCurrentItem());
        if (currentFragment != null) {
            currentFragment.refresh();
        }
        // Cleared so shouldTrigger no longer holds back triggers for a playing stop.
        mCurrentStopPlaying = null;
    }

    /**
     * Returns a copy of the stops played so far; callers ask again to see later plays.
     */
    public List<Stop> getStopsAlreadyPlayed() {
        // Values come in HashMap order, not play order, and each stop appears once however often
        // it was played.
        return mStopsAlreadyPlayed != null ? new ArrayList<Stop>(mStopsAlreadyPlayed.values()) : null;
    }

    /**
     * Tab content factory returning a blank view, since tabs only switch pages.
     */
    private class EmptyTabFactory implements TabHost.TabContentFactory {
        public View createTabContent(String tag) {
            return new View(MenuActivity.this);
        }
    }

    /**
     * Reads the top activity of the most recent running task and compares its class name to the
     * plain "MenuActivity" string.
     */
    private boolean isCurrentActivity() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most one task, and get(0) reads it.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        Log.d("DEBUG", "cn.getClassName() " + cn.getClassName());
        return cn.getClassName().equals("MenuActivity");
    }

    /**
     * A GPS trigger opens its stop when shouldTrigger allows it.
     */
    @Override
    protected void triggerGPS(GPSTrigger trigger) {
        // Same gate as the other trigger kinds: visibility, resource switches and the playing
        // stop.
        if (shouldTrigger(trigger)) {
            trigger(trigger);
        }
    }

    /**
     * A beacon trigger clears both RSSI counters before firing, so counting starts again from
     * zero.
     */
    @Override
    protected void triggerBle(BleTrigger trigger) {
        if (shouldTrigger(trigger)) {
            // Both counters are reset only when the trigger fires.
            trigger.rssiOutCountStack = 0;
            trigger.rssiInCountStack = 0;
            trigger(trigger);
        }
    }

    /**
     * An infrared trigger with timecode and timestamp starts audio or video in sync; without them
     * it fires like the other triggers.
     */
    @Override
    protected void triggerInfrared(InfraredTrigger trigger) {
        if (shouldTrigger(trigger)) {
            // Both must be non-zero; if either is 0, the plain trigger path below runs.
            if (trigger.timecode != 0 && trigger.timestamp != 0) {
                // Adds the sync offset from resources; e.g. with an offset of 200, a timestamp of
                // 1000 becomes 1200 before it is sent.
                trigger.timestamp += getResources().getInteger(R.integer.neo_synchro_offset_ms);

                // The synced path skips trigger(), so there is no vibration, no sound, and
                // isAlreadyTriggered is not set.
                if (trigger.stop.getView().equalsIgnoreCase("Poi AUDIO")) {
                    Intent intent = new Intent(MenuActivity.this, StopAudioActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("tour", mTour.getId());
                    intent.putExtra("stop", trigger.stop.getId());
                    intent.putExtra("timecode", trigger.timecode);
                    intent.putExtra("timestamp", trigger.timestamp);
                    mCurrentStopPlaying = trigger.stop;
                    MenuActivity.this.startActivity(intent);
                } else if (trigger.stop.getView().equalsIgnoreCase("Poi VIDEO")) {
                    Intent intent = new Intent(MenuActivity.this, StopVideoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("tour", mTour.getId());
                    intent.putExtra("stop", trigger.stop.getId());
                    intent.putExtra("timecode", trigger.timecode);
                    intent.putExtra("timestamp", trigger.timestamp);
                    mCurrentStopPlaying = trigger.stop;
                    MenuActivity.this.startActivity(intent);
                } else {
                    // Synced triggers support only audio and video stops; others are only logged.
                    Log.e("DEBUG", "ERROR SYNCHRO TRIGGER, UNKNOWN TYPE");
                }
            } else {
                trigger(trigger);
            }
        }
    }

    /**
     * Allows a trigger when the menu is in front or background triggering is on, and when no stop
     * is playing or the switch allows it for a different stop.
     */
    private boolean shouldTrigger(Trigger trigger) {
        boolean allowed = false;

        // Check if triggering is allowed while the activity is in background
        if (isActivityVisible || getResources().getBoolean(R.bool.trigger_even_in_background)) {

            // Check if last poi is playing
            if (mCurrentStopPlaying != null) {
                // With the switch off, any playing stop blocks the trigger.
                if (!getResources().getBoolean(R.bool.trigger_even_if_a_poi_is_playing)) {
                    if (getResources().getBoolean(R.bool.ble_debug)) {
                        Toast.makeText(MenuActivity.this, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_if_a_poi_is_playing = false", Toast.LENGTH_SHORT).show();
                    }
                    return allowed;
                } else if (mCurrentStopPlaying.getId().equals(trigger.stop.getId())) {
                    if (getResources().getBoolean(R.bool.ble_debug)) {
                        Toast.makeText(MenuActivity.this, "Ble triggering : " + trigger.stop.getTitle() + " -> skip beacause same poi is playing", Toast.LENGTH_SHORT).show();
                    }
                    return allowed;
                }
            }
            // Reached when no stop is playing or the playing stop differs.
            allowed = true;
        } else {
            // Background with the switch off: blocked, with a debug toast if ble_debug is set.
            if (getResources().getBoolean(R.bool.ble_debug)) {
                Toast.makeText(MenuActivity.this, "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_in_background = false", Toast.LENGTH_SHORT).show();
            }
        }

        return allowed;
    }

    /**
     * Fires an allowed trigger: marks it, vibrates, plays the stop's trigger sound or the default
     * notification, then shows the popup or opens the stop.
     */
    private void trigger(Trigger trigger) {
        // Marked before any feedback, so a trigger is marked even if the stop fails to open.
        trigger.isAlreadyTriggered = true;
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern of wait 0 ms, vibrate 1000 ms, pause 500 ms; -1 plays it once with no repeat.
        vibrator.vibrate(new long[]{ 0, 1000 , 500}, -1);

        // A stop's own "poi_triggering_audio" source replaces the default notification sound.
        Source poiTriggerAudio = TourMLManager.getInstance().getSource(mTour, trigger.stop, "poi_triggering_audio");
        if (poiTriggerAudio != null) {
            // The file is loaded through persistence, and the player is built in its callback.
            dataPersistence.getSourceByUri(poiTriggerAudio.getUri(), new PersistenceHandler() {
                public void onSuccessLoadSource(final SourceDB source) {
                    final String audioFilePath = source.getFilePath();
                    try {
                        MediaPlayer mp = new MediaPlayer();
                        // The player releases itself when the sound ends.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.setDataSource(audioFilePath);
                        mp.prepare();
                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Without a custom sound the default notification tone plays; any failure is logged
            // and the trigger goes on.
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resource switch: ask first in a popup, or open the stop at once.
        if (getResources().getBoolean(R.bool.trigger_display_popup)) {
            displayTriggerPopup(trigger.stop);
        } else {
            openStop(mTour, trigger.stop);
        }
    }

    /**
     * Pauses open stop screens and shows the trigger popup; OK finishes them and opens the stop,
     * cancel resumes them.
     */
    public void displayTriggerPopup(final Stop stop) {
        // The pause broadcast goes out before the permission check.
        Intent intent = new Intent("BROADCAST_ACTION_STOP");
        intent.putExtra("BROADCAST_ACTION_STOP_PAUSE", true);
        sendBroadcast(intent);

        // From Android M, drawing over other apps needs the overlay permission; without it a toast
        // replaces the popup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Missing permission to show popup !", Toast.LENGTH_SHORT).show();
        } else {
            // The popup comes from the parent class and gets the tour and stop to show.
            getTriggerDisplayPopup().show(mTour, stop, new Popup.IPopupButtonListener() {
                @Override
                public void onOk() {
                    // Screens that were paused are told to finish before the new stop opens.
                    Intent intent = new Intent("BROADCAST_ACTION_STOP");
                    intent.putExtra("BROADCAST_ACTION_STOP_FINISH", true);
                    sendBroadcast(intent);
                    openStop(mTour, stop);
                }

                @Override
                public void onCancel() {
                    // Cancel lets the paused screens carry on.
                    Intent intent = new Intent("BROADCAST_ACTION_STOP");
                    intent.putExtra("BROADCAST_ACTION_STOP_RESUME", true);
                    sendBroadcast(intent);
                }
            });
        }
    }

    /**
     * Exposes the GPS triggers built by the parent class from the tour.
     */
    public List<GPSTrigger> getGPSTriggers() {
        return mGPSTriggers;
    }
}
