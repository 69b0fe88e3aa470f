/*
 * Shows a tour stop as two stacked images that the user flips between by swiping. onCreate reads
 * the tour and stop ids from the launching intent, sets a theme background, then asks the
 * persistence layer for the tour; its handler finds the stop, collects the assets the stop
 * references with usage "image" (loading any "background_image" one on the way), turns each image
 * asset into an Image record and calls initFlipImages after every one. initFlipImages loads
 * bitmaps into the two image views when exactly two records exist, and installs swipe listeners
 * that run a FlipAnimator on the animation layout.
 */
package com.aldenor.orpheodroidui.stop.flip;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.List;

public class StopFlipImagesActivity extends ActionBarActivity {

	/**
	 * Filled by the tour handler in onCreate; both stay null until it finds a stop whose id equals
	 * the "stop" extra.
	 */
	private Stop mStop;
	private Tour mTour;

	/**
	 * Each swipe listener passes both views to FlipAnimator; which one comes first depends on the
	 * view that was swiped.
	 */
	private ImageView mFlipImage1;
	private ImageView mFlipImage2;
	

	private RelativeLayout mLayout;
	private RelativeLayout layoutAnimation;
	private ImageView mBackground;
	private TextView mTextView;

	private IDataPersistence dataPersistence;
	
	private OrpheoActionBar actionBar;

	/**
	 * Grows by one record per image asset of the stop, in asset-reference order; initFlipImages
	 * reads only the first two.
	 */
	private List<Image> mImages = new ArrayList<Image>();

	/**
	 * block button power push
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Acts only when both the neo and neo_disable_power_button resource flags are true; losing
		// focus then broadcasts a request that dismisses system dialogs opened over the activity,
		// such as the power menu.
		if (getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button)) {
			if(!hasFocus) {
				// Close every kind of system dialog
				Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				sendBroadcast(closeDialog);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		// The translated app name stays until the tour handler replaces it with the stop title.
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
		actionBar.hideHome();
		
		setContentView( R.layout.stop_flip_images );
		
		Intent intent = getIntent();
		// getExtras() is dereferenced directly, so the intent must carry an extras bundle; a
		// missing "stop" value just means no stop matches below.
		final String tourId = intent.getExtras().getString("tour");
		final String stopId = intent.getExtras().getString("stop");

		mLayout = (RelativeLayout) findViewById(R.id.stop_flip_images_root_layout);
		mBackground = (ImageView) findViewById(R.id.stop_flip_images_background_imageview);
		mTextView = (TextView) findViewById(R.id.stop_flip_images_textview);
		
		layoutAnimation = (RelativeLayout) findViewById(R.id.stop_flip_images_animation_layout);
		mFlipImage1 = (ImageView) findViewById(R.id.stop_flip_images_image_1);
		mFlipImage2 = (ImageView) findViewById(R.id.stop_flip_images_image_2);

		this.dataPersistence = new DataFilesPersistence(this);

		// Theme background image; a stop's own background_image asset writes to the same
		// mBackground, so whichever load callback runs last is what shows.
		if (ThemeManager.getInstance().getAssetUri("theme_player_flip_images_bg_image") != null) {
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_flip_images_bg_image"), new PersistenceHandler() {						
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if(source!=null) {
						Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopFlipImagesActivity.this, source.getFilePath());
						if(bmp!=null) {																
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
				// Every stop with a matching id is processed, so duplicate ids would append their
				// images to the same list.
				for (Stop stop : tour.getStopList()) {
					if(stop.getId().equals(stopId))	{
						mStop = stop;

						actionBar.setTitle(mStop.getTitle());

						List<Asset> assetImages = new ArrayList<Asset>();

						if(mStop.getAssetRefList()!=null) {
							for (AssetRef ref : mStop.getAssetRefList()) {

								// Every reference is compared with every asset, so one pass both
								// collects image assets and starts background loads; a reference
								// whose id matches two assets adds both.
								for (Asset asset : mTour.getAssetList()) {
									if(ref.getUsage().equals("image")) {
										if(asset.getId().equals(ref.getId())){
											Log.e("DEBUG", "assetImages ass "+ref.getId());
											assetImages.add(asset);
										}
									}

									// Only the first source of a background asset is used; its
									// stored file path is decoded to a bitmap and set on
									// mBackground.
									if(ref.getId().equals(asset.getId())) {
										if(ref.getUsage().equals("background_image")) {
											if(asset.getSourceList()!=null) {
												if(asset.getSourceList().get(0)!=null) {

													dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {						
														@Override
														public void onSuccessLoadSource(SourceDB source) {
															if(source!=null) {
																Log.e("DEBUG", "asset.getFilePath() "+source.getFilePath());

																Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopFlipImagesActivity.this, source.getFilePath());
																if(bmp!=null) {																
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
							}
						}

						// One Image per collected asset; if several sources have part "image" the
						// last one's URI is kept, and with none the uri stays null.
						for (Asset asset : assetImages) {
							Image image = new Image();

							if(asset.getSourceList()!=null) {
								for (Source source : asset.getSourceList()) {
									if( source.getPart().equals("image") ){
										image.uri = source.getUri();
									}
								}
							}

							if(asset.getContentList()!=null) {
								for (Content content : asset.getContentList()) {

								}
							}

							if(asset.getPropertySet()!=null){
								if(asset.getPropertySet().getList()!=null) {
									for (Property p : asset.getPropertySet().getList()) {
										// Matching is by substring, so a property named e.g.
										// "image_title_en" also sets the title, and a later match
										// overwrites an earlier one.
										if(p.getName().contains("image_title"))
											image.title = p.getProperty();

										if(p.getName().contains("image_legend"))
											image.legend = p.getProperty();
										if(p.getName().contains("image_copyright"))
											image.copyright = p.getProperty();

									}
								}
							}

							Log.e("DEBUG", "add image "+image.uri);
							mImages.add(image);
							// Called after each addition, so with two images it runs twice: the
							// first call (one record) only installs listeners, the second also
							// loads both bitmaps.
							initFlipImages();
						}
					}
				}
			}
		});
	}
	
	private void initFlipImages(){
		
		// With fewer than two records nothing is loaded; a later call at three or more skips
		// loading and the bitmaps set when the count was two remain.
		if(mImages.size()==2) {
			
			try {
				// Record 0 goes to mFlipImage1 and record 1 to mFlipImage2, so the stop's
				// asset-reference order decides which image is which.
				dataPersistence.getSourceByUri(mImages.get(0).uri, new PersistenceHandler() {						
					@Override
					public void onSuccessLoadSource(SourceDB source) {
						Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopFlipImagesActivity.this, source.getFilePath());
						if(bmp!=null) {
							Log.e("DEBUG", "set image bitmap");
							mFlipImage1.setImageBitmap(bmp);
						}else{
							Log.e("DEBUG", "bmp is null");
						}
					}
				});
				
				dataPersistence.getSourceByUri(mImages.get(1).uri, new PersistenceHandler() {						
					@Override
					public void onSuccessLoadSource(SourceDB source) {
						Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(StopFlipImagesActivity.this, source.getFilePath());
						if(bmp!=null) {
							Log.e("DEBUG", "set image bitmap");
							mFlipImage2.setImageBitmap(bmp);
						}else{
							Log.e("DEBUG", "bmp is null");
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A new listener replaces the previous one on each call, so only the most recently
		// installed pair is active.
		mFlipImage1.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				// The pivot is half the other image's current size, e.g. 401 by 300 pixels gives
				// 200 and 150 by integer division; before layout both are 0.
				FlipAnimator animator = new FlipAnimator(mFlipImage1, mFlipImage2, mFlipImage2.getWidth() / 2, mFlipImage2.getHeight() / 2);
				// A right swipe reverses the animation that a left swipe plays forward; both are
				// started on layoutAnimation rather than on an image.
				animator.reverse();
				layoutAnimation.startAnimation(animator);
				
			}
			@Override
			public void onSwipeLeft() {
				FlipAnimator animator = new FlipAnimator(mFlipImage1, mFlipImage2, mFlipImage2.getWidth() / 2, mFlipImage2.getHeight() / 2);
				layoutAnimation.startAnimation(animator);
			}
		});
		
		mFlipImage2.setOnTouchListener(new OnSwipeTouchListener(this) {
			@Override
			public void onSwipeRight() {
				// Mirror of the first listener with roles swapped: the swiped mFlipImage2 is
				// passed first and mFlipImage1 supplies the pivot.
				FlipAnimator animator = new FlipAnimator(mFlipImage2, mFlipImage1, mFlipImage1.getWidth() / 2, mFlipImage1.getHeight() / 2);
				animator.reverse();				
				layoutAnimation.startAnimation(animator);
				
			}
			@Override
			public void onSwipeLeft() {
				FlipAnimator animator = new FlipAnimator(mFlipImage2, mFlipImage1, mFlipImage1.getWidth() / 2, mFlipImage1.getHeight() / 2);
				layoutAnimation.startAnimation(animator);
			}
		});
	}
	
	private class Image {
		public String uri;
		public String title;
		public String legend;
		public String copyright;
	}

}
