/*
 * Shows one tour as a page: its title, an HTML description, a cover image and a download/play
 * control. Tour details come from the fragment arguments in onCreate, and onCreateView builds the
 * UI. The tour is then either loaded from storage or first downloaded from the checked server
 * before being loaded. loadTour counts how many asset sources are already saved to pick a download
 * state, and updateState redraws the control for that state and installs the click action that
 * moves to the next state. onAttach must run before onCreateView, because the download, image and
 * error paths all use mParentActivity.
 */
package com.aldenor.orpheodroidui.tours;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.download.tourml.DataDownloadTourML;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.DLState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Connection;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;

public class ToursItemFragment extends Fragment {

	// GENERAL
	private Context mContext;
	/**
	 * Set in onAttach; used as the context for downloads, translations, popups and starting the
	 * menu activity.
	 */
	private Activity mParentActivity;
	/**
	 * Created in onCreate; downloads the tour document and its assets, and pauses, resumes or
	 * stops the asset task for a tour id.
	 */
	private IDataDownload dataDownload;
	/**
	 * Created in onCreate; reports which tours and sources are saved, gives the stored server URI
	 * and version id, and loads saved tours.
	 */
	private IDataPersistence dataPersistence;
	// TOUR INFORMATION
	private String tourRefId;
	/**
	 * These values come from the fragment arguments; tourRefId also names the cached cover image
	 * file.
	 */
	private String tourRefTitle;
	private String tourRefDescription;
	private String tourRefImage;
	private String tourRefPath;
	/**
	 * Null until the persistence layer loads the tour; the download, pause and play actions read
	 * its id and assets.
	 */
	private Tour tour;
	// MENU ITEM
	private TextView title;
	private WebView description;
	private TextView state;
	private ImageView stateImage;
	private ImageView tourImage;
	private TextView progresstext;
	private SeekBar progressbar;
	private TextView progresspercentage;
	private RelativeLayout bgColorLayout;
	private LinearLayout blocStateLayout;
	private LinearLayout progressLayout;
	// MISC
	private boolean isPaused = false;
	/**
	 * Drives updateState; set by loadTour and then changed by each click or download callback.
	 */
	private DLState tourDLState;
	private Bitmap bmpImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("DEBUG", "onCreate ToursItemFragment ");
		
		// Kept so the persistence layer can be built below, before any view exists.
		this.mContext = getContext();
		
		// get tour information from bundle fragment
		Bundle args = getArguments();
		// Every field below may be null if its key is missing; the title then shows as "null" and
		// the description body stays empty.
		tourRefId = args.getString("TOUR_REF_ID");
		tourRefTitle = args.getString("TOUR_REF_TITLE");
		tourRefDescription = args.getString("TOUR_REF_DESCRIPTION");
		tourRefImage = args.getString("TOUR_REF_IMAGE");
		tourRefPath = args.getString("TOUR_REF_PATH");
		// factory data interfaces
		dataPersistence = new DataFilesPersistence(mContext);
		dataDownload = new DataDownloadTourML();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tour, container,
				false);
		Log.e("DEBUG", "onCreateView ToursItemFragment ");
		
		
		{
			/*
			 * UI
			 */
			title = (TextView) rootView.findViewById(R.id.tour_item_title);
			description = (WebView) rootView
					.findViewById(R.id.tour_item_description);
			state = (TextView) rootView.findViewById(R.id.tour_item_state);
			progresstext = (TextView) rootView
					.findViewById(R.id.tour_item_progress_text);
			progressbar = (SeekBar) rootView
					.findViewById(R.id.tour_item_progress_seekbar);
			progresspercentage = (TextView) rootView
					.findViewById(R.id.tour_item_progress_percentage);
			tourImage = (ImageView) rootView.findViewById(R.id.tour_item_image);
			progressLayout = (LinearLayout) rootView.findViewById(R.id.tour_item_progress);
			bgColorLayout = (RelativeLayout) rootView.findViewById(R.id.tour_item_background);
			stateImage = (ImageView) rootView.findViewById(R.id.tour_item_state_image);
			blocStateLayout = (LinearLayout) rootView.findViewById(R.id.tour_item_action);

			// Title
			title.setText(("" + tourRefTitle));
			// Description
			String htmlData = tourRefDescription;
			// A plain WebViewClient keeps link navigation inside this WebView rather than handing
			// it to another app.
			description.setWebViewClient(new WebViewClient());
			description.getSettings().setJavaScriptEnabled(true);
			description.getSettings().setBuiltInZoomControls(false);
			description.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

			// Wraps the description in a page with white text and no margins, so it reads on the
			// transparent background set below.
			String head = "<!DOCTYPE html><html><head><style type=\"text/css\">"
					+ " body{ color:white;margin:0px;padding:0px; } </style>"
					+ " <title>WEBVIEW</title></head><body>";
			if (htmlData != null) {
				head += htmlData;
			}
			head += "</body>";
			head += "</html>";
			
			// The asset base URL lets relative links in the description resolve against the app's
			// bundled assets.
			description.loadDataWithBaseURL("file:///android_asset/", head,
					"text/html", "utf-8", null);
			description.setBackgroundColor(Color.TRANSPARENT);

			// Theme
			if( ThemeManager.getInstance()
					.getProperty("theme_touritem_bg_color") != null){
				bgColorLayout.setBackgroundColor(ThemeManager.getInstance()
						.getProperty("theme_touritem_bg_color"));
			}
			
			if( ThemeManager.getInstance()
					.getProperty("theme_touritem_download_bg_color") != null){
				// Only the drawable for the block's current state is recoloured, because
				// getCurrent returns that one child of the state list.
				StateListDrawable drawable = (StateListDrawable) blocStateLayout.getBackground();
				GradientDrawable gradientDrawable = (GradientDrawable) drawable.getCurrent();
				gradientDrawable.setColor(ThemeManager.getInstance()
						.getProperty("theme_touritem_download_bg_color").intValue());
			}

			// Transparency on webview API >= HC
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				description.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			// load tour
			Server server = ServerManager
					.getInstance().getCheckedServer();
			// A saved tour is read from storage only when no server is checked; with a checked
			// server the tour is downloaded again even if it is saved.
			if (dataPersistence.isTourSaved(tourRefId) && server==null) {
				loadTour();
			} else if (server != null) {
				// Builds the download URL. For example, a server URI plus a tour path becomes that
				// joined string, with "?versionID=" and the stored id appended when one exists.
				// Any occurrence of the stored server URI is then swapped for the current server's
				// URI.
				String tourURIDownload = server.getUri()
						+ tourRefPath;
				if (dataPersistence.getVersionId() != null) {
					tourURIDownload += "?versionID="
							+ dataPersistence.getVersionId();
				}
				tourURIDownload = tourURIDownload.replace(
						dataPersistence.getServerURI(),
						server.getUri());
				dataDownload.downloadTour(mParentActivity,
						tourURIDownload, dataPersistence,
						new DownloadHandler() {
							@Override
							public void onDownloadedTour() {
								// The downloaded tour is read back through persistence, so the
								// state check below works the same way after a download as for a
								// saved tour.
								loadTour();

							}

							@Override
							public void onFailure(Throwable e) {
								onCriticalError(e.toString());
							}
						});
			} else {
				// With no saved tour and no server there is nothing to show, so the error popup
				// closes the activity.
				onCriticalError(null);
			}

			// The cover image is cached under the app's external files directory, named by the
			// tour id, so later visits skip the network.
			File tourImageFile = new File(mParentActivity
					.getExternalFilesDir(null).getPath() + "/" + tourRefId);
			if (tourImageFile.exists()) {
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(
						tourImageFile.getAbsolutePath(), bmOptions);
				tourImage.setImageBitmap(bitmap);
			} else {
				// Picasso keeps only a weak reference to a Target, so the target is stored as the
				// image view's tag to keep it from being collected before the load finishes.
				Target target = new Target() {

					// bitmaploaded

					@Override
					public void onBitmapLoaded(Bitmap bitmap,
							Picasso.LoadedFrom from) {
						tourImage.setImageBitmap(bitmap);
						File file = new File(mParentActivity
								.getExternalFilesDir(null).getPath()
								+ "/" + tourRefId);
						try {
							file.createNewFile();
							FileOutputStream ostream = new FileOutputStream(
									file);
							// PNG is lossless, so the quality argument has no effect; the file
							// written here is what the exists check above finds next time.
							bitmap.compress(Bitmap.CompressFormat.PNG, 90, ostream);
							ostream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// bitmapfailed

					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						Log.e("DEBUG", "onBitmapFailed");
					}

					// prepareload

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				};
				tourImage.setTag(target);
				Picasso.with(mParentActivity).load(tourRefImage)
						.placeholder(R.drawable.icon).into(target);
			}


			/*
			 * SEEKBAR PROGRESSION DISABLED
			 */
			progressbar.setEnabled(false);

			// Clicking anywhere on the action block fires whatever listener updateState last put
			// on stateImage.
			blocStateLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stateImage.performClick();
				}
			});

			// END UI INITIALIZATION
		}

		// The state control has no action until loadTour has finished and called updateState.
		return rootView;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored here because onCreateView and the callbacks need the activity before getActivity
        // is guaranteed non-null.
        mParentActivity = activity;
    }

	/**
	 * Load tour and check if its assets are downloaded or not
	 */
	private void loadTour() {
		// Errors while reading the tour end in the popup that closes the activity; a null tour
		// leaves the control unchanged.
		dataPersistence.getTourById(tourRefId, new PersistenceHandler() {

			@Override
			public void onFailure(Throwable e) {
				Log.e("DEBUG", "Error during loading tour");
				onCriticalError(e.toString());
			}

			@Override
			public void onSuccessLoadTour(Tour loadedTour) {
				if (loadedTour != null) {
					tour = loadedTour;

					// determine tour download state
					boolean allAssetDownload = true;
					boolean someAssetDownload = false;
					if (loadedTour.getAssetList() != null) {
						for (Asset asset : loadedTour.getAssetList()) {
							if (asset.getSourceList() != null) {
								if (asset.getSourceList().size() > 0) {
									for (Source source : asset.getSourceList()) {
										if (!dataPersistence.isSourceSaved(source
												.getUri())) {
											allAssetDownload = false;
										} else {
											someAssetDownload = true;
										}
									}
								}
							}
						}
						if (allAssetDownload) {
							// tous les assets sont téléchargés
							tourDLState = DLState.DOWNLOADED;
						} else if (someAssetDownload) {
							// il y a des assets téléchargés mais pas tous
							tourDLState = DLState.UPDATE;
						} else {
							// aucun asset n'est téléchargé
							tourDLState = DLState.INITIAL;
						}
						// The progress bar is shown only for tours with an asset list; the
						// DOWNLOADED branch of updateState hides it again.
						progressLayout.setVisibility(View.VISIBLE);
					} else {
						// le tour n'a pas d'assets,il n'y a rien à downloader
						tourDLState = DLState.DOWNLOADED;
					}

					updateState();
				}

			}
		});
	}

	/**
	 * Update tour state function of the tour download state
	 */
	private void updateState() {
		Activity activity = getActivity();
		// Download callbacks can arrive after the fragment is detached; the guard stops view and
		// resource access then.
		if (isAdded() && activity != null) {
			switch (tourDLState) {
			case UPDATE:
			case INITIAL:
				// UPDATE and INITIAL share one branch. The initial label is set first and is
				// replaced by the update label in the UPDATE case.
				state.setText(TranslationManager.getInstance(mParentActivity)
						.getTranslationForDefaultLocale("tour_state_initial"));
				if (tourDLState == DLState.UPDATE) {
					state.setText(TranslationManager
							.getInstance(mParentActivity)
							.getTranslationForDefaultLocale("tour_state_update"));
				}
				progressbar.setProgress(0);
				stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
				stateImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Connection
								.isInternetConnected(mParentActivity)) {
							// The state is switched before the download starts, so the pause
							// button is in place while the download runs.
							tourDLState = DLState.DOWNLOADING;
							updateState();
							dataDownload.downloadAssetsTour(
									mParentActivity,
									tour, dataPersistence,
									new DownloadHandler() {
										@Override
										public void onCancelDownloadAssetsTask() {
											tourDLState = DLState.INITIAL;
											updateState();
										}

										@Override
										public void onProgressDownloadAssetsTask(
												Integer... data) {
											// data holds the percentage first, then the downloaded
											// and total sizes in kB. For example, (40, 800, 2000)
											// shows "40 %" and "800kB/2000kB".
											progressbar.setProgress(data[0]);
											progresspercentage.setText(data[0]
													+ " %");
											progresstext.setText(data[1]
													+ "kB/" + data[2] + "kB");
										}

										@Override
										public void onDownloadedAssetsTask() {
											tourDLState = DLState.DOWNLOADED;
											updateState();
										}

										@Override
										public void onFailure(Throwable e) {
											OrpheoApplication
													.displayMessage(
															mParentActivity,
															"ERROR",
															e.getMessage());
											// On failure the state goes back to INITIAL, so the
											// download button appears again and the user can
											// retry.
											tourDLState = DLState.INITIAL;
											updateState();
										}

									});
						} else {
							String title = TranslationManager.getInstance(
									mParentActivity)
									.getTranslationForDefaultLocale(
											"tour_fail_download");
							String message = TranslationManager.getInstance(
									mParentActivity)
									.getTranslationForDefaultLocale(
											"loading_internet_problem");
							OrpheoApplication.displayMessage(
									mParentActivity, title, message);
						}
					}
				});
				break;
			case DOWNLOADED:
				state.setText(TranslationManager.getInstance(mParentActivity)
						.getTranslationForDefaultLocale("tour_state_downloaded"));
				stateImage.setImageResource(R.drawable.mediacontroller_play_selector);
				progresstext.setVisibility(View.INVISIBLE);
				progresspercentage.setVisibility(View.INVISIBLE);
				progressbar.setVisibility(View.INVISIBLE);
				progressLayout.setVisibility(View.INVISIBLE);
				stateImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// The target activity class is named by a string resource and loaded
							// by reflection; if no such class exists, the click only logs the
							// exception.
							@SuppressWarnings("unchecked")
							Class<Activity> menuActivity = (Class<Activity>) Class
									.forName(getResources().getString(
											R.string.intent_menu));
							Intent intent = new Intent(mParentActivity,
									menuActivity);
							// The flags clear the current task so the menu activity becomes the
							// new root, and this activity is finished as well.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("tour", tour.getId());
							startActivity(intent);
							mParentActivity.finish();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				// When this flag is set, a tour that is already downloaded opens as soon as its
				// state is known, with no tap needed.
				if (getResources().getBoolean(
						R.bool.tours_auto_skip_if_already_downloaded)) {
					stateImage.performClick();
				}
				break;
			case DOWNLOADING:
				state.setText(TranslationManager.getInstance(mParentActivity)
						.getTranslationForDefaultLocale("tour_state_downloading"));
				stateImage.setImageResource(R.drawable.mediacontroller_pause_selector);
				stateImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The UI switches to PAUSED before the download layer is asked to pause
						// the task for this tour id.
						tourDLState = DLState.PAUSED;
						updateState();
						dataDownload.pauseDownloadAssetsTask(tour.getId());

					}
				});
				break;
			case PAUSED:
				state.setText(TranslationManager.getInstance(mParentActivity)
						.getTranslationForDefaultLocale("tour_state_paused"));
				stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
				stateImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Connection
								.isInternetConnected(mParentActivity)) {
							tourDLState = DLState.DOWNLOADING;
							updateState();
							// Resuming needs a connection; when offline, the error popup closes
							// the activity instead.
							dataDownload.resumeDownloadAssetsTask(tour.getId());
						} else {
							onCriticalError(null);
						}
					}
				});

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Critical error handling
	 * 
	 * @param error
	 */
	private void onCriticalError(String error) {
		// The title and base message are the same for every error. A non-null detail is added on a
		// new line after the message.
		String title = TranslationManager.getInstance(mParentActivity)
				.getTranslationForDefaultLocale("tour_fail_download");
		String message = TranslationManager.getInstance(mParentActivity)
				.getTranslationForDefaultLocale("loading_internet_problem");
		if (error != null) {
			message += "\n" + error;
		}

		Popup popup = new Popup(mParentActivity);
		// With the cancel button hidden, OK is the only way out, and it always finishes the parent
		// activity.
		popup.hideCancelButton();
		popup.show(title, message, new Popup.IPopupButtonListener() {
			@Override
			public void onOk() {
				mParentActivity.finish();
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Release the bitmap held by this fragment
	 */
	public void clear() {
		// Recycling frees the pixel memory at once, and nulling the field stops a second recycle
		// from here or from onDestroy.
		if (bmpImage != null) {
			bmpImage.recycle();
			bmpImage = null;
		}
	}

	@Override
	public void onDestroy() {
		if (bmpImage != null) {
			bmpImage.recycle();
			bmpImage = null;
		}
		// Stops this tour's asset download only if it is still running, so the task does not
		// outlive the fragment. Any exception from the download layer is logged and does not block
		// destruction.
		if (dataDownload != null && tour != null) {
			try {
				if(dataDownload.isAssetsTaskDownloading(tour.getId())){
					dataDownload.stopDownloadAssetsTask(tour.getId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The parent's destroy runs last, after this fragment's own cleanup.
		super.onDestroy();
	}

}
