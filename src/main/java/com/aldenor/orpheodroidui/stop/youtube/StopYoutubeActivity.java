/*
 * Shows one tour stop as an embedded YouTube video over a background image. onCreate sets up the
 * action bar and views, then asks the file persistence layer for the theme background and for the
 * tour. Both loads answer through PersistenceHandler callbacks, and these fill mTour, mStop and
 * youtubeURL and may replace the background. Once the matching stop is found, the title is chosen
 * from the stop title or its keycode properties and the player fragment is initialized. Only after
 * initialization succeeds is a video id taken from youtubeURL and loaded.
 */
package com.aldenor.orpheodroidui.stop.youtube;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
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

public class StopYoutubeActivity extends StopActivity {

	private ImageView mBackground;

	private RelativeLayout mLayout;

	private IDataPersistence dataPersistence;

	private Tour mTour;

	private Stop mStop;

	private OrpheoActionBar actionBar;

	private String youtubeURL;


	private YouTubePlayerSupportFragment youtubePlayerFragment;

	/**
	 * When the neo and neo_disable_power_button resources are both true, losing window focus
	 * broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which closes a system dialog such as the power menu
	 * that took the focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Disable the power button if it's specified in the params
		if (getResources().getBoolean(R.bool.neo)) {
			if (getResources().getBoolean(R.bool.neo_disable_power_button)) {
				if (!hasFocus) {
					Intent closeDialog = new Intent(
							Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					sendBroadcast(closeDialog);
				}
			}
		}
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void finishActivity() {
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.setTitle(TranslationManager.getInstance(
				getApplicationContext()).getTranslationForDefaultLocale(
				"app_name_title_bar"));
		actionBar.hideHome();

		setContentView(R.layout.stop_youtube);

		Intent intent = getIntent();

		// The starting intent must carry extras, or getExtras() returns null and this throws; the
		// two ids are matched against the loaded tour later.
		final String tourId = intent.getExtras().getString("tour");
		final String stopId = intent.getExtras().getString("stop");

		mLayout = (RelativeLayout) findViewById(R.id.stop_youtube_layout);

		mBackground = (ImageView) findViewById(R.id.stop_youtube_background_imageview);

		// The player fragment is declared in the stop_youtube layout, so this lookup and the view
		// lookups above only work after setContentView.
		youtubePlayerFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager()
				.findFragmentById(R.id.youtube_fragment);

		dataPersistence = new DataFilesPersistence(StopYoutubeActivity.this);

		// The theme background is requested first, and the stop's own background_image below may
		// also set mBackground; whichever callback runs last decides the image shown.
		if (ThemeManager.getInstance().getAssetUri("theme_html_bg_image") != null) {
			dataPersistence.getSourceByUri(ThemeManager.getInstance()
					.getAssetUri("theme_html_bg_image"),
					new PersistenceHandler() {

						@Override
						public void onSuccessLoadSource(SourceDB source) {
							if (source != null) {
								Bitmap bmp = Image.createBitmapFromAssetPaht(StopYoutubeActivity.this, source.getFilePath());
								if(bmp != null){
									mBackground.setImageBitmap(bmp);
								}else{
									Log.e("DEBUG", "bmp is null");
								}
							}
						}

					});
		}

		dataPersistence.getTourById(tourId, new PersistenceHandler() {

			@Override
			public void onSuccessLoadTour(Tour tour) {

				mTour = tour;

				// Stops are matched by exact id; the title, video URL and player setup below only
				// happen for a matching stop.
				for (Stop stop : tour.getStopList()) {
					if (stop.getId().equals(stopId)) {
						mStop = stop;

						if (mStop.getAssetRefList() != null) {
							if (mTour.getAssetList() != null) {
								for (AssetRef assetRefInStop : mStop
										.getAssetRefList()) {

									for (Asset assetInTour : mTour
											.getAssetList()) {

										// An asset applies only if its id equals the ref's id, the
										// ref's usage is "background_image", and its source list
										// is non-empty with a non-null first entry; only that
										// first source is loaded.
										if (assetRefInStop.getId().equals(
												assetInTour.getId())
												&& assetRefInStop.getUsage()
														.equals("background_image")
												&& assetInTour.getSourceList() != null
												&& !assetInTour.getSourceList().isEmpty()
												&& assetInTour
														.getSourceList().get(0) != null) {



											dataPersistence.getSourceByUri(
													assetInTour.getSourceList()
															.get(0).getUri(),
													new PersistenceHandler() {
														@Override
														public void onSuccessLoadSource(
																SourceDB source) {
											

															if(source != null){
																Bitmap bmp = Image.createBitmapFromAssetPaht(StopYoutubeActivity.this, source.getFilePath());
																if(bmp != null){
																	mBackground.setImageBitmap(bmp);
																}else{
																	Log.e("DEBUG", "bmp is null");
																}
															}
														}

													});

										}
									}
								}
							}
						}

						// The stop title is the default and the keycode rules below may replace
						// it; if both keycode flags are true, the "keycode - title" form wins
						// because it is set last.
						actionBar.setTitle(mStop.getTitle());

						// check if we need a title in the actionbar
						String keycode = null;
						if (stop.getPropertySet() != null
								&& stop.getPropertySet().getList() != null) {
							for (Property property : stop.getPropertySet()
									.getList()) {



								// youtube_url is matched case-sensitively while the keycode names
								// ignore case; if a property repeats, its last value is kept.
								if (property.getName().equals("youtube_url")) {
									youtubeURL = property
											.getProperty();
								}

								if (property.getName().equalsIgnoreCase(
										"keycode")
										|| property.getName()
												.equalsIgnoreCase("poi_keycode")) {
									keycode = property.getProperty();
								}
							}
						}

						if (keycode != null
								&& getResources()
										.getBoolean(
												R.bool.title_use_keycode_instead_of_title)) {
							actionBar.setTitle(keycode);
						}

						if (keycode != null
								&& getResources()
										.getBoolean(
												R.bool.title_display_keycode_before_title)) {
							actionBar.setTitle(keycode + " - "
									+ stop.getTitle());
						}


						String developerKey = "YOUR_YOUTUBE_API_KEY";

						// This runs inside the tour callback, after the property loop, so
						// youtubeURL is already set or left null when the listener fires.
						youtubePlayerFragment.initialize(developerKey, new YouTubePlayer.OnInitializedListener() {

							@Override
							public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer,
																boolean wasRestored) {
								if (youtubeURL == null)
									return;
								String videoId =  youtubeURL.replace("https://youtu.be/", "")
										.replace("https://www.youtube.com/watch?v=", "");
								youTubePlayer.loadVideo(videoId);
							}

							@Override
							public void onInitializationFailure(YouTubePlayer.Provider provider,
																YouTubeInitializationResult youTubeInitializationResult) {

							}
						});
					}

				}

			}

		});

	}
}
