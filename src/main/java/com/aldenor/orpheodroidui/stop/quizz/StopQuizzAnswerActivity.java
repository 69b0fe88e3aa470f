/*
 * Shows the result screen of a stop quiz. It reads the tour and stop ids from the launching intent
 * and loads the tour through the file persistence layer. The matching stop's properties fill a
 * message banner and an answer text, and they supply the keycode that decides the action bar
 * title. Asset references used as answer audio or image are resolved to files through
 * getSourceByUri callbacks, which write into fields. initQuizz reads those fields to show the
 * picture and start playback, and onDestroy releases the player it created.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.Image;

public class StopQuizzAnswerActivity extends StopActivity {

    private OrpheoActionBar actionBar;

    private Tour mTour;
    private Stop mStop;

    private TextView message,text;
    private ImageView image;
    /**
     * Created by initQuizz only when an audio path is known; it stays null otherwise, which
     * onDestroy checks before releasing.
     */
    private MediaPlayer mp;

    /**
     * Set by the source callback for the asset used as "quizz_answer_audio"; null means no sound
     * is played.
     */
    private String audioFilePath;
    /**
     * Stays null unless the "quizz_answer_image" source decodes to a bitmap; null makes initQuizz
     * hide the image view.
     */
    private Bitmap bitmapAnswer = null;

    // Datas
    private IDataPersistence dataPersistence;

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
        // Hide Home button and icon from ActionBar
        actionBar.hideHome();

        setContentView(R.layout.stop_quizz_answer);

        message = (TextView) findViewById(R.id.stop_quizz_answer_message);
        text = (TextView) findViewById(R.id.stop_quizz_answer_text);
        image = (ImageView) findViewById(R.id.stop_quizz_answer_image);

        // Get data send with the intent
        Intent intent = getIntent();
        // These are the extras StopQuizzImagesActivity puts under "tour" and "stop"; they are
        // final because the persistence callback below captures them.
        final String tourId = intent.getExtras().getString("tour");
        final String stopId = intent.getExtras().getString("stop");

        // Sets the message background color according to the theme
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null) {
            message.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer"));
        }

        // Get data from data source
        dataPersistence = new DataFilesPersistence(this);
        dataPersistence.getTourById(tourId, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                mTour = tour;

                // Every stop whose id equals stopId runs this whole block, including initQuizz; if
                // none matches, the screen keeps the translated app title and empty views.
                for (Stop stop : tour.getStopList()) {
                    if(stop.getId().equals(stopId)){
                        mStop = stop;
                        actionBar.setTitle(mStop.getTitle());

                        // read keycode
                        String keycode = null;
                        boolean displayKeycode =  false;

                        // Get the properties for this stop: the answer texts and the keycode
                        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
                            // Names are matched ignoring case, and when a name repeats, the last
                            // value wins; "keycode" and "poi_keycode" feed the same variable.
                            for (Property property : mStop.getPropertySet().getList()) {
                                if (property.getName().equalsIgnoreCase("quizz_answer_text")) {
                                    text.setText(property.getProperty());
                                }
                                if (property.getName().equalsIgnoreCase("quizz_answer_message")) {
                                    message.setText(property.getProperty());
                                }
                                if (property.getName().equalsIgnoreCase("keycode")
                                        || property.getName().equalsIgnoreCase("poi_keycode")) {
                                    keycode = property.getProperty();
                                }
                                if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
                                    // Boolean.parseBoolean gives true only for "true" in any case,
                                    // so a missing or other value keeps the keycode off the title.
                                    displayKeycode =  Boolean.parseBoolean(property.getProperty());
                                }
                            }
                        }

                        // set keycode as title
                        if (keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)) {
                            actionBar.setTitle(keycode);
                        }
                        // set "keycode - title"
                        if (keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
                            actionBar.setTitle(keycode + " - " + stop.getTitle());
                        }
                        // set "keycode - title" when the property poi_display_keycode is true
                        if (keycode != null && displayKeycode ) {
                            actionBar.setTitle(keycode + " - " + stop.getTitle());
                        }

                        if (mStop.getAssetRefList() != null) {
                            // Each asset reference is compared with every asset of the tour; usage
                            // is matched with exact case, and only the first source of a matching
                            // asset is used.
                            for (AssetRef assetRef : mStop.getAssetRefList()) {
                                for (Asset asset : mTour.getAssetList()) {
                                    if (assetRef.getUsage().equals("quizz_answer_audio") && asset.getId().equals(assetRef.getId())) {
                                        if (asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null) {
                                            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                                                @Override
                                                public void onSuccessLoadSource(SourceDB source) {
                                                    // Set the audio file path
                                                    audioFilePath = source != null ? source.getFilePath() : null;
                                                }
                                            });
                                        }
                                    }
                                    if (assetRef.getUsage().equals("quizz_answer_image") && asset.getId().equals(assetRef.getId())) {
                                        if (asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null) {
                                        	dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                                                @Override
                                                public void onSuccessLoadSource(SourceDB source) {
                                                // Get the answer picture
                                                Log.e("DEBUG" , "asset.getFilePath() " + (source != null ? source.getFilePath() : null));
                                                if(source != null) {
                                                    // Decode the picture from the asset path
                                                    Bitmap bmp = Image.createBitmapFromAssetPaht(StopQuizzAnswerActivity.this, source.getFilePath());
                                                    if (bmp != null)
                                                        bitmapAnswer = bmp;
                                                    else
                                                        Log.e("DEBUG" , "bmp is null");
                                                }
                                            }
                                        });
                                        }
                                    }
                                }
                            }
                        }

                        // initQuizz reads audioFilePath and bitmapAnswer, so the picture and sound
                        // appear only if the callbacks above have stored them by the time this
                        // line runs.
                        initQuizz();
                    }
                }
            }
        });

    }


    /**
     * Displays the answer picture and plays the audio
     */
    private void initQuizz() {
        // Without a decoded bitmap, the view is set to GONE so it takes no space in the layout.
        if (bitmapAnswer != null) {
            image.setImageBitmap(bitmapAnswer);
        } else {
            image.setVisibility(View.GONE);
        }

        if (audioFilePath != null) {
            try {
                // prepare() loads the file synchronously before start(); any failure, such as a
                // missing file, is caught and printed, so the screen still shows without sound.
                mp = new MediaPlayer();
                mp.setDataSource(audioFilePath);
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    public void resume() {
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    public void pause() {
    }

    /**
     * Finishes the activity.
     */
    @Override
    public void finishActivity() {
        finish();
    }
    /**
     * Called when the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Necessary to free the MediaPlayer!
        super.onDestroy();
        // mp is null when no audio path was set; a player whose prepare failed still exists and is
        // released here too.
        if(mp != null){
            mp.release();
        }
    }
}
