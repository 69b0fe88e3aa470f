/*
 * Plays a tour stop's video across the full screen width, either from a downloaded file or from a
 * YouTube link, with a tap-toggled control overlay. onCreate loads the tour through the data
 * persistence layer and finds the stop by id. From the stop it reads the title, description and
 * YouTube properties, and it resolves the video and background assets. Either the video source
 * callback or a YouTube URL calls initPlayer, which builds the controller and registers the
 * surface callback. surfaceCreated then creates the MediaPlayer and sets its data source, and
 * playVideo prepares it, restores the position and sizes the surface. Playback position survives
 * surface loss and rotation through mPreviousPosition and the saved bundle, and a subtitle section
 * polls the position every 100 ms against parsed SRT captions.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidutils.Image;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import subtitleFile.Caption;
import subtitleFile.FormatSRT;
import subtitleFile.TimedTextObject;

/**
 * Serves as the backend for the custom MediaController, which calls back into pause, resume,
 * seekTo and the other control methods. It is also the surface callback that creates and releases
 * the MediaPlayer as the video surface appears and disappears.
 */
public class StopVideoActivity extends StopActivity implements MediaController.MediaPlayerControl, SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private SurfaceView mSurfaceView;

    private ImageView mBackground;

    /**
     * Set from the stop's youtube_url property. surfaceCreated uses it only when no local file
     * path was resolved, because the file branch is tested first.
     */
    private String mYoutubeURL;
    /**
     * Filled in asynchronously by the persistence callback for the video asset's first source,
     * then read in surfaceCreated to open the file.
     */
    private String mVideoFilePath;
    /**
     * Milliseconds the controller stays visible after a tap or a menu key press before hiding
     * itself.
     */
    private int MEDIA_CONTROL_TIMEOUT = 4000;

    private MediaController mMediaController;
    private RelativeLayout mLayout;
    private MediaPlayer mMediaPlayer;
    /**
     * Playback position in milliseconds to resume from. -1 means none, and seekTo ignores that
     * value, so a fresh start plays from zero.
     */
    private int mPreviousPosition = -1;
    /**
     * Whether playback starts once prepared. It defaults to true and is overwritten from the saved
     * bundle, so a video paused before rotation stays paused.
     */
    private boolean isPlaying = true;

    private String mDescription = null;

    private TimedTextObject srt;
    private TextView subTitles;
    private Stop mStop;
    private Tour mTour;

    private ProgressBar mProgressBar;

    /**
     * timecode is in milliseconds and timestamp in epoch milliseconds, both taken from the
     * launching intent. Both must be non-zero for the prepared listener to resume at an adjusted
     * position.
     */
    private int timecode = 0;
    private long timestamp = 0;

    private OrpheoActionBar actionBar;
    private IDataPersistence dataPersistence;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Applies only on builds whose neo and neo_disable_power_button flags are both set. Losing
        // window focus then triggers a broadcast that closes open system dialogs.
        if (getResources().getBoolean(R.bool.neo))
        {
            if (getResources().getBoolean(R.bool.neo_disable_power_button))
            {
                if (!hasFocus)
                {
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(closeDialog);
                }
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = new OrpheoActionBar(this,this,getSupportActionBar());
        actionBar.hideHome();

        setContentView(R.layout.stop_video);

        Intent intent = getIntent();
        // The launching intent must carry extras holding the tour and stop ids. The optional
        // timecode and timestamp are read only when present and otherwise stay 0.
        final String tourId = intent.getExtras().getString("tour");
        final String stopId = intent.getExtras().getString("stop");

        if(intent.getExtras().containsKey("timecode"))
            timecode = intent.getExtras().getInt("timecode");

        if(intent.getExtras().containsKey("timestamp")) {
            timestamp = intent.getExtras().getLong("timestamp");
        }

        // Restores the state saved by onSaveInstanceState. The position feeds seekTo in playVideo,
        // and the play flag decides whether the prepared listener starts playback.
        if (savedInstanceState != null) {
            Log.e("DEBUG", "instance restaured");

            if (savedInstanceState.containsKey("PreviousPosition")) {
                mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
            }
            if (savedInstanceState.containsKey("IsPlaying")) {
                isPlaying = savedInstanceState.getBoolean("IsPlaying");
            }
        }

        mLayout = (RelativeLayout) findViewById(R.id.stop_video_root_layout);
        mBackground = (ImageView) findViewById(R.id.stop_video_background_imageview);
        mProgressBar = (ProgressBar) findViewById(R.id.stop_video_progressbar);
        subTitles = (TextView) findViewById(R.id.stop_video_subtitles);

        // Load data persistence
        dataPersistence = new DataFilesPersistence(this);

        // The theme's background image is loaded first. A stop-level background_image asset found
        // later can replace it when its own source callback runs.
        if(ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image")!=null) {
            dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_video_bg_image"), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {

                    if(source!=null) {

                        Bitmap bmp =  Image.createBitmapFromAssetPaht(StopVideoActivity.this,source.getFilePath());

                        if(bmp!=null)
                            mBackground.setImageBitmap(bmp);
                        else
                            Log.e("DEBUG","bmp is null");
                    }
                }
            });
        }

        // Everything that depends on the tour runs inside this callback: the stop lookup, title,
        // description, assets and finally initPlayer.
        dataPersistence.getTourById(tourId, new PersistenceHandler() {

            @Override
            public void onSuccessLoadTour(Tour tour) {                                                         //  Load a tour from persistence
                mTour = tour;

                // Stops are matched by id. If none matches, mStop stays null and no player is
                // built.
                for (Stop stop : tour.getStopList()) {
                    if (stop.getId().equals(stopId)) {
                        mStop = stop;

                        actionBar.setTitle(mStop.getTitle());

                        Asset video = null;
                        String keycode = null;
                        boolean displayKeycode = false;

                        // Properties
                        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {

                            for (Property property : mStop.getPropertySet().getList()) {

                                // Any of the three description names fills mDescription, and when
                                // several are present the last one in the list wins. A non-empty
                                // description enables the controller's description button.
                                if (property.getName().equalsIgnoreCase("description")
                                        || property.getName().equalsIgnoreCase("poi_description")
                                        || property.getName().equalsIgnoreCase("video_description"))
                                    mDescription = property.getProperty();

                                if (property.getName().equalsIgnoreCase("youtube_url"))
                                    mYoutubeURL = property.getProperty();

                                if (property.getName().equalsIgnoreCase("keycode") ||
                                        property.getName().equalsIgnoreCase("poi_keycode"))
                                    keycode = property.getProperty();

                                if(property.getName().equalsIgnoreCase("poi_display_keycode"))
                                    displayKeycode = Boolean.parseBoolean(property.getProperty());
                            }
                        }

                        // These three checks run in order, and each later match overwrites the
                        // title. With keycode K12 and title Hall, the first check gives K12, and
                        // either of the later two turns it into K12 - Hall.
                        if(keycode!=null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title))
                            actionBar.setTitle(keycode);

                        if(keycode!=null && getResources().getBoolean(R.bool.title_display_keycode_before_title))
                            actionBar.setTitle(keycode +" - " + stop.getTitle());

                        if(keycode!=null && displayKeycode)
                            actionBar.setTitle(keycode +" - " + stop.getTitle());


                        // Each asset reference is compared against every tour asset by id. For
                        // video_media the last match is kept, while each background_image match
                        // starts its own source load.
                        if (mStop.getAssetRefList() != null) {
                            for (AssetRef assetRef : mStop.getAssetRefList()) {
                                for (Asset asset : mTour.getAssetList()) {

                                    if(asset.getId().equals(assetRef.getId()) && assetRef.getUsage().equals("video_media"))
                                        video = asset;

                                    // Find background image
                                    if(assetRef.getId().equals(asset.getId()) && assetRef.getUsage().equals("background_image")) {

                                        if (asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null) {
                                            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                                                @Override
                                                public void onSuccessLoadSource(SourceDB source) {

                                                    Log.e("DEBUG","asset.getFilePath() "+(source != null ? source.getFilePath() : null));

                                                    if (source!=null) {

                                                        Bitmap bmp =  Image.createBitmapFromAssetPaht(StopVideoActivity.this,source.getFilePath());

                                                        if(bmp!=null)
                                                            mBackground.setImageBitmap(bmp);
                                                        else
                                                            Log.e("DEBUG","bmp is null");

                                                    }
                                                }
                                            });
                                        }
                                    }

                                }
                            }
                        }

                        // Video: only the first source is used
                        if (video != null && video.getSourceList() != null) {
                            // The break exits the loop right after the first lookup is issued,
                            // before its callback has run. A missing first source is therefore not
                            // retried with the next one.
                            for (Source source : video.getSourceList()) {
                                dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                    @Override
                                    public void onSuccessLoadSource(SourceDB source) {
                                        // Reaching this callback only records the path and builds
                                        // the controller and surface. A video not downloaded has
                                        // no source: nothing to play.
                                        if (source == null)
                                            return;
                                        mVideoFilePath = source.getFilePath();

                                        Log.e("DEBUG","resume video " + mVideoFilePath);

                                        initPlayer();
                                    }
                                });
                                break;
                            }
                        }

                        // Youtube
                        if (mYoutubeURL != null) {
                            initPlayer();
                        }
                    }
                }
            }
        });
    }

    /**
     * Prepares the UI side of playback. The player itself is created in surfaceCreated, which the
     * callback registered at the end triggers once the surface exists.
     */
    private void initPlayer() {
        hideMediaController();

        // Media Controller is the player interface
        mMediaController = new MediaController(this);

        // Click on the layout to toggle the interface
        mLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMediaController != null) {
                    if (!mMediaController.isShowing())
                        mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                    else
                        mMediaController.hide();
                }
            }
        });

        // The controller attaches its overlay to the root layout, which is the same view whose
        // clicks toggle it.
        mMediaController.setAnchorView(mLayout);

        if (hasDescription()) {
            // Passes the current tour and stop ids so StopHTMLActivity can load this same stop.
            mMediaController.setDescriptionListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(StopVideoActivity.this, StopHTMLActivity.class);

                    intent.putExtra("tour", mTour.getId());
                    intent.putExtra("stop", mStop.getId());

                    StopVideoActivity.this.startActivity(intent);
                }
            });
        }

        //Create a surface to show the video
        mSurfaceView = (SurfaceView) findViewById(R.id.stop_video_surface);
        holder = mSurfaceView.getHolder();
        holder.addCallback(this);

        // Pre-Honeycomb devices need the push-buffers surface type for MediaPlayer output. Later
        // versions set this automatically.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // Handling back button and menu button of devices
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the overlay and consumes the event only when a controller exists.
        // Otherwise the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mMediaController != null) {
                if (!mMediaController.isShowing())
                    mMediaController.show(MEDIA_CONTROL_TIMEOUT);
                else
                    mMediaController.hide();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back stops playback before finishing the activity, then still passes the key to the
            // superclass.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // Stores system state information to prevent loss when rotating
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // getCurrentPosition fails when the player is null or released. In that case the catch
        // leaves the last known mPreviousPosition in place.
        try {
            mPreviousPosition = mMediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        savedInstanceState.putInt("PreviousPosition", mPreviousPosition);
        savedInstanceState.putBoolean("IsPlaying", mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Releases resources used by the media player and the media controller while destroying the activity
    @Override
    public void onDestroy() {
        super.onDestroy();

        // release frees the native player. Nulling the field makes the null-checked control
        // methods do nothing afterwards.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mMediaController != null) {
            mMediaController.removeAllViews();
            mMediaController = null;
        }
    }

    // Show the media controller
    private void showMediaController() {
        if (mMediaController != null)
            mMediaController.show();
    }

    // Hide the media controller
    private void hideMediaController() {
        if (mMediaController != null)
            mMediaController.hide();
    }

    @Override
    protected void onPause() {
        // Stops the subtitle polling loop and drops the handler. A later onPause then skips this
        // block, so the fetch task is cancelled only on the first pass.
        if (subtitleDisplayHandler != null) {
            subtitleDisplayHandler.removeCallbacks(subtitleProcessesor);
            subtitleDisplayHandler = null;
            if (subsFetchTask != null)
                subsFetchTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public int getBufferPercentage() {
        // No streaming buffer is reported, so the controller always receives 0 percent.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Null-checked because the controller may poll after surfaceDestroyed or onDestroy has
        // cleared the player.
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
    }

    @Override
    public void resume() {
        if (mMediaPlayer != null)
            mMediaPlayer.start();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void seekTo(int t) {
        // -1 is the no-saved-position marker, so playVideo can pass mPreviousPosition without
        // checking it first.
        if (t != -1)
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

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // A new player is created each time the surface appears, pairing with surfaceDestroyed,
        // which releases the previous one.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setScreenOnWhilePlaying(true);

        if (mVideoFilePath != null) {
            try {
                // The stream closes as soon as setDataSource returns, which MediaPlayer permits
                // for file descriptors.
                try (FileInputStream fis = new FileInputStream(mVideoFilePath)) {
                    mMediaPlayer.setDataSource(fis.getFD());
                }

                playVideo();
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
        } else if (mYoutubeURL != null) {

            String videoId = mYoutubeURL.replace("https://youtu.be/", "");
            videoId = videoId.replace("https://www.youtube.com/watch?v=", "");

            new YouTubeExtractor(videoId).startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {

                @Override
                public void onSuccess(YouTubeExtractor.YouTubeExtractorResult result) {
                    try {
                        // The extracted stream URI is played directly. An error here and an
                        // extraction failure both close the activity.
                        mMediaPlayer.setDataSource(result.getVideoUri().toString());
                        playVideo();
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                    }
                }

                @Override
                public void onFailure(Error error) {
                    finish();
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        int index = -1;
        for (int i = 0; i < trackInfo.length; i++)
            if (trackInfo[i].getTrackType() == mediaTrackType)
                return i;
        return index;
    }

    /**
     * Must run after a data source is set. It links the controller, attaches the display, prepares
     * synchronously, restores the saved position and sizes the surface.
     */
    private void playVideo() {
        mMediaController.setMediaPlayer(this);
        mMediaPlayer.setDisplay(holder);

        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        showMediaController();
        seekTo(mPreviousPosition);

        // Fit the surface to the screen width, keeping the video ratio
        int width = mMediaPlayer.getVideoWidth();
        int height = mMediaPlayer.getVideoHeight();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        lp.width = screenWidth;
        lp.height = (int) (((float) height / (float) width) * (float) screenWidth);
        mSurfaceView.setLayoutParams(lp);

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                mProgressBar.setVisibility(View.GONE);

                if (isPlaying)
                    mp.start();

                mMediaController.setEnabled(true);
                mMediaController.show(MEDIA_CONTROL_TIMEOUT);

                if(mMediaController != null)
                    mMediaController.updateStates();

                // Resume at the given timecode, shifted by the time elapsed since the timestamp
                if(timecode!=0 && timestamp!=0) {

                    // Adds the milliseconds elapsed since the intent's timestamp. For example,
                    // timecode 30000 with a timestamp 5000 ms in the past seeks to 35000.
                    long currentTimestamp = System.currentTimeMillis();
                    long duration = currentTimestamp - timestamp;

                    int currentTimeCode = (int) (timecode + duration);

                    mp.seekTo(currentTimeCode);
                }

            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // A build resource flag decides whether reaching the end of the media closes the
                // screen.
                if (getResources().getBoolean(R.bool.player_quite_when_media_finished))
                    finish();
            }

        });
    }

    /************************************************* Subtitles ************************************************/

    private Handler subtitleDisplayHandler = new Handler();
    private SubtitleProcessingTask subsFetchTask;

    /**
     * Parses a bundled SRT resource off the UI thread. Back on the UI thread, it starts the
     * caption loop only if parsing produced a result.
     */
    public class SubtitleProcessingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            subTitles.setText("Loading subTitles..");
            super.onPreExecute();
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads the raw resource named sample. A parse exception leaves srt null, which
                // keeps onPostExecute from posting the loop.
                InputStream fstream = StopVideoActivity.this.getResources().openRawResource(R.raw.sample);
                FormatSRT formatSRT = new FormatSRT();
                srt = formatSRT.parseFile("sample.srt", fstream);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("DEBUG", "error in downloadinf subs");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (srt != null) {
                subTitles.setText("");
                Toast.makeText(getApplicationContext(), "subTitles loaded!!", Toast.LENGTH_SHORT).show();
                subtitleDisplayHandler.post(subtitleProcessesor);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Polls every 100 ms. While the player is playing, it shows the first caption whose
     * start-to-end range contains the position and hides the text for each earlier caption it
     * passes; when paused or without a player it only reschedules itself.
     */
    private Runnable subtitleProcessesor = new Runnable() {

        @Override
        public void run() {

            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

                int currentPosition = mMediaPlayer.getCurrentPosition();
                // srt is non-null here because the runnable is posted only after onPostExecute has
                // checked it.
                Collection<Caption> captions = srt.captions.values();

                for (Caption each : captions) {

                    if (currentPosition >= each.start.getMseconds() && currentPosition <= each.end.getMseconds()) {
                        onTimedText(each);
                        break;
                    } else if (currentPosition > each.end.getMseconds()) {
                        onTimedText(null);
                    }
                }
            }

            // Reposts itself whatever the player state, so only onPause's removeCallbacks ends the
            // loop.
            subtitleDisplayHandler.postDelayed(this, 100);
        }
    };

    /**
     * A null caption hides the subtitle view. Otherwise the caption's HTML content is rendered and
     * the view made visible.
     */
    public void onTimedText(Caption text) {
        if (text == null) {
            subTitles.setVisibility(View.INVISIBLE);
        } else {
            subTitles.setText(Html.fromHtml(text.content));
            subTitles.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // surfaceCreated makes a new player when the surface comes back: this one goes
        if (mMediaPlayer != null) {
            // Saving the position lets playVideo's seekTo resume at the same point on the next
            // player.
            mPreviousPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
