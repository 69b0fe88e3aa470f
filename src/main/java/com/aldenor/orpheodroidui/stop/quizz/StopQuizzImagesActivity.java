/*
 * Runs an image-choice quiz for one stop. It loads the tour named in the intent and reads the
 * question, the right answer's index and the keycode from the stop's properties. Up to four
 * proposition images and a question audio are resolved through getSourceByUri callbacks, and the
 * images are stored in the bitmaps map under the keys "1" to "4". initQuizz fills the image views
 * from that map and tags each view with its key. A touch compares the tag with answerIndex and
 * flashes a right or wrong color for 1300 ms. A right answer then opens StopQuizzAnswerActivity
 * for the same stop and closes this screen.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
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

import java.util.HashMap;

public class StopQuizzImagesActivity extends StopActivity {

    private OrpheoActionBar actionBar;

    private Tour mTour;
    private Stop mStop;
    private TextView questionTextView;

    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;

    /**
     * Compared as a string with the view tags "1" to "4", so only an exact match such as "2"
     * counts as right; if it is null, every touch is judged wrong.
     */
    private String answerIndex;
    private String question;

    /**
     * The keys follow the proposition usage suffix and are reused as view tags, so the animate
     * methods can restore a picture from its view's tag after the flash.
     */
    private HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    private MediaPlayer mp;

    private String audioFilePath;

    // Datas
    private IDataPersistence dataPersistence;

    /**
     * Set by the first judged touch and cleared only when the 1300 ms delay ends, so touches
     * during the flash are ignored.
     */
    private boolean checkingAnswer = false;

    /**
     * Defaults used when the theme defines no quiz colors.
     */
    private int colorRightAnswer = Color.GREEN;
    private int colorWrongAnswer = Color.RED;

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

        setContentView(R.layout.stop_quizz_images);

        questionTextView = (TextView) findViewById(R.id.stop_quizz_images_question);
        imageView1 = (ImageView) findViewById(R.id.stop_quizz_images_image1);
        imageView2 = (ImageView) findViewById(R.id.stop_quizz_images_image2);
        imageView3 = (ImageView) findViewById(R.id.stop_quizz_images_image3);
        imageView4 = (ImageView) findViewById(R.id.stop_quizz_images_image4);

        // Get data send with the intent
        Intent intent = getIntent();
        final String tourId = intent.getExtras().getString("tour");
        final String stopId = intent.getExtras().getString("stop");

        // Lets a long question scroll inside its TextView instead of being cut off.
        questionTextView.setMovementMethod(new ScrollingMovementMethod());

        // Get the colors of answer according to the theme
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer") != null) {
            colorRightAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer");
        }
        if (ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer") != null) {
            colorWrongAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer");
        }

        // Get data from data source
        dataPersistence = new DataFilesPersistence(this);

        dataPersistence.getTourById(tourId, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                mTour = tour;


                // Every stop whose id equals stopId runs this whole block, including initQuizz; if
                // none matches, no image gets a listener.
                for (Stop stop : tour.getStopList()) {
                    if(stop.getId().equals(stopId)){
                        mStop = stop;
                        actionBar.setTitle(mStop.getTitle());

                        // read keycode
                        String keycode = null;
                        boolean displayKeycode =  false;

                        // Get properties of the stop: the question and the answer
                        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
                            // Names are matched ignoring case, and when a name repeats, the last
                            // value wins.
                            for (Property property : mStop.getPropertySet().getList()) {
                                if (property.getName().equalsIgnoreCase("quizz_question_text")) {
                                    question = property.getProperty();
                                }
                                if (property.getName().equalsIgnoreCase("quizz_answer_index")) {
                                    answerIndex = property.getProperty();
                                }
                                if (property.getName().equalsIgnoreCase("keycode")
                                        || property.getName().equalsIgnoreCase("poi_keycode")) {
                                    keycode = property.getProperty();
                                }
                                if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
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
                        if (keycode != null && displayKeycode) {
                            actionBar.setTitle(keycode + " - " + stop.getTitle());
                        }


                        if (mStop.getAssetRefList() != null) {
                            for (AssetRef assetRef : mStop.getAssetRefList()) {
                                // Each reference is checked against every asset with exact-case
                                // usage strings; only the first source of an asset is used.
                                for (Asset asset : mTour.getAssetList()) {
                                    if (assetRef.getUsage().equals("quizz_question_audio") && asset.getId().equals(assetRef.getId())) {

                                        if (asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null) {
                                            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                                                @Override
                                                public void onSuccessLoadSource(SourceDB source) {
                                                    // Set the question audio file path
                                                    audioFilePath = source != null ? source.getFilePath() : null;
                                                }
                                            });
                                        }
                                    }

                                    // Each proposition usage maps to a fixed key, so an asset for
                                    // "quizz_proposition_image_3" always ends up in imageView3,
                                    // whatever order the references come in.
                                    if (assetRef.getUsage().equals("quizz_proposition_image_1") && asset.getId().equals(assetRef.getId())) {
                                        setBitmapFromAsset(asset ,"1");
                                    }
                                    if (assetRef.getUsage().equals("quizz_proposition_image_2") && asset.getId().equals(assetRef.getId())) {
                                       setBitmapFromAsset(asset ,"2");
                                    }
                                    if (assetRef.getUsage().equals("quizz_proposition_image_3") && asset.getId().equals(assetRef.getId())) {
                                        setBitmapFromAsset(asset ,"3");
                                    }
                                    if (assetRef.getUsage().equals("quizz_proposition_image_4") && asset.getId().equals(assetRef.getId())) {
                                        setBitmapFromAsset(asset ,"4");
                                    }
                                }
                            }
                        }

                        // initQuizz reads bitmaps and audioFilePath, so only the images and audio
                        // stored by the callbacks before this call are shown or played.
                        initQuizz();
                    }
                }

            }
        });
    }


    /**
     * Prepare variables for the template
     */
    private void initQuizz() {

        // A missing question leaves the text empty.
        questionTextView.setText(question);

        // One listener serves all four views. It returns false, so the event is not consumed, and
        // it is called for each MotionEvent of a touch; checkingAnswer makes sure only the first
        // event is judged.
        View.OnTouchListener listner = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!checkingAnswer) {
                    checkingAnswer = true;
                    if (v.getTag().equals(answerIndex)) {
                        animateGreen((ImageView) v);
                    } else {
                        animateRed((ImageView) v);
                    }
                }
                return false;
            }
        };

        // A view with no bitmap gets no tag and no listener, so it cannot be chosen and keeps the
        // layout's content.
        if (bitmaps.get("1") != null) {
            imageView1.setImageBitmap(bitmaps.get("1"));
            imageView1.setTag("1");
            imageView1.setOnTouchListener(listner);
        }
        if (bitmaps.get("2") != null) {
            imageView2.setImageBitmap(bitmaps.get("2"));
            imageView2.setTag("2");
            imageView2.setOnTouchListener(listner);
        }
        if (bitmaps.get("3") != null) {
            imageView3.setImageBitmap(bitmaps.get("3"));
            imageView3.setTag("3");
            imageView3.setOnTouchListener(listner);
        }
        if (bitmaps.get("4") != null) {
            imageView4.setImageBitmap(bitmaps.get("4"));
            imageView4.setTag("4");
            imageView4.setOnTouchListener(listner);
        }

        // prepare() loads the question audio synchronously; failures are caught and printed, so
        // the quiz still works without sound.
        if (audioFilePath != null) {
            try {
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
     * Method called when the user choose the right answer, animate the picture with the right color.
     */
    private void animateGreen (final ImageView view) {
        // Clearing the bitmap lets the whole view show the color; the Runnable later restores the
        // picture by looking up the view's tag in bitmaps.
        view.setBackgroundColor(colorRightAnswer);
        view.setImageBitmap(null);
        // The Handler is created on the UI thread, so the Runnable runs there after 1300 ms, and
        // only then is the answer screen opened.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setImageBitmap(bitmaps.get(view.getTag()));
                checkingAnswer = false;
                // Start the quizz answer activity
                startAnswerActivity();
            }
        }, 1300);
    }


    /**
     * Method called when the user choose a wrong answer, animate the picture with the wrong color.
     */
    private void animateRed (final ImageView view) {
        // Unlike animateGreen, this only resets the view and the flag, so the user can try again.
        view.setBackgroundColor(colorWrongAnswer);
        view.setImageBitmap(null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setImageBitmap(bitmaps.get(view.getTag()));
                checkingAnswer = false;
            }
        }, 1300);
    }


    /**
     * Method to start the quizz answer activity.
     */
    private void startAnswerActivity() {
        // The extras use the keys StopQuizzAnswerActivity reads in onCreate; mTour and mStop are
        // always set here, because listeners are attached only after they are assigned.
        Intent intent = new Intent(this, StopQuizzAnswerActivity.class);
        intent.putExtra("tour", mTour.getId());
        intent.putExtra("stop", mStop.getId());
        startActivity(intent);
        // Terminate the quizz activity
        finish();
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
     * The first source of the asset is resolved to a file, then decoded and stored under
     * indexBitmap. An asset without sources, a null source or a failed decode leaves the key
     * absent, so that view stays inactive.
     */
    private void setBitmapFromAsset(Asset asset, final String indexBitmap){
        if (asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null) {
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB source) {
                // Get the proposition picture
                Log.e("DEBUG" , "asset.getFilePath() " + (source != null ? source.getFilePath() : null));
                if(source != null) {
                    // Decode the picture from the asset path
                    Bitmap bmp = Image.createBitmapFromAssetPaht(StopQuizzImagesActivity.this, source.getFilePath());
                    if (bmp != null)
                        bitmaps.put(indexBitmap, bmp);
                    else
                        Log.e("DEBUG" , "bmp is null");
                }
            }
        });

        }
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Necessary to free the MediaPlayer!
        super.onDestroy();
        // mp is null when no question audio path was set; a player whose prepare failed still
        // exists and is released here too.
        if(mp != null){
            mp.release();
        }
    }

}
