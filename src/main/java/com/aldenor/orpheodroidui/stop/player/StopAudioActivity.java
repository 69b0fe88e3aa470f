/*
 * Plays a tour stop's audio track over a swipeable image gallery, with an optional HTML
 * description and an optional synchronized start. onCreate wires the views and asks the
 * persistence layer for the tour; its callback finds the stop, reads its properties, fills mImages
 * from the image assets and resolves the audio file, then calls initPlayer. initPlayer sets up the
 * gallery, indicator, arrows and media controller, then either hands a fresh MediaPlayer to
 * RequestSynchroTaskThenPlay or loads the file through playAudio. Once playback starts,
 * SwitchImageAuto polls the position on a background thread and moves the gallery to the image
 * whose timecode has been reached, pausing while restartSwitchImageTime lies in the future.
 * Position and play state survive recreation through the saved instance state.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Content;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.player.synchro.RequestSynchroTaskThenPlay;
import com.aldenor.orpheodroidutils.photoview.PhotoViewAttacher;
import com.aldenor.orpheodroidutils.viewflow.CircleFlowIndicator;
import com.aldenor.orpheodroidutils.viewflow.ViewFlow;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own MediaPlayerControl, so the controller calls back into the overrides
 * below. Several of them dereference mMediaPlayer without a null check, which is why initPlayer
 * creates the player before calling setMediaPlayer(this).
 */
public class StopAudioActivity extends StopActivity implements MediaController.MediaPlayerControl {

    /**
     * Created only in initPlayer, on the synchronization branch or the local-file branch; released
     * and set to null in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Timeout value passed to every timed show() call on the controller, from the layout tap, the
     * menu key, the photo tap and the prepared callback.
     */
    private int MEDIA_CONTROL_TIMEOUT = 4000;
    private RelativeLayout mLayout;
    /**
     * Set only when both synchronization properties are present; onDestroy stops and cancels it.
     */
    private RequestSynchroTaskThenPlay task;
    private IDataPersistence dataPersistence;
    /**
     * -1 means no saved position; seekTo ignores -1, so a fresh start keeps the position the
     * player had after prepare().
     */
    private int mPreviousPosition = -1;
    /**
     * Defaults to true so a fresh start plays at once; restored from the saved state so a track
     * that was paused stays paused after recreation.
     */
    private boolean isPlaying = true;
    /**
     * Filled by the audio source callback just before initPlayer(true), which leads to playAudio
     * reading it.
     */
    private String mAudioFilePath;
    private Tour mTour;
    private Stop mStop;

    /**
     * Filled in the tour callback in the order image assets are matched; an index here is both the
     * ViewFlow position and the index chosen by the timecode search.
     */
    private List<Image> mImages = new ArrayList<Image>();

    private ImageView mBackground;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    /**
     * When several description properties exist, the last one read wins; hasDescription also
     * treats an empty string as no description.
     */
    private String mDescription = null;
    private boolean isWebviewDescriptionDisplayed = false;
    private WebView webviewDescription;
    private ViewFlow 			mViewFlow;
    private CircleFlowIndicator mIndic;

    private OrpheoActionBar actionBar;
    private MediaController mMediaController;

    private String mTimesImages = null;

    /**
     * Both this and mSynchroNTPServer must be non-null for initPlayer to take the synchronization
     * path.
     */
    private String mSynchroURLStartVideo = null;
    private String mSynchroNTPServer = null;

    private ImageView arrowLeft;
    private ImageView arrowRight;

    /**
     * Becomes true when any image timecode parses; it is the loop condition of SwitchImageAuto,
     * and onDestroy clears it so the loop ends at its next check.
     */
    private boolean switchImageRunning = false;
    /**
     * Written on the background thread and read by the runnable it posts to the UI thread; -1
     * means no image timecode has been reached yet.
     */
    private int imageToDisplay = -1;
    private boolean imageIsChanging = false;
    /**
     * Auto switching runs only while the current time is past this value. User gestures push it
     * pauseSwitchAuto ms ahead, and seekTo resets it to now so switching resumes at once after a
     * seek.
     */
    private long restartSwitchImageTime = System.currentTimeMillis();
    /**
     * Grace period in milliseconds: after an arrow click or a touch on an image, automatic
     * switching waits 4000 ms before taking over again.
     */
    private long pauseSwitchAuto = 4000;

    private SwitchImageAuto switchImageAuto;

    /**
     * Optional resume point from the intent; with a non-zero timestamp it is shifted by the time
     * elapsed since that timestamp in the prepared callback.
     */
    private int timecode = 0;
    private long timestamp = 0;

    /**
     * Defaults that stop properties may override; either control only appears when the gallery has
     * more than one image.
     */
    private boolean displayBubbles = true;
    private boolean displayArrows = false;




    /**
     * One gallery entry; any text field may stay null and is then left out of the caption.
     */
    private class Image
    {
        public String uri;
        public String title;
        public String legend;
        public String copyright;

        /**
         * Milliseconds into the track at which this image should show; -1 means the image never
         * takes part in automatic switching.
         */
        public int timecode = -1;
    }

    /**
     * When both resource flags are on, losing window focus broadcasts ACTION_CLOSE_SYSTEM_DIALOGS
     * so a system dialog that took focus is dismissed again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button)) {
            if(!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    /**
     * Builds the views and listeners synchronously, then defers all stop-specific setup to the
     * tour callback. The intent must carry "tour" and "stop" extras, because getExtras() is
     * dereferenced without a check.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));

        actionBar.hideHome();

        this.setContentView(R.layout.stop_audio);

        Intent intent = getIntent();
        String tourId = intent.getExtras().getString("tour");
        final String stopId = intent.getExtras().getString("stop");

        // Both extras are optional; left at 0 they disable the offset seek in the prepared
        // callback.
        if(intent.getExtras().containsKey("timecode")) {
            timecode = intent.getExtras().getInt("timecode");
        }

        if(intent.getExtras().containsKey("timestamp")) {
            timestamp = intent.getExtras().getLong("timestamp");
        }

        // Restores what onSaveInstanceState stored; missing keys keep the defaults -1 and true.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("PreviousPosition"))
                mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
            if(savedInstanceState.containsKey("IsPlaying"))
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
        }


        mLayout = (RelativeLayout) findViewById(R.id.stop_audio_root_layout);
        mBackground = (ImageView)findViewById(R.id.stop_audio_background_imageview);
        mProgressBar = (ProgressBar)findViewById(R.id.stop_audio_progressbar);
        mViewFlow = (ViewFlow)findViewById(R.id.stop_audio_viewflow);
        mIndic = (CircleFlowIndicator)findViewById(R.id.stop_audio_indicator);
        mTextView = (TextView)findViewById(R.id.stop_audio_textview);
        webviewDescription = (WebView)findViewById(R.id.stop_audio_webview_description);
        arrowLeft = (ImageView)findViewById(R.id.stop_audio_arrow_letf);
        arrowRight = (ImageView)findViewById(R.id.stop_audio_arrow_right);


        // Lets a long caption scroll inside the text view instead of being clipped.
        mTextView.setMovementMethod(new ScrollingMovementMethod());

        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webviewDescription.setWebViewClient(new WebViewClient());
        webviewDescription.getSettings().setJavaScriptEnabled(true);
        webviewDescription.getSettings().setBuiltInZoomControls(false);
        webviewDescription.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);


        mViewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {

            @Override
            public void onSwitched(View view, int position) {
                try {
                    String text = "";

                    if(mImages.get(position).title != null) {
                        text += "<b>"+mImages.get(position).title+"</b>";
                    }
                    if(mImages.get(position).legend != null) {
                        if(mImages.get(position).title != null) {
                            text += "<br />";
                        }
                        text += "<i>"+mImages.get(position).legend+"</i>";
                    }
                    if(mImages.get(position).copyright != null) {
                        if(mImages.get(position).title != null || mImages.get(position).legend != null) {
                            text += "<br />";
                        }
                        text += mImages.get(position).copyright;
                    }

                    if(!text.equals("")) {
                        if(mTextView.getVisibility() != View.VISIBLE)
                            mTextView.setVisibility(View.VISIBLE);

                        mTextView.setText(Html.fromHtml(text));
                    }
                    else {
                        mTextView.setVisibility(View.GONE);
                    }

                    // The left arrow is disabled on the first image and the right arrow on the
                    // last, which keeps the arrow clicks below inside the list bounds.
                    if(position == 0) {
                        arrowLeft.setEnabled(false);
                    }
                    else {
                        arrowLeft.setEnabled(true);
                    }

                    if(position == mImages.size() - 1) {
                        arrowRight.setEnabled(false);
                    }
                    else {
                        arrowRight.setEnabled(true);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                ((PhotoViewAttacher)view.getTag()).zoomTo(1.0f, 0, 0);

            }
        });

        // Delays automatic switching by the grace period so the manual choice is not overridden at
        // once, then steps back one image.
        arrowLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                mViewFlow.setSelection(mViewFlow.getSelectedItemPosition() -1);
            }
        });

        // Same as the left arrow, but steps forward one image.
        arrowRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
                mViewFlow.setSelection(mViewFlow.getSelectedItemPosition() +1);
            }
        });

        // Every later lookup goes through this instance, the gallery adapter included.
        dataPersistence = new DataFilesPersistence(this);

        // Applies the theme background first; a stop-specific background_image found in the tour
        // callback may replace it when its own source callback runs.
        if(ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image") != null)
        {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image"), new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if(source != null) {
                        Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopAudioActivity.this, source.getFilePath());

                        if(bmp != null) {
                            mBackground.setImageBitmap(bmp);
                        }
                        else {
                            Log.e("DEBUG", "bmp is null");
                        }
                    }
                }
            });
        }
            

        // The rest of the setup depends on the tour, so it runs in this callback. If no stop id
        // matches, mStop stays null and initPlayer is not called from the loop.
        dataPersistence.getTourById(tourId, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                mTour = tour;

                for(Stop stop : tour.getStopList()) {
                    if(stop.getId().equals(stopId)) {
                        mStop = stop;

                        actionBar.setTitle(mStop.getTitle());

                        Asset audio = null;
                        List<Asset> assetImages = new ArrayList<Asset>();

                        String keycode = null;
                        boolean displayKeycode = false;

                        // Property names are compared without regard to case; when a name repeats,
                        // the later value overwrites the earlier one.
                        if(mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null)
                            for(Property property : mStop.getPropertySet().getList())
                            {
                                if(property.getName().equalsIgnoreCase("description") || property.getName().equalsIgnoreCase("poi_description")
                                        || property.getName().equalsIgnoreCase("audio_description"))
                                    mDescription = property.getProperty();
                                if(property.getName().equalsIgnoreCase("audio_synchro_ntp_server"))
                                    mSynchroNTPServer = property.getProperty();
                                if(property.getName().equalsIgnoreCase("audio_synchro_url_start_video"))
                                    mSynchroURLStartVideo = property.getProperty();

                                if(property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")) {
                                    keycode = property.getProperty();
                                }

                                if(property.getName().equalsIgnoreCase("gallery_display_bubbles")) {
                                    // Boolean.parseBoolean gives true only for "true" in any case;
                                    // any other value, null included, turns the option off.
                                    displayBubbles = Boolean.parseBoolean(property.getProperty());
                                }

                                if(property.getName().equalsIgnoreCase("gallery_display_arrows")) {
                                    displayArrows = Boolean.parseBoolean(property.getProperty());
                                }

                                if(property.getName().equalsIgnoreCase("poi_display_keycode")) {
                                    displayKeycode = Boolean.parseBoolean(property.getProperty());
                                }
                            }

                        // The three title rules run in order and the last one that applies wins,
                        // so either "keycode - title" rule overrides the keycode-only title.
                        if(keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)) {
                            actionBar.setTitle(keycode);
                        }

                        if(keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
                            actionBar.setTitle(keycode + " - " + stop.getTitle());
                        }

                        if(keycode != null && displayKeycode) {
                            actionBar.setTitle(keycode + " - " + stop.getTitle());
                        }

                        // Each asset reference is matched against every tour asset by id, and its
                        // usage decides the role. For audio the last match wins, images are
                        // appended in reference order, and a background image uses only the first
                        // source of its asset.
                        if(mStop.getAssetRefList() != null)
                            for(AssetRef assetRef : mStop.getAssetRefList())
                            {
                                for(Asset asset : mTour.getAssetList())
                                {
                                    if(assetRef.getUsage().equals("audio_media") && asset.getId().equals(assetRef.getId()))
                                        audio = asset;
                                    if(assetRef.getUsage().equals("image") && asset.getId().equals(assetRef.getId()))
                                    {
                                        Log.e("DEBUG", "assetImages ass " + assetRef.getId());
                                        assetImages.add(asset);
                                    }

                                    if(assetRef.getId().equals(asset.getId()) && assetRef.getUsage().equals("background_image"))
                                    {

                                        if(asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null)
                                        {
                                            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {

                                                @Override
                                                public void onSuccessLoadSource(SourceDB source) {
                                                    Log.e("DEBUG", "asset.getFilePath() " + (source != null ? source.getFilePath() : null));
                                                    if(source != null) {
                                                        Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopAudioActivity.this, source.getFilePath());

                                                        if(bmp != null) {
                                                            mBackground.setImageBitmap(bmp);
                                                        }
                                                        else {
                                                            Log.e("DEBUG", "bmp is null");
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                        // The image uri comes from the last source whose part is "image".
                        // Properties are matched with contains(), so any name that includes
                        // "image_title" and so on also counts.
                        for(Asset assetImage : assetImages)
                        {
                            Image image = new Image();

                            if(assetImage.getSourceList() != null)
                            {
                                for(Source source : assetImage.getSourceList())
                                    if(source.getPart().equals("image"))
                                        image.uri = source.getUri();
                            }

                            if(assetImage.getContentList() != null)
                                for(Content content : assetImage.getContentList())
                                {

                                }

                            if(assetImage.getPropertySet() != null && assetImage.getPropertySet().getList() != null)
                            {
                                for(Property p : assetImage.getPropertySet().getList())
                                {
                                    if(p.getName().contains("image_title"))
                                    {
                                        image.title = p.getProperty();
                                    }
                                    if(p.getName().contains("image_legend"))
                                    {
                                        image.legend = p.getProperty();
                                    }
                                    if(p.getName().contains("image_copyright"))
                                    {
                                        image.copyright = p.getProperty();
                                    }

                                    if(p.getName().contains("image_timecode"))
                                    {
                                        try {
                                            // The property is in seconds and is stored in
                                            // milliseconds, so "12" becomes 12000. A value that
                                            // does not parse leaves the image at -1 without
                                            // enabling switching.
                                            image.timecode = Integer.parseInt(p.getProperty()) * 1000;
                                            switchImageRunning = true;
                                        }
                                        catch(Exception e) {
                                            image.timecode = -1;
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            Log.e("DEBUG", "add image " + image.uri);
                            mImages.add(image);
                        }

                        // only the first audio source is used
                        if(audio != null && audio.getSourceList() != null)
                            for(Source source : audio.getSourceList())
                            {
                                // initPlayer(true) runs inside this callback, after mAudioFilePath
                                // is set. When the stop has no audio asset, or that asset has no
                                // source list, the else branch calls initPlayer(false) instead,
                                // which sets up the gallery and controller without loading sound.
                                dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {

                                    @Override
                                    public void onSuccessLoadSource(SourceDB source) {
                                        if(source != null) {
                                            mAudioFilePath = source.getFilePath();
                                            Log.e("DEBUG", "resume audio " + mAudioFilePath);
                                            initPlayer(true);
                                        }
                                    }
                                });
                                break;
                            }
                        else
                            initPlayer(false);
                    }
                }

                // Wraps the description in a minimal page with 10px padding. The base URL is the
                // app's external files directory, so relative references in the description
                // resolve against the downloaded files.
                if(mDescription != null) {
                    String HTML = "<!DOCTYPE html><html><head>" +
                            "<style type=\"text/css\"> html, body{ margin:0;padding:10px;";

                    HTML += " } </style> <title>WEBVIEW</title></head><body>";
                    HTML += mDescription;
                    HTML += "</body>";
                    HTML += "</html>";

                    Log.e("DEBUG", "HTML " + HTML);
                    Log.e("DEBUG", "BASE URL file://" + getExternalFilesDir(null));

                    webviewDescription.loadDataWithBaseURL("file://"+getExternalFilesDir(null), HTML, "text/html", "utf-8", null);
                    webviewDescription.setBackgroundColor(Color.TRANSPARENT);

                    // setLayerType exists only from API 11, hence the version check around the
                    // software layer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        webviewDescription.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            }
        });
    }

    /**
     * Called once the image list is complete. With loadsound false, and no synchronization
     * properties, only the gallery and an empty controller are set up, and mMediaPlayer stays
     * null.
     */
    private void initPlayer(boolean loadsound)
    {
        // The adapter reads mImages directly, so it must be set after the list is filled; 0 is the
        // initially selected image.
        mViewFlow.setAdapter(new ImageAdapter(), 0);

        Log.e("DEBUG", "mImages.size() " + mImages.size());

        // The bubble indicator appears only for more than one image with bubbles enabled;
        // otherwise it is made invisible.
        if(mImages.size() > 1 && displayBubbles) {

            if(displayBubbles) {
                mIndic.setVisibility(View.VISIBLE);
                mViewFlow.setFlowIndicator(mIndic);
            }
        }
        else {
            mIndic.setVisibility(View.INVISIBLE);
        }

        // The arrows follow the same rule, but depend on displayArrows.
        if(mImages.size() > 1 && displayArrows) {

            if(displayArrows) {
                arrowLeft.setVisibility(View.VISIBLE);
                arrowRight.setVisibility(View.VISIBLE);
            }
        }
        else {
            arrowLeft.setVisibility(View.INVISIBLE);
            arrowRight.setVisibility(View.INVISIBLE);
        }

        mMediaController = new MediaController(this);

        // Tapping the background toggles the controller; a tap on an image does the same through
        // the photo tap listener in ImageAdapter.
        mLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mMediaController != null) {
                    if(!mMediaController.isShowing())
                        mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                    else
                        mMediaController.hide();
                }
            }
        });

        mMediaController.setAnchorView(mLayout);

        // Synchronization path: the player is created but not given a data source here. The
        // controller is hidden and disabled before both are handed to RequestSynchroTaskThenPlay,
        // which runs on the serial executor from API 11.
        if(mSynchroNTPServer != null && mSynchroURLStartVideo != null)
        {
            mMediaPlayer = new MediaPlayer();
            mMediaController.setMediaPlayer(this);
            mProgressBar.setVisibility(View.GONE);
            mMediaController.setEnabled(false);
            mMediaController.hide();
            mMediaController.updateStates();

            task = new RequestSynchroTaskThenPlay(this, dataPersistence, mTour, mSynchroNTPServer, mSynchroURLStartVideo, mMediaPlayer, mMediaController);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
            else
                task.execute(new String[0]);
        }
        else if(loadsound)
        {
            // Local-file path: the screen stays on while the track plays.
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setScreenOnWhilePlaying(true);

            // The description button appears only when hasDescription is true. Depending on a
            // resource flag, it either swaps the WebView and the gallery in place, changing the
            // button icon to match, or opens the activity class named in a string resource with
            // the tour and stop ids.
            if(hasDescription()) {
                mMediaController.setDescriptionListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(getResources().getBoolean(R.bool.player_audio_display_description_in_audio)) {
                            if(isWebviewDescriptionDisplayed) {
                                isWebviewDescriptionDisplayed = false;
                                webviewDescription.setVisibility(View.INVISIBLE);
                                // The indicator comes back only when there is more than one image,
                                // matching the rule in initPlayer.
                                if(mImages.size() > 1)
                                    mIndic.setVisibility(View.VISIBLE);
                                mViewFlow.setVisibility(View.VISIBLE);

                                mMediaController.setDescriptionResource(R.drawable.mediacontroller_description_selector);


                            }
                            else {
                                isWebviewDescriptionDisplayed = true;
                                webviewDescription.setVisibility(View.VISIBLE);
                                mIndic.setVisibility(View.INVISIBLE);
                                mViewFlow.setVisibility(View.INVISIBLE);

                                mMediaController.setDescriptionResource(R.drawable.mediacontroller_gallerie_selector);
                            }
                        }
                        else {
                            try {
                                // The target class is resolved by name at run time; a
                                // ClassNotFoundException is only logged and nothing opens.
                                Class<?> classToOpen = Class.forName(getResources().getString(R.string.intent_stop_html));
                                Intent intent = new Intent(StopAudioActivity.this, classToOpen);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                intent.putExtra("tour", mTour.getId());
                                intent.putExtra("stop", mStop.getId());

                                startActivity(intent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }


                    }
                });
            }

            // The controller must be attached before playAudio, whose prepared callback enables
            // and shows it.
            mMediaController.setMediaPlayer(this);
            playAudio();
        }
    }

    /**
     * Prepares the player synchronously from mAudioFilePath. If the file cannot be opened, the
     * error is only logged, prepare() then fails, and the activity finishes.
     */
    private void playAudio()
    {

        // The stream is closed when the try block ends, after setDataSource has taken its file
        // descriptor.
        try (FileInputStream fis = new FileInputStream(mAudioFilePath)) {
            mMediaPlayer.setDataSource(fis.getFD());

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("DEBUG", "Could not open audio file ", e);
        }

        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            finish();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Restores the saved position; the -1 default is skipped inside seekTo.
        this.seekTo(mPreviousPosition);

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // Starts playback only if the saved state said the track was playing, then enables
                // and shows the controller.
                mProgressBar.setVisibility(View.GONE);
                if(isPlaying) 
                    mp.start();

                mMediaController.setEnabled(true);
                mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                mMediaController.updateStates();

                // Any previous poller is cancelled before a new one starts, so at most one
                // SwitchImageAuto loop runs from this path. The thread pool executor keeps it from
                // queuing behind other serial tasks.
                if(switchImageRunning)
                {
                    if(switchImageAuto != null)
                        switchImageAuto.cancel(true);

                    switchImageAuto = new SwitchImageAuto();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        switchImageAuto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        switchImageAuto.execute();
                }

                // Both values must be non-zero. For example, timecode 10000 and a timestamp taken
                // 2500 ms ago give currentTimestamp - timestamp = 2500, so playback seeks to
                // 12500.
                if(timecode != 0 && timestamp != 0) {
                    long currentTimestamp = System.currentTimeMillis();

                    long deltaMs = currentTimestamp - timestamp;

                    mp.seekTo((int) (timecode + deltaMs));
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // A resource flag decides whether the activity closes when the track ends;
                // otherwise it stays on the finished track.
                if(getResources().getBoolean(R.bool.player_quite_when_media_finished))
                    finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The menu key toggles the controller and consumes the event. The back key stops the player
     * and finishes, then still falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            if(mMediaController != null) {
                if(!mMediaController.isShowing()) {
                    mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                    return true;
                }
                else {
                    mMediaController.hide();
                    return true;
                }
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK) {

            if(mMediaPlayer != null)
                mMediaPlayer.stop();

            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the playback position and play state for onCreate. Any exception, for example when no
     * player was created, is caught, and in that case nothing is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        try {
            mPreviousPosition = mMediaPlayer.getCurrentPosition();
            savedInstanceState.putInt("PreviousPosition", mPreviousPosition);
            savedInstanceState.putBoolean("IsPlaying", mMediaPlayer.isPlaying());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases the player, then detaches the controller's views, then ends the image poller and
     * the synchronization task.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(mMediaController != null) {
            mMediaController.removeAllViews();
            mMediaController = null;
        }

        try {
            // Clearing the flag ends the poller loop at its next check; cancel(true) also
            // interrupts its 333 ms sleep.
            switchImageRunning = false;
            if(switchImageAuto != null) {
                switchImageAuto.cancel(true);
                switchImageAuto = null;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        if(task != null) {
            task.stopProcessing();
            task.cancel(true);   
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Playback is from a local file, so no buffering progress is reported.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Called by the controller; assumes the player exists, as it does once setMediaPlayer(this)
     * has been called in initPlayer.
     */
    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    /**
     * Null-safe, unlike the other getters, so it returns false once onDestroy has released the
     * player.
     */
    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    @Override
    public void pause() {
        // Does nothing once onDestroy has cleared either the player or the controller.
        if(mMediaPlayer != null && mMediaController != null) {
            mMediaPlayer.pause();
            mMediaController.updateStates();
        }
    }

    @Override
    public void resume() {
        if(mMediaPlayer != null && mMediaController != null) {
            mMediaPlayer.start();
            mMediaController.show();
            mMediaController.updateStates();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * Resets the grace timer to now so the image for the new position is picked on the next poll;
     * -1 means no position and is ignored.
     */
    @Override
    public void seekTo(int t) {
        restartSwitchImageTime = System.currentTimeMillis();
        if(t != -1)
            mMediaPlayer.seekTo(t);
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public boolean hasDescription() {
        return mDescription != null && mDescription.length() > 0;
    }

    // Selects the gallery image matching the current playback position
    private class  SwitchImageAuto extends AsyncTask<Void, Integer, Void>
    {
        @Override
        protected void onPreExecute() {  

            super.onPreExecute();
        } 

        /**
         * Polls every 333 ms while switchImageRunning is set. It acts only while the player is
         * playing and the grace period has passed, and each pass picks the last image in list
         * order whose timecode has been reached. For example, timecodes 0, 5000 and 12000 at
         * position 7000 select index 1.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try 
            {
                while(switchImageRunning)
                {
                    // A null or paused player skips the search but keeps the loop sleeping and
                    // rechecking.
                    if(mMediaPlayer != null && mMediaPlayer.isPlaying())
                    {
                        try
                        {
                            if(switchImageRunning && System.currentTimeMillis() > restartSwitchImageTime) {
                                imageToDisplay = -1;

                                int i = 0;
                                for(Image image : mImages) {
                                    if(image.timecode != -1 && mMediaPlayer.getCurrentPosition() >= image.timecode) {
                                        imageToDisplay = i;
                                    }
                                    ++i;
                                }

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // imageIsChanging skips a selection that arrives while
                                            // a previous setSelection is still running; it is
                                            // reset even when setSelection throws.
                                            if(imageToDisplay != -1 && imageToDisplay != mViewFlow.getSelectedItemPosition() && !imageIsChanging) {
                                                imageIsChanging = true;

                                                if(imageToDisplay != -1 && imageToDisplay != mViewFlow.getSelectedItemPosition())
                                                    mViewFlow.setSelection(imageToDisplay);

                                                imageIsChanging = false;
                                            }
                                        }
                                        catch(Exception e) {
                                            e.printStackTrace();
                                            imageIsChanging = false;
                                        }
                                    }});
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // An InterruptedException from cancel(true) lands in the outer catch and ends
                    // the task.
                    Thread.sleep(333);
                }
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }

            return null;

        } 
    }

    /**
     * Serves mImages to the ViewFlow; positions double as item values and ids.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = (LayoutInflater)StopAudioActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through a tag keyed by the image view id, then loads the bitmap
         * asynchronously into that view. A new PhotoViewAttacher is created on every call and
         * stored as the row's plain tag, which onSwitched reads to reset zoom.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LinearLayout layoutItem;
            ImageView img;

            // if it's not recycled, initialize some attributes
            if (view == null)
            {
                layoutItem = (LinearLayout)mInflater.inflate(R.layout.stop_all_image_item, parent, false);
                img = (ImageView)layoutItem.findViewById(R.id.stop_all_image_item_imageview);
                layoutItem.setTag(R.id.stop_all_image_item_imageview, img);
            }
            else
            {
                layoutItem = (LinearLayout)view;
                img = (ImageView)layoutItem.getTag(R.id.stop_all_image_item_imageview);

            }


            if(position >= 0) 
            {
                try {
                    Image image = mImages.get(position);

                    Log.e("DEBUG", "image.uri " + image.uri);
                    // The callback may run after getView returns, so it captures this final
                    // reference to the row's image view.
                    final ImageView imageView = img;
                    dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {

                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            if(source == null) {
                                Log.e("DEBUG", "nik sa maire");
                                return;
                            }
                            Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopAudioActivity.this, source.getFilePath());
                            if(bmp != null)
                            {
                                Log.e("DEBUG", "set image bitmap");
                                imageView.setImageBitmap(bmp);
                            }
                            else {
                                Log.e("DEBUG", "bmp is null");
                            }
                        }
                    });
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            final PhotoViewAttacher attacher = new PhotoViewAttacher(img);

            // A tap on the photo toggles the controller, like a tap on the background layout.
            attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                @Override
                public void onPhotoTap(View view, float x, float y) {                   
                    Log.e("", "onPhotoTap");
                    if(mMediaController != null) {
                        if(!mMediaController.isShowing()) {
                            mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                        }
                        else {
                            mMediaController.hide();
                        }
                    }
                }
            });

            // Any touch on an image pushes automatic switching back by the grace period, then
            // forwards the event to the attacher for zoom and pan; returning true consumes the
            // event.
            attacher.getImageView().setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;

                    attacher.onTouch(v, event);

                    return true;
                }
            });


            // The keyed tag set above uses a separate slot, so this plain tag does not overwrite
            // the cached image view.
            layoutItem.setTag(attacher);


            return layoutItem;
        }
    }
}
