/*
 * Shows a 360-degree panorama for one tour stop inside a WebView. onCreate reads the tour and stop
 * ids from the launching intent, configures the WebView, then asks DataFilesPersistence for the
 * tour. That callback finds the stop, titles the action bar with it, and for each matching asset
 * reference with usage "360" requests the record of the asset's first source. Each record it gets
 * is passed to displayHTML, which loads a local HTML page. The progress bar stays visible until
 * the WebView reports a finished page, and the activity's pause, resume and destroy calls are
 * forwarded to the WebView.
 */
package com.aldenor.orpheodroidui.stop.m360;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

public class Stop360Activity extends StopActivity {

	private OrpheoActionBar actionBar;
	private WebView mWebview;
	private ProgressBar mProgressBar;
	private Stop mStop;
	private Tour mTour;
	
	private ImageView mBackground;
	private RelativeLayout mLayout;
	
	private IDataPersistence dataPersistence;
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // Only when both the neo and neo_disable_power_button flags are true does losing window
	    // focus broadcast ACTION_CLOSE_SYSTEM_DIALOGS, so system dialogs opened over this screen
	    // get closed.
	    if (getResources().getBoolean(R.bool.neo)){
	    	if (getResources().getBoolean(R.bool.neo_disable_power_button)){
	    		if (!hasFocus){
	    			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	    			sendBroadcast(closeDialog);
	    		}
	    	}
	    }
	}
	
	/**
	 * Left empty; the WebView is paused and resumed from onPause and onResume below instead.
	 */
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
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup action bar
		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		// Set default action bar title and show it
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
		// Hide the home button
		actionBar.hideHome();
		
		setContentView(R.layout.stop_360);
		
		final Intent intent = getIntent();
		// The launching intent must carry extras with "tour" and "stop" strings; without any
		// extras getExtras() returns null and this line throws.
		final String tourId = intent.getExtras().getString("tour");
		final String stopId = intent.getExtras().getString("stop");
		
		mLayout = (RelativeLayout)findViewById(R.id.stop_360_layout);
		mBackground = (ImageView)findViewById(R.id.stop_360_background_imageview);
		
		mWebview = (WebView)findViewById(R.id.stop_360_webview);
		mProgressBar = (ProgressBar)findViewById(R.id.stop_360_progressbar);

		// Hides the spinner once a page has loaded; if no 360 source is ever found, nothing loads
		// and the spinner stays up.
		mWebview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressBar.setVisibility(View.GONE);
			}
		});
		
		// Enable javascript access to the webview
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setAllowFileAccess(true);
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
		mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		
		// Lets the page's viewport settings decide its layout width and starts it zoomed out to
		// fit the screen.
		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.getSettings().setLoadWithOverviewMode(true);
		

		mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		dataPersistence = new DataFilesPersistence(this);

    	// Try to retrieve the tour in the Orpheo Core.
    	dataPersistence.getTourById(tourId, new PersistenceHandler() {

    		@Override
    		public void onSuccessLoadTour(Tour tour) {

    			mTour = tour;
    			// Linear scan by id; a stop that matches drives both the title and the asset
    			// search, and with no match nothing further happens.
    			for (Stop stop : tour.getStopList()){
    				if (stop.getId().equals(stopId)){
    					mStop = stop;
    					actionBar.setTitle(mStop.getTitle());

    					if (mStop.getAssetRefList() != null && mTour.getAssetList() != null) {
    						for (AssetRef assetRef : mStop.getAssetRefList()) {
    							for (Asset asset : mTour.getAssetList()) {
    								// A reference counts only if its id matches a tour asset and
    								// its usage is "360"; only that asset's first source is looked
    								// up, and if several references qualify, each triggers a load
    								// and whichever reaches the WebView last is shown.
    								if (assetRef.getId().equals(asset.getId()) && assetRef.getUsage().equals("360")) {
    									if (asset.getSourceList() != null && !asset.getSourceList().isEmpty()){
    										if (asset.getSourceList().get(0) != null){
    											dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
													@Override
													public void onSuccessLoadSource(SourceDB source) {
														Log.e("DEBUG", "asset.getFilePath() " + (source != null ? source.getFilePath() : null));
														
														if (source != null)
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
    		}
    	});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (this.mWebview != null) {
			this.mWebview.onPause();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if (this.mWebview != null) {
			this.mWebview.onResume();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.mWebview != null) {
			// Replaces the panorama page with a blank one before the WebView is freed, so the
			// loaded content stops first.
			mWebview.loadUrl("about:blank");
			mWebview.destroy();
		}
	}
	
	private void displayHTML(SourceDB src) {
		// The unzipped panorama lives under "zips" instead of "assets", without the .zip extension
		String sourceKRPANOPath = src.getFilePath().replace("assets", "zips").replace(".zip","");
	    sourceKRPANOPath += "/";
	    
	    Log.e("DEBUG", "sourceKRPANOPath html " + sourceKRPANOPath + "360.html");
	    mWebview.loadUrl("file://"+sourceKRPANOPath + "360.html");
	    
	}
	
}
