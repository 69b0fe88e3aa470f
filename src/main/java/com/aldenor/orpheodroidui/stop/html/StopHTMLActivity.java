/*
 * Shows a tour stop, a web page or a given HTML string in a WebView with a themed background.
 * onCreate reads optional extras (tour and stop ids, url, title, html), sets a theme background
 * image and, when both ids are present, asks the persistence layer for the tour; its handler finds
 * the stop, loads its background_image asset and reads stop properties for content, colours,
 * keycode and URL before calling loadWebView. loadWebView picks what to load with url first, then
 * raw html, then the stop content wrapped in a minimal page, and sets the WebView background
 * colour. The action bar back button walks the WebView history before closing the activity.
 */
package com.aldenor.orpheodroidui.stop.html;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.Image;

public class StopHTMLActivity extends StopActivity {

	/**
	 * Set by the tour handler to the stop whose id equals stopId.
	 */
	private Stop mStop;
	private Tour mTour;

	private RelativeLayout mLayout;
	private ImageView mBackground;
	private WebView mWebview;

	private IDataPersistence dataPersistence;

	/**
	 * Package-private state shared by onCreate, the tour handler and loadWebView; url may come
	 * from the intent and then be overwritten by the stop's url property.
	 */
	String tourId;
	String stopId;
	String url;
	String html;
	String title;

	private OrpheoActionBar actionBar;

	/**
	 * Filled from stop properties; bgColor left null makes loadWebView fall back to the theme
	 * colour, then the resource colour.
	 */
	String content = null;
	String bgColor = null;
	String textColor = "white";
	String keycode = null;

	/**
	 * block button power push
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Same guard as the flip-images screen: with both neo flags true, losing focus broadcasts
		// a request that dismisses system dialogs.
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
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));

		actionBar.hideHome();
		actionBar.setOnClickBackListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Back pages through WebView history first and finishes the activity only when
				// there is nothing to go back to.
				if(mWebview!=null && mWebview.canGoBack()) {
					mWebview.goBack();
				}else{
					finish();
				}
				
			}
		});
		setContentView(R.layout.stop_html);

		Intent intent = getIntent();

		if(intent != null) {
			// The ids are read only as a pair; with just one of them present neither is set, and
			// no tour is loaded below.
			if (intent.hasExtra("tour") && intent.hasExtra("stop")) {
				tourId = intent.getExtras().getString("tour");
				stopId = intent.getExtras().getString("stop");
			}

			if(intent.hasExtra("url")) {
				url = intent.getExtras().getString("url");
			}


			if(intent.hasExtra("title")) {
				title = intent.getExtras().getString("title");
			}


			if(intent.hasExtra("html")) {
				html = intent.getExtras().getString("html");
			}
		}


		mLayout = (RelativeLayout) findViewById(R.id.stop_html_layout);
		mBackground = (ImageView) findViewById(R.id.stop_html_background_imageview);

		mWebview = (WebView) findViewById(R.id.stop_html_webview);		
		// Setting a plain WebViewClient keeps link navigation inside this WebView, which is what
		// gives the back button above a history to walk.
		mWebview.setWebViewClient(new WebViewClient());		
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setBuiltInZoomControls(false);
		mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

		this.dataPersistence = new DataFilesPersistence(this);

		// Theme background image; a stop background_image loaded later writes to the same
		// mBackground.
		if (ThemeManager.getInstance().getAssetUri("theme_html_bg_image") != null) {
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_html_bg_image"), new PersistenceHandler() {						
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if(source!=null) {
						Bitmap bmp = Image.createBitmapFromAssetPaht(StopHTMLActivity.this, source.getFilePath());
						if(bmp!=null) {																
							mBackground.setImageBitmap(bmp);
						}else{
							Log.e("DEBUG", "bmp is null");
						}
					}
				}
			});				
		}

		if (tourId != null && stopId != null) {

			dataPersistence.getTourById(tourId, new PersistenceHandler() {
				@Override
				public void onSuccessLoadTour(Tour tour) {
					mTour = tour;
					for (Stop stop : tour.getStopList()) {
						if (stop.getId().equals(stopId)) {
							mStop = stop;

							if(mStop.getAssetRefList()!=null) {
								if(mTour.getAssetList()!=null) {
									for (AssetRef ref : mStop.getAssetRefList()) {

										for (Asset asset : mTour.getAssetList()) {
											// Each reference is checked against each asset; only
											// background_image usages load a bitmap, taken from
											// the asset's first source.
											if(ref.getId().equals(asset.getId()))    {
												if(ref.getUsage().equals("background_image")) {
													if(asset.getSourceList()!=null && !asset.getSourceList().isEmpty()) {
														if(asset.getSourceList().get(0)!=null) {

															dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {						
																@Override
																public void onSuccessLoadSource(SourceDB source) {
																	if(source!=null) {
																		Bitmap bmp = Image.createBitmapFromAssetPaht(StopHTMLActivity.this, source.getFilePath());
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
							}


							actionBar.setTitle(mStop.getTitle());

							boolean displayKeycode = false;

							// Properties are read in list order and later matches overwrite
							// earlier ones, so if a stop has both "description" and "html" the one
							// listed last supplies content.
							if(stop.getPropertySet()!=null){
								if(stop.getPropertySet().getList()!=null) {
									for (Property property : stop.getPropertySet().getList()) {

										if(property.getName().equalsIgnoreCase("html")
												|| property.getName().equalsIgnoreCase("description") 
												|| property.getName().equalsIgnoreCase("poi_description")
												|| property.getName().equalsIgnoreCase("audio_description")
												|| property.getName().equalsIgnoreCase("video_description")
												|| property.getName().equalsIgnoreCase("html_description"))   {
											content = property.getProperty();
										}

										if(property.getName().equalsIgnoreCase("poi_bg_color") ){
											bgColor = property.getProperty();							
										}

										if(property.getName().equalsIgnoreCase("poi_text_color") ){
											textColor = property.getProperty();
										}

										if(property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")){
											keycode = property.getProperty();
										}							

										if(property.getName().equalsIgnoreCase("poi_bg_color") ){
											bgColor = property.getProperty();							
										}

										if(property.getName().equalsIgnoreCase("url") ){
											url = property.getProperty();
										}

										if(property.getName().equalsIgnoreCase("poi_display_keycode") ){
											// parseBoolean gives true only for "true" in any
											// letter case; any other text, or null, gives false.
											displayKeycode = Boolean.parseBoolean(property.getProperty());							
										}

									}
								}
							}
							
							// These rules run in order and each overwrites the last: keycode
							// alone, then "keycode - title" if that resource flag is set, then
							// again if the stop asks for it; e.g. keycode "12" and title "Hall"
							// end as "12 - Hall" whenever either later rule applies.
							if(keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)) {
								actionBar.setTitle(keycode);
							}
							
							if(keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
								actionBar.setTitle(keycode+" - "+stop.getTitle());

							}

							if(keycode != null && displayKeycode) {
								actionBar.setTitle(keycode+" - "+stop.getTitle());
							}

							// Called after all properties are read, so content, url and bgColor
							// reflect the stop.
							loadWebView();
						}
					}
				}
			});
		}

		// Covers launches without a tour and stop, where url or html came from the extras.
		if(url !=null || html != null) {
			loadWebView();
		}

		// A title extra overrides the titles set earlier in onCreate.
		if(title!=null) {
			actionBar.setTitle(title);
		}
	}

	private void loadWebView() {

		// Minimal page around the stop content, used only when neither url nor html is set; null
		// content gives an empty body.
		String HTML =
				"<!DOCTYPE html>"
				+ "<html>"
				+ "<head>"
				+ "<title>WEBVIEW</title>"
				+ "</head>"
				+ "<body>";

		HTML += content != null ? content : "";

		HTML += "</body>";
		HTML += "</html>";

		Log.e("DEBUG", "HTML "+HTML);
		Log.e("DEBUG", "BASE URL file://"+getExternalFilesDir(null));

		if(url!=null) {
			mWebview.loadUrl(url);
		}else  if(html!=null)    {
			mWebview.loadDataWithBaseURL("file://"+getExternalFilesDir(null), html, "text/html",  "utf-8", null);
		}else{
			mWebview.loadDataWithBaseURL("file://"+getExternalFilesDir(null), HTML, "text/html",  "utf-8", null);
		}

		if(bgColor!=null) {
			// All-digit values, with an optional minus, are parsed as a long and cast to int so
			// unsigned ARGB works: "4278190080" (0xFF000000) becomes -16777216, opaque black.
			// Anything else goes to Color.parseColor, which accepts forms such as "#RRGGBB" or
			// colour names.
			mWebview.setBackgroundColor(bgColor.matches("-?\\d+") ? (int) Long.parseLong(bgColor) : Color.parseColor(bgColor));
		} else if(ThemeManager.getInstance().getProperty("theme_html_bg_color")!=null) {
			mWebview.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_html_bg_color"));
		}else{		
			mWebview.setBackgroundColor(getResources().getColor(R.color.html_bg));
		}

		// Software rendering is requested from API 11 (HONEYCOMB) on, the level where setLayerType
		// exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}    	
	}

	/**
	 * pause and resume are required by StopActivity and do nothing here; finishActivity just
	 * closes the activity.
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

}
