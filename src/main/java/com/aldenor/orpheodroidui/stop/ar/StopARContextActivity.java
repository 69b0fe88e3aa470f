/*
 * Shows the context screen of an AR stop, before the AR view itself. onCreate reads the tour and
 * stop ids from the intent and loads the tour through DataFilesPersistence. Once the stop is
 * found, it sets a background image, and setAR gathers the stop's context asset (vignette, audio,
 * HTML text) and its context images, which ImageAdapter shows in a swipeable ViewFlow. The footer
 * opens StopARActivity for the same stop and closes this screen, and setAR jumps there at once
 * when it finds nothing to show. Images and audio arrive through persistence callbacks, so views
 * and the player are filled in whenever those callbacks run.
 */
package com.aldenor.orpheodroidui.stop.ar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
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
import com.aldenor.orpheodroidui.stop.image.StopImageFullScreenActivity;
import com.aldenor.orpheodroidui.stop.image.StopImageFullScreenActivity.FullScreenImage;
import com.aldenor.orpheodroidutils.Image;
import com.aldenor.orpheodroidutils.photoview.PhotoViewAttacher;
import com.aldenor.orpheodroidutils.viewflow.CircleFlowIndicator;
import com.aldenor.orpheodroidutils.viewflow.ViewFlow;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class StopARContextActivity extends ActionBarActivity {

	private Tour mTour;
	private Stop mStop;

	private TextView textview;
	private ImageView vignette;
	private ImageView play;
	private ImageView replay;

	private LinearLayout mLayout;
	private TextView mTextView;

	private RelativeLayout next;

	private ViewFlow mViewFlow;
	private CircleFlowIndicator mIndic;

	private IDataPersistence dataPersistence;

	/**
	 * Filled by setAR and read by ImageAdapter by position; it is never cleared, so each setAR run
	 * appends to it.
	 */
	private List<FullScreenImage> mImages = new ArrayList<FullScreenImage>();
	private OrpheoActionBar actionBar;

	/**
	 * Stays null until an audio source opens and prepares; it is reset to null when that fails.
	 */
	private MediaPlayer mPlayer;

	/**
	 * Set by setAR when context text or audio is found; the final check in setAR uses them to
	 * decide whether to skip this screen.
	 */
	private boolean contextARFound = false;
	private boolean audioARFound = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs only when both neo resource flags are true. Losing focus then sends
		// ACTION_CLOSE_SYSTEM_DIALOGS, which closes system dialogs, such as the power menu, that
		// took focus from this screen.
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

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("MENU", "onCreate StopARActivity");
		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.hideHome();

		setContentView(R.layout.stop_ar_context);
		mLayout = (LinearLayout) findViewById(R.id.stop_ar_context_layout);
		textview = (TextView) findViewById(R.id.stop_ar_context_header_textview);
		vignette = (ImageView) findViewById(R.id.stop_ar_context_header_vignette);
		next = (RelativeLayout) findViewById(R.id.stop_ar_context_footer_layout);
		play = (ImageView) findViewById(R.id.stop_ar_context_player_play);
		replay = (ImageView) findViewById(R.id.stop_ar_context_player_replay);

		// viewFlow
		mViewFlow = (ViewFlow) findViewById(R.id.stop_ar_context_viewflow);
		mIndic = (CircleFlowIndicator) findViewById(R.id.stop_ar_context_indicator);

		// Both player buttons stay hidden until an audio source is prepared.
		play.setVisibility(View.INVISIBLE);
		replay.setVisibility(View.INVISIBLE);

		Intent intent = getIntent();
		// The intent must carry "tour" and "stop" extras; both ids are needed to find the stop
		// inside the loaded tour.
		String tourId = intent.getExtras().getString("tour");
		final String stopId = intent.getExtras().getString("stop");

		dataPersistence = new DataFilesPersistence(this);
		dataPersistence.getTourById(tourId, new PersistenceHandler() {
			@Override
			public void onSuccessLoadTour(Tour tour) {
				mTour = tour;
				List<Stop> listStop = mTour.getStopList();
				// The loop does not stop at the first match, so a repeated stop id would run the
				// whole setup again and append its images a second time.
				for (Stop stop : listStop) {
					if (stop.getId().equals(stopId)) {
						mStop = stop;
						actionBar.setTitle(mStop.getTitle());

						if (mTour != null && mStop != null
								&& mStop.getAssetRefList() != null) {
							// Each ref with usage "background_image" is matched against every tour
							// asset, and the first source of the matching asset becomes the layout
							// background; if several match, the last callback to run wins.
							for (AssetRef ref : mStop.getAssetRefList())
								for (Asset asset : mTour.getAssetList())
									if (ref.getId().equals(asset.getId())
											&& ref.getUsage().equals(
													"background_image")
											&& asset.getSourceList() != null
											&& !asset.getSourceList().isEmpty()
											&& asset.getSourceList().get(0) != null)
										dataPersistence
												.getSourceByUri(
														asset.getSourceList()
																.get(0).getUri(),
														new PersistenceHandler() {
															@SuppressLint("NewApi")
															public void onSuccessLoadSource(
																	final SourceDB source) {
																if (source == null)
																	return;
																Log.e("DEBUG",
																		"asset.getFilePath() "
																				+ source.getFilePath());
																Drawable myDrawable = new BitmapDrawable(
																		getResources(),
																		source.getFilePath());
																if (myDrawable != null)
																	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
																		mLayout.setBackgroundDrawable(myDrawable);
																	} else {
																		mLayout.setBackground(myDrawable);
																	}

															}
														});
							// Runs only after mTour and mStop are set, because setAR reads both of
							// them.
							setAR();
						}
					}
				}
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				next();
			}
		});
	}

	/**
	 * Needs mTour and mStop to be loaded, since it reads their ids.
	 */
	private void next() {
		Intent intent = new Intent(this, StopARActivity.class);
		intent.putExtra("tour", mTour.getId());
		intent.putExtra("stop", mStop.getId());
		startActivity(intent);
		// Finishing removes this screen, so going back from the AR screen does not return here.
		finish();
	}

	@SuppressLint("NewApi")
	private void setAR() {
		Asset asset_context = null;
		List<Asset> assetImages = new ArrayList<Asset>();

		// Every ref is checked against every asset. For "context_ar" the last match wins, while
		// "images_context" matches are appended in ref order, so a ref listed twice adds its image
		// twice.
		for (AssetRef ref : mStop.getAssetRefList())
			for (Asset asset : mTour.getAssetList()) {
				if (ref.getUsage().equals("context_ar")
						&& asset.getId().equals(ref.getId()))
					asset_context = asset;

				if (ref.getUsage().equals("images_context")
						&& asset.getId().equals(ref.getId()))
					assetImages.add(asset);
			}

		for (Asset assetImage : assetImages) {
			FullScreenImage image = new FullScreenImage();
			// If several sources have the part "image", the last one sets the uri; the same holds
			// for the "title_field" and "legende" contents.
			if (assetImage.getSourceList() != null)
				for (Source source : assetImage.getSourceList())
					if (source.getPart().equals("image"))
						image.uri = source.getUri();
			if (assetImage.getContentList() != null)
				for (Content content : assetImage.getContentList()) {
					if (content.getPart().equals("title_field"))
						image.title = content.getData();
					if (content.getPart().equals("legende"))
						image.legende = content.getData();
				}
			mImages.add(image);
		}

		if (asset_context != null) {
			if (asset_context.getSourceList() != null)
				for (Source source : asset_context.getSourceList()) {
					// Part names are compared without case here, while the image parts above must
					// match exactly.
					if (source.getPart().equalsIgnoreCase("vignette"))
						dataPersistence.getSourceByUri(source.getUri(),
								new PersistenceHandler() {
									public void onSuccessLoadSource(
											SourceDB source) {
										Bitmap bmp = Image
												.createBitmapFromAssetPaht(
														StopARContextActivity.this,
														source != null ? source.getFilePath() : null);
										if (bmp != null)
											vignette.setImageBitmap(bmp);
										else
											Log.e("DEBUG", "bmp is null");

									}
								});

					if (source.getPart().equalsIgnoreCase("audio")) {
						/* Set AUDIO SOUND */
						dataPersistence.getSourceByUri(source.getUri(),
								new PersistenceHandler() {
									public void onSuccessLoadSource(
											final SourceDB source) {
										if (source == null)
											return;
										// The flag is set before the file is opened, so audio that
										// fails to load still counts as found. It only stops the
										// skip in setAR if this callback runs before that check.
										audioARFound = true;
										Log.e("DEBUG", "resume sound "
												+ source.getFilePath());

										// The try closes the input stream as soon as prepare
										// returns, whether or not it succeeds.
										try (FileInputStream fis = new FileInputStream(
													source.getFilePath())) {
											FileDescriptor fd = fis.getFD();
											mPlayer = new MediaPlayer();
											mPlayer.setDataSource(fd);
											mPlayer.prepare();
										} catch (Exception e) {
											e.printStackTrace();
											// no sound to play: the play buttons get no listener
											if (mPlayer != null)
												mPlayer.release();
											mPlayer = null;
											return;
										}

										// Playback starts, and the buttons appear and get their
										// listeners, only inside onPrepared.
										mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
											public void onPrepared(
													MediaPlayer mp) {
												mp.start();
												play.setVisibility(View.VISIBLE);
												replay.setVisibility(View.VISIBLE);

												play.setOnClickListener(new View.OnClickListener() {
													public void onClick(View v) {
														// The icon shows what the next tap will do: while
														// the sound plays, a tap pauses it and shows the
														// play icon.
														if (mPlayer
																.isPlaying()) {
															play.setImageResource(R.drawable.mediacontroller_play);
															mPlayer.pause();
														} else {
															play.setImageResource(R.drawable.mediacontroller_pause);
															mPlayer.start();
														}
													}
												});

												replay.setOnClickListener(new View.OnClickListener() {
													public void onClick(View v) {
														// Replay always restarts from the beginning, even
														// when the sound is paused.
														play.setImageResource(R.drawable.mediacontroller_pause);
														mPlayer.seekTo(0);
														mPlayer.start();
													}
												});
											}
										});
									}
								});
					}
				}

			if (asset_context.getContentList() != null)
				for (Content content : asset_context.getContentList())
					if (content.getPart().equalsIgnoreCase("context")) {
						contextARFound = true;
						textview.setText(Html.fromHtml(content.getData()));
						textview.setMovementMethod(new ScrollingMovementMethod());
					}
		} else
			Log.e("DEBUG", "context ar is null :(");

		// The flow starts on the first image.
		mViewFlow.setAdapter(new ImageAdapter(), 0);
		Log.e("DEBUG", "mImages.size() " + mImages.size());
		// The dots only appear when there is something to swipe to: for example, one image hides
		// them and two images show them.
		if (mImages.size() <= 1) {
			mIndic.setVisibility(View.INVISIBLE);
		} else {
			mIndic.setVisibility(View.VISIBLE);
			mViewFlow.setFlowIndicator(mIndic);
		}
		if (mImages.size() == 0) {
		}

		// The screen is skipped only when no images, no audio and no context text were found;
		// next() then finishes this activity.
		if (mImages.size() == 0 && !audioARFound && !contextARFound)
			next();
	}

	/**
	 * Items are plain positions into mImages; each view loads its image on demand and opens the
	 * full screen gallery on tap.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layoutItem;
			final ImageView img;
			// The ImageView is kept in a keyed tag so a recycled view does not need findViewById
			// again; the plain tag is set to the attacher further down.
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
			FullScreenImage image = mImages.get(position);
			Log.e("DEBUG", "image.uri " + image.uri);
			// The bitmap is loaded again each time a view is bound, and it is set whenever the
			// callback runs.
			dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {
				public void onSuccessLoadSource(SourceDB source) {
					Bitmap bmp = Image.createBitmapFromAssetPaht(
							StopARContextActivity.this, source != null ? source.getFilePath() : null);
					if (bmp != null) {
						Log.e("DEBUG", "set image bitmap");
						img.setImageBitmap(bmp);
					} else
						Log.e("DEBUG", "bmp is null");
				}
			});

			// A new attacher is made on every bind, even when the view is recycled.
			final PhotoViewAttacher attacher = new PhotoViewAttacher(img);

			attacher
					.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
						public void onPhotoTap(View view, float x, float y) {
							Log.e("", "onPhotoTap");
							Intent intent = new Intent(
									StopARContextActivity.this,
									StopImageFullScreenActivity.class);
							intent.putExtra("tour", mTour.getId());
							intent.putExtra("stop", mStop.getId());
							// "images_context" tells the full screen screen which group of the
							// stop's images to show, matching the usage that setAR collected.
							intent.putExtra("images_type", "images_context");
							startActivity(intent);
						}
					});

			// Every touch goes to the attacher, and returning true consumes it so that the
			// attacher handles zoom and tap on its own.
			attacher.getImageView().setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					attacher.onTouch(v, event);
					return true;
				}
			});
			// The plain tag holds the attacher, so it lives as long as the item view.
			layoutItem.setTag(attacher);

			return layoutItem;
		}

	}

	@Override
	public void onDestroy() {
		// Stops and releases the audio when the screen closes. mPlayer stays null when the stop
		// has no audio.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
		}
		super.onDestroy();
	}

}
