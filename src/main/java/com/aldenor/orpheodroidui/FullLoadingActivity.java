/*
 * Shows a loading screen while a background thread brings the application's data up to date, then
 * opens the next screen. onCreate picks a three-part Lottie animation when its asset files exist,
 * and otherwise keeps the default progress layout; it then starts the thread that runs loadData.
 * The steps loadData, downloadApplication, loadApplication, downloadTours and downloadTourAssets
 * are chained through asynchronous callbacks. Together they fetch or read the application,
 * register servers, set up theme and translations, choose a server, and fetch each tour and its
 * assets. A shared count of finished tours triggers startNextActivity, and any failure along the
 * way ends in an error popup that closes the activity.
 */
package com.aldenor.orpheodroidui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.tourml.DataDownloadTourML;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.IO;

/**
 * Full Loading Activity
 *
 * This Activity display the application loading and do the synchronization of the data offline
 */
public class FullLoadingActivity extends Activity {

    /** Loading thread */
    private Thread loadingThread;

    /** Data Persistence */
    private IDataPersistence dataPersistence;

    /** Data download */
    private DataDownloadTourML dataDownload;

    /** Default layout */
    private RelativeLayout defaultLayout;

    /** Progress bar for download information */
    private ProgressBar progressBar;

    /** Informations */
    private TextView infos;

    /** Lottie layout */
    private RelativeLayout lottieLayout;

    /** Lottie view */
    private LottieAnimationView lottieViewIntro;
    /**
     * Plays after the intro and repeats; each of its repeats marks that at least one full cycle
     * has been shown.
     */
    private LottieAnimationView lottieViewLoop;
    /**
     * Plays once, started from startNextActivity after the loop has completed a cycle; its end
     * releases the move to the next screen.
     */
    private LottieAnimationView lottieViewOutro;

    /** ID of the application */
    private String applicationID = null;

    /**
     * Set only in onCreate when all three animation assets exist; startNextActivity reads it to
     * decide whether to wait for the animations.
     */
    private boolean useLottie = false;
    /**
     * Written by the loop animation's repeat callback and read by the polling thread in
     * startNextActivity; volatile makes the UI thread's write visible to that thread.
     */
    private volatile boolean lottieAnimationLoopFinished = false;
    /**
     * Written by the outro animation's end callback and polled by the same background thread, for
     * the same visibility reason.
     */
    private volatile boolean lottieAnimationOutroFinished = false;

    // =========================================================================
    //
    //  ACTIVITY LIFECYCLE
    //
    // =========================================================================

    /**
     * Loading activity when starting
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The three Lottie views and the default layout all come from R.layout.loading, so the
        // layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading);

        // Initialize the view
        defaultLayout = (RelativeLayout) findViewById(R.id.loading_default_layout);
        infos = (TextView) findViewById(R.id.loading_infos);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress_circle);

        lottieLayout = (RelativeLayout) findViewById(R.id.loading_lottie_layout);
        lottieViewIntro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_intro);
        lottieViewLoop = (LottieAnimationView) findViewById(R.id.loading_lottie_view_loop);
        lottieViewOutro = (LottieAnimationView) findViewById(R.id.loading_lottie_view_outro);

        // Lottie
        {
            String animationIntro = "loading_animation_intro.json";
            String animationLoop = "loading_animation_loop.json";
            String animationOutro = "loading_animation_outro.json";
            // All three files are required: the intro hands over to the loop and the loop to the
            // outro. If any one is missing, the default layout with its progress bar stays visible
            // and useLottie stays false.
            if ( IO.isAssetExists(this, animationIntro) && IO.isAssetExists(this, animationLoop) && IO.isAssetExists(this, animationOutro) ) {
                useLottie = true;

                defaultLayout.setVisibility(View.INVISIBLE);
                lottieLayout.setVisibility(View.VISIBLE);

                lottieViewIntro.setAnimation(animationIntro);
                // The intro plays once so that its end callback fires and starts the loop.
                lottieViewIntro.loop(false);
                lottieViewLoop.setAnimation(animationLoop);
                lottieViewLoop.loop(true);
                lottieViewOutro.setAnimation(animationOutro);
                lottieViewOutro.loop(false);

                // The intro's end is the only place that starts the loop animation.
                lottieViewIntro.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Starting the loop here, not in onCreate, keeps intro and loop in
                        // sequence; the loop's start callback then hides the intro.
                        lottieViewLoop.playAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        Log.e("DEBUG", "onAnimationRepeat");
                    }
                });

                lottieViewLoop.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The loop view becomes visible only when it actually starts, so the intro
                        // frame stays on screen until the hand-over.
                        lottieViewLoop.setVisibility(View.VISIBLE);
                        lottieViewIntro.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        // The flag flips on the first repeat, so the outro waits for at least one
                        // full loop cycle, even if the data finishes loading earlier.
                        lottieAnimationLoopFinished = true;
                    }
                });

                lottieViewOutro.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The loop view is hidden here but not stopped; it keeps repeating under
                        // the outro.
                        lottieViewOutro.setVisibility(View.VISIBLE);
                        lottieViewLoop.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // This is the last signal the waiting thread in startNextActivity needs
                        // before it opens the languages screen.
                        lottieAnimationOutroFinished = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                // Only the intro is started directly; the loop and the outro depend on the
                // callbacks above and on startNextActivity.
                lottieViewIntro.playAnimation();
            }
        }

        // Thread loading data
        loadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // loadData and the steps it calls begin on this thread rather than the UI thread.
                // That is why they change views only through runOnUiThread.
                loadData();
            }
        });
        // Starting the load right away means data work runs alongside the intro animation.
        loadingThread.start();
    }

    /**
     * Called when the activity is destroyed
     * Used for interrupt the thread when the activity closed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != loadingThread) {
            // Interrupts only the thread started in onCreate.
            loadingThread.interrupt();
        }
    }

    /**
     * Called when the activity is resume
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the focus on window change
     * @param hasFocus hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Both resource flags, neo and neo_disable_power_button, must be true for the focus-loss
        // handling below to run.
        if(getResources().getBoolean(R.bool.neo)) {
            // NEO SPECIFIC
            // For close the power menu display on the power button.
            if (getResources().getBoolean(R.bool.neo_disable_power_button)) {
                if (!hasFocus) {
                    // Losing focus, for example when the system power menu opens, triggers a
                    // broadcast that asks the system to close its dialogs.
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(closeDialog);
                }
            }
        }
    }

    // =========================================================================
    //
    //  DATA FLOW
    //
    // 1. load data
    // 2. download application and save
    // 3. download server assets
    // 4. start next activity , language of application
    //
    // =========================================================================

    /**
     * Step 1. load data, check if application saved and if network is enable
     */
    private void loadData() {
        // The persistence object is created here on the loading thread and then shared by every
        // later step and callback.
        dataPersistence = new DataFilesPersistence(this);

        // Initialize the data download
        dataDownload = new DataDownloadTourML();

        // Get the application ID
        applicationID = dataPersistence.getApplicationId();

        // Check data and network
        if (dataPersistence.isApplicationSaved(applicationID) && !Connection.isInternetConnected(this)) {
            // The cached copy is used only when it exists and there is no connection. With a
            // connection the application is always downloaded again, and the cache is the fallback
            // on failure.
            loadApplication();
        }
        else {
            // If internet available download the application
            downloadApplication();
        }

    }

    /**
     * Step 2. Download application
     */
    private void downloadApplication() {
        // Connectivity is checked again because loadData also comes here when nothing is saved;
        // with no connection and no cache, only the error popup remains.
        if (Connection.isInternetConnected(this)) {
            // This runs on the loading thread, so the text is set on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infos.setText(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_data_synchro"));
                }
            });
            // The request path is the persisted server URI plus "app/" and the application ID. For
            // ID 42 with version ID 7 the path ends in "app/42?versionID=7"; without a version ID
            // the query is left off.
            String url = dataPersistence.getServerURI() + "app/" + applicationID ;
            if ( dataPersistence.getVersionId() != null )
                url += "?versionID=" + dataPersistence.getVersionId();
            Log.d("DEBUG", "downloadApplication ***"+url+"***");
            dataDownload.downloadApplication(this, url, dataPersistence, new DownloadHandler() {
                @Override
                public void onFailure(Throwable error) {
                    // A failed download still proceeds with a previously saved copy of the
                    // application; the error popup appears only when no copy exists.
                    if (dataPersistence.isApplicationSaved(applicationID)) {
                        loadApplication();
                    }
                    else {
                        displayError(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                                TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
                    }
                }

                @Override
                public void onDownloadedApplication() {
                    Log.d("DEBUG", "download application success ");
                    // The next step reads the application back through persistence, so a fresh
                    // download and the cached path both continue the same way.
                    loadApplication();
                }
            });

        }
        else {
            displayError(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                    TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
        }
    }

    /**
     * Step 3. Load application
     */
    private void loadApplication() {
        Log.d("DEBUG", "loadApplication");
        // The application is handed over through a PersistenceHandler callback; a null application
        // ends the chain here with no error and no next activity.
        dataPersistence.getApplicationById(applicationID, new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(final Application application) {

                // Every later step (servers, theme, translations, tours) depends on this non-null
                // application.
                if(application != null) {
                    Log.d("DEBUG", "application id : " + application.getId());

                    Log.d("DEBUG", "download assets");

                    // Add server from metadata
                    if ( application.getApplicationMetadata() != null ) {
                        if ( application.getApplicationMetadata().getConfigList() != null ) {
                            // Each config with properties becomes a candidate server.
                            // "server_local_ip" and "server_local_uri" are matched ignoring case,
                            // and if a name repeats, the last value wins.
                            for (Config config: application.getApplicationMetadata().getConfigList()) {
                                if ( config.getPropertySet() != null && config.getPropertySet().getList() != null) {
                                    Server s = new Server();
                                    for(Property p : config.getPropertySet().getList()) {
                                        if ( p.getName().equalsIgnoreCase("server_local_ip")) {
                                            s.setIp(p.getProperty());
                                        }
                                        if ( p.getName().equalsIgnoreCase("server_local_uri")) {
                                            s.setUri(p.getProperty());
                                        }
                                    }

                                    // If Server is valid, add the server in the manager
                                    if ( s.getUri() != null && s.getIp() != null ) {
                                        ServerManager.getInstance().addServer(s);
                                    }
                                }
                            }
                        }

                        // Add also the AldeNor server in the ServerManager
                        Server s = new Server();
                        s.setName("AldeNor");
                        s.setUri(dataPersistence.getServerURI());
                        s.setIp(getResources().getString(R.string.server_ip));
                        ServerManager.getInstance().addServer(s);
                    }

                    // Init the theme in the manager
                    ThemeManager.getInstance(getApplicationContext()).init(application);

                    // Init the translations in the manager
                    TranslationManager.getInstance(getApplicationContext()).init(application);

                    // Check the servers
                    ServerManager.getInstance().checkServers(new ServerHandler() {
                        @Override
                        public void onCheckedServers(final Server serveur) {

                            if ( serveur != null ) {
                                // Server is validated
                                dataDownload.downloadAssetsApplication(FullLoadingActivity.this, application, dataPersistence, new DownloadHandler() {
                                    @Override
                                    public void onDownloadedAssetsTask() {
                                        super.onDownloadedAssetsTask();
                                        // Step 4. download tour
                                        downloadTours(application, serveur);
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        super.onFailure(error);
                                        displayError(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                                                TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
                                    }
                                });
                            }
                            else {
                                // Download tours for the application
                                downloadTours(application, serveur);
                            }
                        }
                    });
                }

            }

            @Override
            public void onFailure(Throwable error) {
                displayError(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                        TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
            }
        });
    }

    /**
     * Each tour either downloads through the given server or, when the server is null, must
     * already be saved; either way it goes on to downloadTourAssets, which raises the shared
     * count.
     */
    private void downloadTours(final Application application, final Server serveur) {

        // Each tour is handled independently and its callbacks may complete in any order. Only the
        // shared counter decides when loading is finished, or an empty list below.
        for (final TourRef tourRef : application.getTourRefList()) {
            Log.e("DEBUG", "DL tour "+tourRef.getId());

            // If server is null take in cache
            if (serveur != null) {
                // The tour URL is the server's URI plus the tour's path, plus the version query
                // when a version ID is saved.
                String url = serveur.getUri() + tourRef.getPath();
                if ( dataPersistence.getVersionId() != null )
                    url += "?versionID=" + dataPersistence.getVersionId();

                // Replace the uri the server with the server local uri
                url = url.replace(dataPersistence.getServerURI(), serveur.getUri());
                dataDownload.downloadTour( FullLoadingActivity.this, url, dataPersistence, new DownloadHandler() {
                    @Override
                    public void onDownloadedTour() {
                        downloadTourAssets(application, serveur, tourRef);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        displayError(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                                TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
                    }
                });
            }
            else {
                // In the cache path, a single tour that was never saved raises the error popup,
                // while the other tours keep being processed.
                if (dataPersistence.isTourSaved(tourRef.getId()))  {
                    downloadTourAssets(application, serveur, tourRef);
                }
                else {
                    displayError(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                            TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
                }
            }
        }

        // With no tour to download, loading is finished at once.
        if (application.getTourRefList().isEmpty()) {
            // The count in downloadTourAssets can never equal zero after an increment, so an empty
            // tour list needs this direct call to finish loading.
            startNextActivity();
        }
    }

    /** Nb tour download */
    private int toursDownloaded = 0;

    /**
     * Reads the saved tour and counts it as finished once all its asset sources are stored,
     * downloading any that are missing first. When the count equals the size of the tour list,
     * startNextActivity runs. With three tours, only the third completion, in whatever order,
     * reaches 3 and moves on.
     */
    private void downloadTourAssets(final Application application, Server serveur, TourRef tourRef) {

        // Step 5 download assets
        dataPersistence.getTourById(tourRef.getId(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(final Tour tour) {
                // A null tour is not counted, so the total is reached only when every tour loads
                // as non-null.
                if(tour != null) {
                    if ( tour.getAssetList() != null ) {
                        boolean allAssetsDL = true;
                        for(Asset asset : tour.getAssetList()) {

                            // An asset with a null or empty source list needs nothing and does not
                            // clear the flag.
                            if ( asset.getSourceList() != null && asset.getSourceList().size() > 0 ) {
                                for (Source source : asset.getSourceList()) {
                                    // A single missing source is enough to send the whole tour
                                    // through downloadAssetsTour; that call is given the full
                                    // tour, not just the missing sources.
                                    if ( !dataPersistence.isSourceSaved(source.getUri())) {
                                        allAssetsDL = false;
                                    }
                                }
                            }

                        }

                        // Test if all assets are downloaded
                        if (allAssetsDL) {
                            // The tour is already complete on disk, so it counts at once without
                            // any download.
                            toursDownloaded++;
                            if ( toursDownloaded == application.getTourRefList().size() ) {
                                startNextActivity();
                            }
                        }
                        else {
                            dataDownload.downloadAssetsTour(FullLoadingActivity.this, tour, dataPersistence, new DownloadHandler() {
                                @Override
                                public void onDownloadedAssetsTask() {
                                    // Counts the tour only after its asset download succeeds; a
                                    // failure raises the popup and never counts.
                                    toursDownloaded++;
                                    if ( toursDownloaded == application.getTourRefList().size() ) {
                                        startNextActivity();
                                    }
                                }

                                @Override
                                public void onProgressDownloadAssetsTask(Integer... values) {
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    displayError(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                                            TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
                                }

                                @Override
                                public void onCancelDownloadAssetsTask() {
                                }
                            });
                        }
                    }
                    else {
                        // A tour with no asset list has nothing to fetch and counts as finished
                        // straight away.
                        toursDownloaded++;
                        if ( toursDownloaded == application.getTourRefList().size() ) {
                            startNextActivity();
                        }
                    }

                }
            }

            @Override
            public void onFailure(Throwable error) {
                displayError(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed"),
                        TranslationManager.getInstance(FullLoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem"));
            }
        });

    }

    /**
     * Error on download / load application
     * @param title title
     * @param message message
     */
    private void displayError(final String title, final String message) {
        // Callers are background threads and download callbacks, so the popup is built on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding the progress circle shows that loading has stopped while the popup is
                // open.
                progressBar.setVisibility(View.GONE);

                // Display the popup asking the user to exit the application
                Popup popup = new Popup(FullLoadingActivity.this);
                // With the cancel button hidden, OK is the only way out of the popup, and it
                // closes the activity.
                popup.hideCancelButton();
                popup.show(title, message, new Popup.IPopupButtonListener() {
                    @Override
                    public void onOk() {
                            finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

    /**
     * Start the next activity, the language activity
     */
    private void startNextActivity() {
        Log.d("DEBUG", "startNextActivity");

        // A non-empty "theme_loading_animation" theme property sends the user to LottieActivity
        // with that JSON, skipping the built-in animations and the language screen at this step.
        String lottieJSON = ThemeManager.getInstance().getPropertyString("theme_loading_animation");
        if ( lottieJSON != null && lottieJSON.length() > 0 ) {
            // DL animation custom
            Intent intent = new Intent(FullLoadingActivity.this, LottieActivity.class);
            // finish() after starting the next screen removes the loading activity, so going back
            // does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("LOTTIE_JSON", lottieJSON);
            startActivity(intent);
            finish();
        }
        else {
            // DL animation default
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Without the built-in animations, the languages screen opens at once from
                    // this thread.
                    if ( useLottie )
                    {
                        // Polls every 100 ms until the loop has repeated once. An interrupt only
                        // prints its trace and the loop goes on, so the wait ends only when the
                        // flag is set.
                        while(!lottieAnimationLoopFinished) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // playAnimation has to run on the UI thread, while the waiting stays on
                        // this background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lottieViewOutro.playAnimation();
                            }
                        });


                        // Waits the same way for the outro's end callback, so the screen changes
                        // only after the outro finishes.
                        while(!lottieAnimationOutroFinished) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The languages screen is opened from this background thread once any
                    // animation wait is over.
                    Intent intent = new Intent(FullLoadingActivity.this, LanguagesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }).start();
        }
    }
}
