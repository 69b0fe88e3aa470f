/*
 * Shows a multiple-choice quiz for one tour stop. It reads the tour and stop ids from the
 * launching intent and loads the tour through file persistence. From the stop's properties it
 * takes the question, up to four proposal texts, the right answer index and an optional keycode,
 * and it resolves question audio and image assets to local files. initQuizz then fills the views,
 * tags each proposal with its number and gives them one shared touch listener. A touch on the
 * matching proposal flashes the right-answer color and then opens StopQuizzAnswerActivity; any
 * other touch flashes the wrong color and lets the user try again.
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
import android.view.View.OnTouchListener;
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

public class StopQuizzTextsActivity extends StopActivity {

	private OrpheoActionBar actionBar;

	/**
	 * Set by the first touch and cleared only by the delayed runnable in animateGreen or
	 * animateRed, so taps during the 1300 ms flash are ignored.
	 */
	private boolean checkingAnswer = false;

	/**
	 * Keys "1" to "4" hold the proposal texts; the same strings become view tags and are compared
	 * with answerIndex, so the answer index property must match one of them exactly.
	 */
	private HashMap<String, String> texts = new HashMap<String, String>();
	private Stop mStop;
	private Tour mTour;

	private TextView questionTextView;

	private ImageView questionImageView;
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private TextView textView4;

	private String question;
	private String answerIndex;
	private String audioFilePath;
	private MediaPlayer mp;

	/**
	 * Defaults, kept when the theme gives no quiz colors.
	 */
	private int colorRightAnswer = Color.GREEN;
	private int colorWrongAnswer = Color.RED;

	private IDataPersistence dataPersistence;

	private Bitmap bitmapQuestion = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());

		actionBar
				.setTitle(TranslationManager
						.getInstance(getApplicationContext())
						.getTranslationForDefaultLocale("app_name_title_bar"));
		actionBar.hideHome();

		setContentView(R.layout.stop_quizz_texts);

		questionTextView = (TextView) findViewById(R.id.stop_quizz_texts_question);
		questionImageView = (ImageView) findViewById(R.id.stop_quizz_texts_question_image);
		textView1 = (TextView) findViewById(R.id.stop_quizz_texts_text1);
		textView2 = (TextView) findViewById(R.id.stop_quizz_texts_text2);
		textView3 = (TextView) findViewById(R.id.stop_quizz_texts_text3);
		textView4 = (TextView) findViewById(R.id.stop_quizz_texts_text4);

		// Get the tour and stop ids from intent
		Intent intent = getIntent();
		// getExtras() must be non-null here, so an intent without extras throws before anything
		// loads.
		final String tourId = intent.getExtras().getString("tour");
		final String stopId = intent.getExtras().getString("stop");

		questionTextView.setMovementMethod(new ScrollingMovementMethod());
		
		// Each theme color replaces its default only when the theme returns a non-null value for
		// that key.
		if (ThemeManager.getInstance().getProperty(
				"theme_quizz_color_right_answer")
				 != null) {
			colorRightAnswer = ThemeManager.getInstance().getProperty(
					"theme_quizz_color_right_answer");
		  }
		if (ThemeManager.getInstance().getProperty(
				"theme_quizz_color_wrong_answer")
				 != null) {
			colorWrongAnswer = ThemeManager.getInstance().getProperty(
					"theme_quizz_color_wrong_answer");
		  }

		dataPersistence = new DataFilesPersistence(this);
		dataPersistence.getTourById(tourId, new PersistenceHandler() {

			// Scans the tour for the stop whose id equals stopId; if none matches, mStop stays
			// null and initQuizz is not called, so the layout is left unfilled.
			public void onSuccessLoadTour(Tour tour) {
				mTour = tour;

				// find the stop on Tour
				for (Stop stop : tour.getStopList()) {
					if (stop.getId().equals(stopId)) {
						mStop = stop;

						// Update action bar title
						actionBar.setTitle(mStop.getTitle());

						
						//déclaration et affectation nécessaire ssi condition vraie dans l'IF
						//sinon ça ne compile pas
						String keycode = null;
						// Only a "poi_display_keycode" property turns this on;
						// Boolean.parseBoolean gives false for anything but "true", ignoring case.
						boolean displayKeycode = false;
						
						
						if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {

							// Names compare case-insensitively and a repeated name overwrites the
							// earlier value; the keycode may come from either "keycode" or
							// "poi_keycode".
							for (Property property : mStop.getPropertySet()
									.getList()) {

								// Question text when question is a text string
								if (property.getName().equalsIgnoreCase(
										"quizz_question_text")) {
									question = property.getProperty();
								}

								// Index of the right proposal
								if (property.getName().equalsIgnoreCase(
										"quizz_answer_index")) {
									answerIndex = property.getProperty();
								}

								//keycode
								if (property.getName().equalsIgnoreCase(
										"keycode") || property.getName().equalsIgnoreCase(
												"poi_keycode")) {
									keycode = property.getProperty();
								}
								if (property.getName().equalsIgnoreCase(
										"poi_display_keycode")) {
									displayKeycode = Boolean.parseBoolean(property.getProperty());
								}

								// Text proposals
								if (property.getName().equalsIgnoreCase(
										"quizz_proposition_text_1")) {
									texts.put("1", property.getProperty());
								}
								if (property.getName().equalsIgnoreCase(
										"quizz_proposition_text_2")) {
									texts.put("2", property.getProperty());
								}
								if (property.getName().equalsIgnoreCase(
										"quizz_proposition_text_3")) {
									texts.put("3", property.getProperty());
								}
								if (property.getName().equalsIgnoreCase(
										"quizz_proposition_text_4")) {
									texts.put("4", property.getProperty());
								}

							}
							
							// keycode
							if (keycode != null) {
								// The three title rules run in order and later ones overwrite
								// earlier ones: with keycode "12" and title "Fountain", the
								// keycode-only flag gives "12", then the display-before-title flag
								// or displayKeycode turns it into "12 - Fountain".
								if (getResources()
										.getBoolean(
												R.bool.title_use_keycode_instead_of_title)) {
									actionBar.setTitle(keycode);
								}
								if (getResources()
										.getBoolean(
												R.bool.title_display_keycode_before_title)) {
									actionBar.setTitle(keycode + " - " + stop.getTitle());
								}
								if (keycode != null && displayKeycode) {
									actionBar.setTitle(keycode + " - " + stop.getTitle());
								}
							}
						}

						//init quizz with informations
						if (mStop.getAssetRefList() != null) {
							// For each asset reference the whole tour asset list is searched by
							// id; the reference's usage selects audio or image, and only the first
							// source of a matching asset is used.
							for (AssetRef assetRef : mStop.getAssetRefList()) {

								for (Asset asset : mTour.getAssetList()) {

									// quizz_question_audio
									if (assetRef.getUsage().equals(
											"quizz_question_audio")
											&& asset.getId().equals(
													assetRef.getId())
											&& asset.getSourceList() != null
											&& !asset.getSourceList().isEmpty()
											&& asset.getSourceList().get(0) != null) {
										dataPersistence
												.getSourceByUri(
														asset.getSourceList()
																.get(0).getUri(),
														new PersistenceHandler() {

															@Override
															public void onSuccessLoadSource(
																	SourceDB source) {
																// A missing source leaves the path null, which makes
																// initQuizz skip playback.
																audioFilePath = source != null ? source
																		.getFilePath() : null;

															}

														});
									}

									// quizz_question_image
									if (assetRef.getUsage().equals(
											"quizz_question_image")
											&& asset.getId().equals(
													assetRef.getId())
											&& asset.getSourceList() != null
											&& !asset.getSourceList().isEmpty()
											&& asset.getSourceList().get(0) != null) {

																dataPersistence.getSourceByUri(asset.getSourceList().get(0)
																		.getUri(), new PersistenceHandler() {

																	@Override
																	public void onSuccessLoadSource(SourceDB source) {
																		if (source != null) {
																			Log.e("DEBUG","asset.getFilePath() " + source.getFilePath());
																			// Decodes the file into a bitmap; a null result
																			// leaves bitmapQuestion unset, and initQuizz then
																			// hides the image view.
																			Bitmap bmp = Image.createBitmapFromAssetPaht(StopQuizzTextsActivity.this, source.getFilePath());
																			if (bmp != null) {
																				bitmapQuestion = bmp;
																			} else {
																				Log.e("DEBUG", "bmp is null");
																			}

																		}
																	}

																});

											}
								}
							}
						}

						// init quizz ui
						initQuizz();

					}

				}
			}
		});

	}

	/**
	 * Fills the views from the fields set while loading. A proposal with no text keeps its layout
	 * defaults and gets no tag or listener, so it cannot be chosen.
	 */
	private void initQuizz() {

		// Question
		if (bitmapQuestion != null) {

			questionImageView.setImageBitmap(bitmapQuestion);
		} else {

			questionImageView.setVisibility(View.GONE);
		}
		questionTextView.setText(question);

		OnTouchListener listner = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!checkingAnswer) {
					checkingAnswer = true;
					// The listener fires for any motion event, including the first down, so one
					// gesture is judged by its first event while the flag blocks the rest.
					if (v.getTag().equals(answerIndex)) {
						animateGreen((TextView) v);

					} else {
						animateRed((TextView) v);

					}
				}
				// Returning false leaves the event unconsumed, so the view still handles it
				// normally.
				return false;
			}
		};

		// Choice 1
		if (texts.get("1") != null) {
			textView1.setText(texts.get("1"));
			textView1.setTag("1");
			textView1.setOnTouchListener(listner);
		}

		// Choice 2
		if (texts.get("2") != null) {
			textView2.setText(texts.get("2"));
			textView2.setTag("2");
			textView2.setOnTouchListener(listner);

		}

		// Choice 3
		if (texts.get("3") != null) {
			textView3.setText(texts.get("3"));
			textView3.setTag("3");
			textView3.setOnTouchListener(listner);

		}

		// Choice4
		if (texts.get("4") != null) {
			textView4.setText(texts.get("4"));
			textView4.setTag("4");
			textView4.setOnTouchListener(listner);

		}

		// Play audio
		if (this.audioFilePath != null) {
			try {
				// prepare() blocks until the file is ready. Any failure is printed and the quiz
				// goes on without sound. mp is kept so onDestroy can release it.
				mp = new MediaPlayer();
				mp.setDataSource(audioFilePath);
				mp.prepare();
				mp.start();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	private void animateGreen(final TextView view) {
		// Flashes the right-answer color; 1300 ms later it clears the background, resets the flag
		// and moves on to the answer screen.
		view.setBackgroundColor(colorRightAnswer);
	
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				view.setBackgroundColor(Color.TRANSPARENT);
				checkingAnswer = false;
				startAnswerActivity();
			}
		}, 1300);
	}

	private void animateRed(final TextView view) {
		// Same flash with the wrong-answer color but no navigation, so after 1300 ms another
		// proposal can be tried.
		view.setBackgroundColor(colorWrongAnswer);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				view.setBackgroundColor(Color.TRANSPARENT);
				checkingAnswer = false;
			}
		}, 1300);
	}

	private void startAnswerActivity() {

		// Passes the tour and stop ids under the same "tour" and "stop" keys this activity reads;
		// finish() then removes the quiz from the back stack.
		Intent intent = new Intent(this, StopQuizzAnswerActivity.class);
		intent.putExtra("tour", mTour.getId());
		intent.putExtra("stop", mStop.getId());

		startActivity(intent);
		finish();

	}

	@Override
	public void pause() {
		// nothing
	}

	@Override
	public void resume() {
		// nothing
	}

	@Override
	public void finishActivity() {
		finish();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mp is only created when an audio path was found, so it can be null here.
		if (mp != null) {
			mp.release();
		}

	}
}
