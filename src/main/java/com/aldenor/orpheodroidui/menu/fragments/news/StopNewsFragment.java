/*
 * Shows a stop's HTML content in a WebView over a background image, and keeps the action bar title
 * and back button in step with the WebView's history. onCreateView sets up the WebView, then
 * starts a worker thread. That thread resolves the background image, reads the stop's properties
 * into content, bgColor and textColor, and posts the action bar update and the page load back to
 * the UI thread. loadWebView wraps the content in a minimal HTML page. The back button reloads
 * that same page and sets clearHistory, so the WebViewClient wipes the history once loading
 * finishes and the button is hidden again.
 */
package com.aldenor.orpheodroidui.menu.fragments.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.Image;

public class StopNewsFragment extends MenuFragment implements IMenuActionBar {

    private ImageView mBackground;
    private WebView mWebview;
    /**
     * Set by the action bar back listener and reset in onPageFinished, so history is cleared only
     * after the reloaded page has finished loading.
     */
    private boolean clearHistory = false;
    /**
     * Taken from the stop's "html" property; when it stays null the generated page has an empty
     * body.
     */
    String content = null;
    /**
     * Raw "poi_bg_color" property string; null or "0" makes loadWebView fall back to
     * R.color.html_bg.
     */
    String bgColor = null;
    String textColor = "white";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        // The elapsed time logged below covers only setup up to starting the worker thread, not
        // the background loading.
        long t = System.currentTimeMillis();
        Log.e("DEBUG", "onCreateView StopMapFragment");
        View layout = inflater.inflate(R.layout.stop_html, container, false);

        mBackground = (ImageView) layout.findViewById(R.id.stop_html_background_imageview);
        mWebview = (WebView) layout.findViewById(R.id.stop_html_webview);

        mWebview.setWebViewClient(new BrowserWebViewClient());

        // enable javascript
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Page scripts get DOM storage, and web database files go under the app's private
        // "databases" directory.
        String databasePath = mContext.getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        mWebview.getSettings().setDatabasePath(databasePath);
        mWebview.getSettings().setDomStorageEnabled(true);

        // Lookups and property parsing run off the UI thread, and each view change is posted back
        // with runOnUiThread because views may only be touched from the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Source bgSrc = TourMLManager.getInstance().getSource(mTour, mStop, "background_image");
                String uri = null;
                if (bgSrc != null)
                    uri = bgSrc.getUri();
                // A stop-specific background wins, and the theme's "theme_html_bg_image" asset is
                // used only when the stop has no such source or its URI is null; with neither, the
                // background stays as the layout defines it.
                if (uri == null)
                    uri = ThemeManager.getInstance().getAssetUri("theme_html_bg_image");
                if (uri != null) {
                    // The URI is resolved to a stored SourceDB through the persistence callback,
                    // and the bitmap is decoded from its file path inside that callback. It is
                    // then set on the UI thread, and only when decoding succeeded.
                    dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {
                            if (sourceDB != null) {
                                final Bitmap bmp = Image.createBitmapFromAssetPaht(mContext, sourceDB.getFilePath());
                                if (bmp != null) {
                                    mParentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mBackground.setImageBitmap(bmp);
                                        }
                                    });

                                } else
                                    Log.e("DEBUG", "bmp is null");
                            }
                        }
                    });
                }


                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateActionBar();
                    }
                });

                // Each name is checked independently, so when a name repeats, the last matching
                // property wins.
                if (mStop.getPropertySet() != null) {
                    if (mStop.getPropertySet().getList() != null) {
                        for (Property property : mStop.getPropertySet().getList()) {
                            if (property.getName().equals("html"))
                                content = property.getProperty();
                            if (property.getName().equals("poi_bg_color"))
                                bgColor = property.getProperty();
                            if (property.getName().equals("poi_text_color"))
                                textColor = property.getProperty();
                        }
                    }
                }

                // Posted after the property loop so that loadWebView sees the parsed content and
                // colours.
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadWebView();
                    }
                });
            }
        }).start();

        Log.e("DEBUG", "LOAD HTML TIME = " + (System.currentTimeMillis() - t) + " ms");

        return layout;
    }

    /**
     * HTML and url are kept in fields so the back listener in updateActionBar can reload exactly
     * the same page.
     */
    private String HTML;

    private void loadWebView() {


        // Example: content "<p>Hi</p>" gives "<!DOCTYPE
        // html><html><head><title>WEBVIEW</title></head><body><p>Hi</p></body></html>".
        HTML = "<!DOCTYPE html>" +
                "<html><head><title>WEBVIEW</title></head>" +
                "<body>";
        if (content != null)
            HTML += content;
        HTML += "</body>";
        HTML += "</html>";
        Log.e("DEBUG", "HTML " + HTML);

        Log.e("DEBUG", "BASE URL file://" + mContext.getExternalFilesDir(null));
        // The base URL is the app's external files directory, so relative references inside the
        // HTML resolve against files stored there.
        url = "file://" + mContext.getExternalFilesDir(null);


        mWebview.loadDataWithBaseURL(url, HTML, "text/html", "utf-8", null);

        // bgColor is parsed as a decimal ARGB integer, so "-1" gives opaque white (0xFFFFFFFF); a
        // non-numeric value throws NumberFormatException.
        if (bgColor != null && !bgColor.equalsIgnoreCase("0")) {
            mWebview.setBackgroundColor(Integer.parseInt(bgColor));
        } else {
            mWebview.setBackgroundColor(getResources().getColor(R.color.html_bg));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the title and back button every time the fragment resumes.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any exception from clear is printed so that onStop still completes.
        try
        {
            clear();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh() {
        updateActionBar();

    }

    @Override
    public void clear() {

    }

    @Override
    public void updateActionBar() {
        // Only the fragment that MenuActivity reports as current changes the shared action bar;
        // otherwise nothing happens.
        if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {
            OrpheoActionBar actionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
            TextView textView = actionBar.getTitleTextView();
            if (mStop != null) {
                if (mStop.getTitle() != null) {

                    // Example: keycode 12 and title "Hall" display "12 - Hall".
                    if(displayKeycodeBeforeTitle && keycode != null)
                    {
                        textView.setText(keycode + " - " + mStop.getTitle());
                    }
                    else
                    {
                        textView.setText(mStop.getTitle());
                    }
                }
            }
            // The back button appears only when the WebView has history, that is, after a link was
            // followed from the generated page.
            if (mWebview.canGoBack()) {
                // HEADER
                actionBar.displayBack();
                actionBar.setOnClickBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After this reload, onPageFinished clears the history, so canGoBack
                        // becomes false and the following updateActionBar call hides the button.
                        clearHistory = true;
                        mWebview.loadDataWithBaseURL(url, HTML, "text/html", "utf-8", null);
                    }
                });
            } else {
                actionBar.hideBack();
            }
        }
    }

    private String url;

    /**
     * Returning the superclass result lets the WebView load links itself, and the action bar is
     * refreshed after each page load.
     */
    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // History is cleared before updateActionBar runs, so canGoBack already reflects the
            // reset.
            if (clearHistory == true) {
                clearHistory = false;
                view.clearHistory();
            }

            updateActionBar();
        }
    }

}
