/*
 * Shows a stop's images as a swipeable full-screen gallery with pinch-zoom. onCreate reads the
 * tour id, stop id and image usage from the intent extras, then loads the tour asynchronously
 * through the file persistence layer. When the tour arrives, it finds the stop and calls
 * setImages. setImages matches the stop's asset references against the tour's assets, loads any
 * background image, fills mImages and hands an ImageAdapter to the ViewFlow. Each adapter view
 * resolves its image URI to a file and decodes it. mImages is shared by both sides, so it has to
 * be filled before the adapter is set.
 */
package com.aldenor.orpheodroidui.stop.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Content;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.Image;
import com.aldenor.orpheodroidutils.photoview.PhotoViewAttacher;
import com.aldenor.orpheodroidutils.viewflow.CircleFlowIndicator;
import com.aldenor.orpheodroidutils.viewflow.ViewFlow;

import java.util.ArrayList;
import java.util.List;

public class StopImageFullScreenActivity extends StopActivity {

	/**
	 * Holds what one gallery page shows. Only uri, title and legende are assigned in this class,
	 * by setImages, and each stays null when the asset has no source or content with the matching
	 * part.
	 */
	public static class FullScreenImage {
		public String uri;
		public String title;
		public String legende;
		public String copyright;
	}

	private Tour mTour;

	private Stop mStop;

	private String mImageType;
	/**
	 * Filled once by setImages and read by position in ImageAdapter, so the adapter's count and
	 * pages follow its order.
	 */
	private List<FullScreenImage> mImages = new ArrayList<StopImageFullScreenActivity.FullScreenImage>();

	private ImageView mBackground;

	private ViewFlow mViewFlow;
	private CircleFlowIndicator mIndic;

	private TextView mTextView;

	private OrpheoActionBar actionBar;
	private IDataPersistence dataPersistence;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Both neo resource flags must be true, and the window must have just lost focus, before
		// ACTION_CLOSE_SYSTEM_DIALOGS is broadcast to dismiss whatever system dialog took focus.
		if (getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button) && !hasFocus) {
			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(closeDialog);
		}
	}

	/**
	 * Inner (non-static) so it can read mImages, dataPersistence and the activity's system
	 * services directly.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the FullScreenImage.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout layoutItem;
			ImageView img;

			// Recycles views: the ImageView is cached under a keyed tag, so findViewById runs only
			// when a new item is inflated.
			if (convertView == null) {
				layoutItem = (LinearLayout) mInflater.inflate(R.layout.stop_image_full_screen_item, parent, false);
				img = (ImageView) layoutItem.findViewById(R.id.stop_image_full_screen_item_imageview);
				layoutItem.setTag(R.id.stop_image_full_screen_item_imageview, img);
			} else {
				layoutItem = (LinearLayout) convertView;
				img = (ImageView) layoutItem.getTag(R.id.stop_image_full_screen_item_imageview);
			}

			FullScreenImage image = mImages.get(position);

			Log.e("DEBUG", "image.uri " + image.uri);

			final ImageView imageView = img;

			// The bitmap is set later, in the persistence callback. A null source passes a null
			// path to the decoder, and the page stays blank when decoding returns null.
			dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					Bitmap bmp = Image.createBitmapFromAssetPaht(StopImageFullScreenActivity.this, source != null ? source.getFilePath() : null);
					if (bmp != null) {
						Log.e("DEBUG", "set image bitmap");
						imageView.setImageBitmap(bmp);
					} else {
						Log.e("DEBUG", "bmp is null");
					}
				}
			});

			// A new attacher is built on every getView call, including for recycled views, to give
			// the image zoom and pan.
			final PhotoViewAttacher attacher = new PhotoViewAttacher(img);
			attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					Log.e("", "onPhotoTap");
				}
			});

			// Every touch goes to the attacher, and returning true makes the view consume it.
			attacher.getImageView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					attacher.onTouch(v, event);
					return true;
				}
			});
			// Uses the unkeyed tag slot, separate from the keyed slot used for the ImageView.
			layoutItem.setTag(attacher);

			return layoutItem;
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
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("MENU", "onCreate StopQuizzImageFullScreenActivity");
		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());

		actionBar.hideHome();

		// Create the physic layout
		setContentView(R.layout.stop_image_full_screen);

		mViewFlow = (ViewFlow) findViewById(R.id.stop_image_full_screen_viewflow);
		mIndic = (CircleFlowIndicator) findViewById(R.id.stop_image_full_screen_indicator);
		mBackground = (ImageView) findViewById(R.id.stop_image_full_screen_background_imageview);

		// Get the intent extras
		Intent intent = getIntent();
		// The extras bundle is used without a null check, so the activity must be started with
		// "tour", "stop" and "images_type" extras.
		Bundle b = intent.getExtras();

		// Get the tour id
		final String tourId = b.getString("tour");

		// Get the stop id
		final String stopId = b.getString("stop");

		// Get the usage of images
		mImageType = b.getString("images_type");

		// Init the data persistence
		dataPersistence = new DataFilesPersistence(this);

		dataPersistence.getTourById(tourId, new PersistenceHandler() {
			@Override
			public void onSuccessLoadTour(Tour tour) {

				mTour = tour;

				// Find the stop linked to the stopId
				for (Stop stop : mTour.getStopList()) {
					// setImages runs only here, after mTour and mStop are both set, because it
					// reads both.
					if (stop.getId().equals(stopId)) {

						// Set the stop
						mStop = stop;

						// Set the actionbar title
						actionBar.setTitle(mStop.getTitle());

						setImages();
					}
				}
			}
		});
	}

	/**
	 * Runs on the tour-load callback. It gathers the images for the requested usage, starts the
	 * background load, builds mImages and attaches the adapter and indicator.
	 */
	private void setImages() {

		List<Asset> assetImages = new ArrayList<Asset>();

		// Collect the images and set the background
		for (AssetRef assetRef : mStop.getAssetRefList()) {
			for (Asset asset : mTour.getAssetList()) {
				// With mImageType "gallery", a ref {id "a1", usage "gallery"} adds tour asset
				// "a1". A ref with usage "background_image" is skipped here and handled by the
				// next check instead.
				if (assetRef.getUsage().equals(mImageType) && asset.getId().equals(assetRef.getId())) {
					// Add the asset
					assetImages.add(asset);

				}
				// For a background reference, only the asset's first source is resolved, and the
				// bitmap is applied asynchronously once the file path is known.
				if (assetRef.getId().equals(asset.getId()) && assetRef.getUsage().equals("background_image")) {
					if (asset.getSourceList() != null && !asset.getSourceList().isEmpty() && asset.getSourceList().get(0) != null) {

						dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
							@Override
							public void onSuccessLoadSource(SourceDB source) {
								Log.e("DEBUG", "asset.getFilePath() " + (source != null ? source.getFilePath() : null));
								if (source != null) {
									Bitmap bmp = Image.createBitmapFromAssetPaht(StopImageFullScreenActivity.this, source.getFilePath());
									if (bmp != null) {
										mBackground.setImageBitmap(bmp);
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

		// Set the datas for the viewflow
		for (Asset asset : assetImages) {

			FullScreenImage image = new FullScreenImage();

			if (asset.getSourceList() != null) {
				for (Source source : asset.getSourceList()) {
					// When several sources have part "image", the last one wins.
					if (source.getPart().equals("image")) {
						image.uri = source.getUri();
					}
				}

			}
			
			
			if (asset.getContentList() != null) {
				for (Content contents : asset.getContentList()) {
					// Only the "title_field" and "legende" content parts are read, and a later
					// duplicate part overwrites an earlier one.
					if (contents.getPart().equals("title_field")) {
						image.title = contents.getData();
					}
					if (contents.getPart().equals("legende")) {
						image.legende = contents.getData();
					}
				}
			}
			mImages.add(image);
		}
		
		// Set the adapter to the viewflow
		mViewFlow.setAdapter(new ImageAdapter(), 0);

		Log.e("DEBUG", "mImages.size() " + mImages.size());

		// Manage the indicator display
		if (mImages.size() <= 1) {
			mIndic.setVisibility(View.INVISIBLE);
		} else {
			mIndic.setVisibility(View.VISIBLE);
			mViewFlow.setFlowIndicator(mIndic);
		}
	}
	
}
