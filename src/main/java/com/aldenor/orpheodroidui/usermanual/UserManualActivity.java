/*
 * Shows the user manual as a swipeable slideshow of images listed in the application's config,
 * with a translated caption under each slide. onCreate sets up the action bar and views, then
 * registers a switch listener that picks the caption for the current position. It then loads the
 * application through DataFilesPersistence, collects image URIs into mImageUris and applies
 * background colors from config properties. ImageAdapter reads mImageUris each time it is asked,
 * so it uses whatever list the load callback last assigned, and it fetches each slide's bitmap by
 * URI through the same persistence object.
 */
package com.aldenor.orpheodroidui.usermanual;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.photoview.PhotoViewAttacher;
import com.aldenor.orpheodroidutils.viewflow.CircleFlowIndicator;
import com.aldenor.orpheodroidutils.viewflow.ViewFlow;

import java.util.ArrayList;
import java.util.List;

public class UserManualActivity extends ActionBarActivity {

	/**
	 * Shared by the application load in onCreate and by the per-slide source lookups in
	 * ImageAdapter, so it must be assigned before the adapter is set.
	 */
	DataFilesPersistence dataPersistence;
	private OrpheoActionBar actionBar;
	private RelativeLayout rootLayout;
	/**
	 * One URI per slide, in config order; the adapter's count is this list's size.
	 */
	private List<String> mImageUris = new ArrayList<String>();
	private ViewFlow mViewFlow;
	private CircleFlowIndicator mIndic;

	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_manual);

		actionBar = new OrpheoActionBar(this, UserManualActivity.this,
				getSupportActionBar());
		actionBar.hideHome();
		actionBar.setTitle(TranslationManager.getInstance(this)
				.getTranslationForDefaultLocale("user_manual_title"));

		rootLayout = (RelativeLayout) findViewById(R.id.user_manual_root_layout);
		mViewFlow = (ViewFlow) findViewById(R.id.user_manual_viewflow);
		mIndic = (CircleFlowIndicator) findViewById(R.id.user_manual_indicator);
		mTextView = (TextView) findViewById(R.id.user_manual_textview);

		// Each slide's caption comes from the key "user_manual_slide_" plus its position, so
		// position 2 looks up "user_manual_slide_2".
		mViewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {

			@Override
			public void onSwitched(View view, int position) {

				// Any exception is caught and printed, so a failed lookup leaves the caption as it
				// was.
				try {
					String stringTitle = "";

					stringTitle = stringTitle + TranslationManager.getInstance(
							UserManualActivity.this)
							.getTranslationForDefaultLocale(
									"user_manual_slide_" + position);

					// An empty translation hides the caption with GONE, so its space is freed; any
					// other value is shown and rendered as HTML.
					if (!stringTitle.equals("")) {
						if (mTextView.getVisibility() != View.VISIBLE) {
							mTextView.setVisibility(View.VISIBLE);
						}
						mTextView.setText(Html.fromHtml(stringTitle));

					} else {
						mTextView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

		dataPersistence = new DataFilesPersistence(this);
		dataPersistence.getApplicationById(
				dataPersistence.getApplicationId(),
				new PersistenceHandler() {
					@Override
					public void onSuccessLoadApplication(
							Application application) {

						// A fresh list replaces the old one, so a repeated load does not append
						// duplicate URIs.
						mImageUris = new ArrayList<String>();

						if (application != null
								&& application.getApplicationMetadata() != null
								&& application.getApplicationMetadata()
										.getConfigList() != null) {

							for (Config config : application
									.getApplicationMetadata().getConfigList()) {

								if (config.getAssetRefList() != null) {

									for (AssetRef assetRef : config
											.getAssetRefList()) {
										// Only refs with usage "image" are matched by id against
										// every asset; each match adds the URI of its first
										// source, and assets with a null or empty source list add
										// nothing.
										if (assetRef.getUsage().equals("image")) {

											for (Asset asset : application
													.getAssetList()) {

												if (assetRef.getId().equals(
														asset.getId())) {

													if (asset.getSourceList() != null
															&& asset.getSourceList().size() > 0
															&& asset.getSourceList()
																	.get(0) != null) {
														System.out
																.println("image tuto : "
																		+ asset.getSourceList()
																				.get(0)
																				.getUri());
														mImageUris
																.add(asset
																		.getSourceList()
																		.get(0)
																		.getUri());

													}

												}

											}

										}
									}
								}

								// Values are parsed as decimal ints, so opaque white must be
								// written as -1 (0xFFFFFFFF); a non-numeric value makes parseInt
								// throw. If several configs set the same property, the last one
								// wins.
								if (config.getPropertySet() != null
										&& config.getPropertySet().getList() != null) {

									for (Property property : config
											.getPropertySet().getList()) {

										if (property.getName()
												.equalsIgnoreCase(
														"tuto_bg_color"))
											rootLayout
													.setBackgroundColor(Integer.parseInt(property
															.getProperty()));

										if (property.getName()
												.equalsIgnoreCase(
														"tuto_legend_bg_color"))
											mTextView
													.setBackgroundColor(Integer.parseInt(property
															.getProperty()));
									}

								}

							}

						}

					}

				});

		// Starts on slide 0; the indicator is attached after the adapter so it follows the flow's
		// item count.
		mViewFlow.setAdapter(new ImageAdapter(), 0);
		mIndic.setVisibility(View.VISIBLE);
		mViewFlow.setFlowIndicator(mIndic);

	}

	/**
	 * Each item's value and id are simply its position in mImageUris.
	 */
	public class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {

			return mImageUris.size();
		}

		public Object getItem(int position) {
			return position;

		}

		public long getItemId(int position) {
			return position;

		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout layoutItem;
			ImageView img;

			// The ImageView is stored under a keyed tag on the inflated row, so a recycled row
			// finds it without another lookup.
			if (convertView == null) {
				layoutItem = (LinearLayout) mInflater.inflate(
						R.layout.stop_all_image_item, parent, false);
				img = (ImageView) layoutItem
						.findViewById(R.id.stop_all_image_item_imageview);
				layoutItem.setTag(R.id.stop_all_image_item_imageview, img);
			} else {
				layoutItem = (LinearLayout) convertView;
				img = (ImageView) layoutItem
						.getTag(R.id.stop_all_image_item_imageview);
			}

			if (position >= 0) {

				try {

					final ImageView view = img;

					String uri = mImageUris.get(position);
					// The image arrives through a callback. A null source clears the view, but a
					// null bitmap leaves the view unchanged.
					dataPersistence.getSourceByUri(uri,
							new PersistenceHandler() {

								@Override
								public void onSuccessLoadSource(
										SourceDB sourceDB) {
									// With no stored source the ImageView is cleared, so a
									// recycled view does not keep the previous slide's image.
									if (sourceDB == null) {
										Log.e("DEBUG", "nik sa maire");
										view.setImageDrawable(null);
										return;
									}
									// The bitmap is built from the stored file path of the source
									// found for this URI.
									final Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPaht(
											UserManualActivity.this,
											sourceDB.getFilePath());
									if (bmp != null) {
										Log.e("DEBUG", "set image bitmap");
										view.setImageBitmap(bmp);
									} else {
										Log.e("DEBUG", "bmp is null");
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// A new attacher is made on every getView call. Its touch listener forwards each event
			// and returns true, so the image consumes all touches.
			final PhotoViewAttacher mAttacher = new PhotoViewAttacher(img);
			mAttacher.getImageView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mAttacher.onTouch(v, event);
					return true;
				}
			});

			// This unkeyed tag is separate from the keyed ImageView tag, so storing the attacher
			// does not break reuse of the row.
			layoutItem.setTag(mAttacher);

			return layoutItem;
		}
	}

	private class Image {
		public String uri;
		public String title;
		public String legend;
		public String copyright;
		public int timecode = -1;
	}

}
