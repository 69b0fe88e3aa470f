/*
 * Shows a stop's krpano panorama in a WebView. onCreate configures the WebView for local HTML and
 * then loads the tour asynchronously. For each asset reference of the stop with usage "krpano", it
 * resolves the asset's first source to a file and passes it to displayHTML, which loads 360.html
 * from the unzipped folder. The progress bar stays visible until a page finishes loading. The
 * lifecycle overrides pause and resume the WebView with the activity and blank it on destroy.
 */
package com.aldenor.orpheodroidui.stop.krpano;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class StopKRPANOActivity extends StopActivity {

	private Tour mTour;
	private Stop mStop;

	private ImageView mBackground;

	private RelativeLayout mLayout;

	private WebView mWebview;

	private OrpheoActionBar actionBar;

	private ProgressBar mProgressBar;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Same rule as in the other stop screens: when both neo flags are set and focus is lost,
		// system dialogs are asked to close.
		if (getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button) && !hasFocus) {
		    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		    sendBroadcast(closeDialog);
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

	private IDataPersistence dataPersistence;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the action bar
		actionBar = new OrpheoActionBar(this, StopKRPANOActivity.this, getSupportActionBar());
		// Placeholder title from the translation manager, replaced by the stop title once the tour
		// has loaded.
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale(
				"app_name_title_bar"));

		actionBar.hideHome();

		// Create the physic layout
		setContentView(R.layout.stop_krpano);

		// Get the intent extras
		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		// Get the tour id
		final String tourId = b.getString("tour");
		// Get the stop id
		final String stopId = b.getString("stop");

		mLayout = (RelativeLayout) findViewById(R.id.stop_krpano_layout);

		mBackground = (ImageView) findViewById(R.id.stop_krpano_background_imageview);

		mWebview = (WebView) findViewById(R.id.stop_krpano_webview);
		mProgressBar = (ProgressBar) findViewById(R.id.stop_krpano_progressbar);

		// onPageFinished fires for any loaded page, so the progress bar hides after the first page
		// completes.
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressBar.setVisibility(View.GONE);
			}
		});

		// JavaScript and file access from file URLs are enabled so the local 360.html can run its
		// scripts and read sibling files. Universal access stays off, so file pages are not
		// granted access to other origins.
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setAllowFileAccess(true);
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
		mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		mWebview.getSettings().setUseWideViewPort(false);
		mWebview.getSettings().setLoadWithOverviewMode(false);
		
		mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebview.setBackgroundColor(Color.BLACK);

		dataPersistence = new DataFilesPersistence(this);

		dataPersistence.getTourById(tourId, new PersistenceHandler() {
			@Override
			public void onSuccessLoadTour(Tour tour) {
				mTour = tour;

				for (Stop stop : mTour.getStopList()) {
					if (stop.getId().equals(stopId)) {
						mStop = stop;

						// Set the actionbar title
						actionBar.setTitle(mStop.getTitle());

						// Both lists are null-checked before the nested match, which pairs each
						// stop reference with the tour asset of the same id.
						if (mStop.getAssetRefList() != null && mTour.getAssetList() != null) {

							for (AssetRef assetRef : mStop.getAssetRefList()) {
								for (Asset asset : mTour.getAssetList()) {

									if (assetRef.getId().equals(asset.getId()) && assetRef.getUsage().equals("krpano")) {

										// Only the first source of a krpano asset is resolved.
										// Each matching reference triggers its own load, so the
										// last callback to arrive decides which page is shown.
										if (asset.getSourceList() != null && asset.getSourceList().get(0) != null) {

											dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(),
													new PersistenceHandler() {
														@Override
														public void onSuccessLoadSource(SourceDB source) {
															Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());

															displayHTML(source);

														}
													});
										}
									}
								}

							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebview != null) {
			// Pauses the WebView along with the activity and resumes it in onResume.
			mWebview.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mWebview != null) {
			mWebview.onResume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mWebview != null) {
			// Loading a blank page replaces the panorama content when the activity is destroyed.
			mWebview.loadUrl("about:blank");
		}
	}

	private void displayHTML(SourceDB src) {
		// The unzipped krpano tour lives under "zips" instead of "assets", without the ".zip" suffix
		String sourceKRPANOPath = src.getFilePath().replace("assets", "zips").replace(".zip", "") + "/";

		Log.e("DEBUG", "sourceKRPANOPath html " + sourceKRPANOPath + "360.html");

		mWebview.loadUrl("file://" + sourceKRPANOPath + "360.html");
	}
}
