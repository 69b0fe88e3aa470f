/*
 * Splash screen that gets the application's data, prepares servers, theme and translations,
 * fetches assets and then opens the next screen. onResume starts loadData once. loadData either
 * reads the saved application or downloads a new one, and both routes end in loadApplication.
 * loadApplication registers servers, initialises the theme and translation managers, checks the
 * servers and downloads assets, then calls startNextActivity. When the three loading animation
 * assets exist, an intro, loop and outro play in sequence. Their animator listeners, on the UI
 * thread, set volatile flags that a background thread in startNextActivity polls before it leaves
 * the screen.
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
import android.widget.Toast;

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
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.IO;

public class LoadingActivity extends Activity {

    /**
     * Filled in loadData from persistence; identifies the application to download, look up as
     * saved, or load.
     */
    private String applicationID = null;
    /**
     * Besides holding storage, a non-null value marks that the load flow has already started,
     * which onResume checks.
     */
    private IDataPersistence dataPersistence;
    private DataDownloadTourML dataDownload;
    private TextView infos;
    private ProgressBar progressBar;
    private RelativeLayout defaultLayout;
    private RelativeLayout lottieLayout;
    private LottieAnimationView lottieViewIntro;
    private LottieAnimationView lottieViewLoop;
    private LottieAnimationView lottieViewOutro;
    /**
     * True only when all three animation assets were found in onCreate; it decides whether
     * startNextActivity waits for the outro.
     */
    private boolean useLottie = false;
    /**
     * Set by the loop listener on the UI thread and read by the background thread in
     * startNextActivity, so it is volatile to make the write visible to that thread.
     */
    private volatile boolean lottieAnimationLoopFinished = false;
    /**
     * Set when the outro animation ends; the background thread polls it before opening the
     * languages screen.
     */
    private volatile boolean lottieAnimationOutroFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        this.defaultLayout = (RelativeLayout)findViewById(R.id.loading_default_layout);
        this.infos = (TextView) findViewById(R.id.loading_infos);
        this.progressBar = (ProgressBar) findViewById(R.id.loading_progress_circle);
        this.lottieLayout = (RelativeLayout)findViewById(R.id.loading_lottie_layout);
        this.lottieViewIntro = (LottieAnimationView)findViewById(R.id.loading_lottie_view_intro);
        this.lottieViewLoop = (LottieAnimationView)findViewById(R.id.loading_lottie_view_loop);
        this.lottieViewOutro = (LottieAnimationView)findViewById(R.id.loading_lottie_view_outro);

        // All three animation files must exist. If any one is missing, the default layout with its
        // progress bar stays shown and the flags are never used.
        if (IO.isAssetExists(this, "loading_animation_intro.json") && IO.isAssetExists(this, "loading_animation_loop.json") && IO.isAssetExists(this, "loading_animation_outro.json")) {

            this.useLottie = true;
            this.defaultLayout.setVisibility(View.INVISIBLE);
            this.lottieLayout.setVisibility(View.VISIBLE);
            this.lottieViewIntro.setAnimation("loading_animation_intro.json");
            // The intro and outro play once, while the loop repeats, so the loop's
            // onAnimationRepeat fires after each full pass.
            this.lottieViewIntro.loop(false);
            this.lottieViewLoop.setAnimation("loading_animation_loop.json");
            this.lottieViewLoop.loop(true);
            this.lottieViewOutro.setAnimation("loading_animation_outro.json");
            this.lottieViewOutro.loop(false);

            // Chains the animations: the intro's end starts the loop, and the loop's start hides
            // the intro.
            this.lottieViewIntro.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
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

            this.lottieViewLoop.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Showing the loop view and hiding the intro here keeps the two views from
                    // overlapping.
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
                    // The first repeat means at least one whole loop pass has played. The outro
                    // therefore cannot start before then, even if loading finished earlier.
                    lottieAnimationLoopFinished = true;
                }
            });

            this.lottieViewOutro.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The outro takes the loop's place on screen as soon as it starts.
                    lottieViewOutro.setVisibility(View.VISIBLE);
                    lottieViewLoop.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    lottieAnimationOutroFinished = true;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // Only the intro is started here; the loop and outro are started by the listener and
            // by startNextActivity.
            this.lottieViewIntro.playAnimation();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only the first resume starts the load flow; a later one leaves the running load alone.
        if (this.dataPersistence == null) {
            loadData();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only when both neo resource flags are true. Losing focus then broadcasts a request
        // to close system dialogs, which pulls focus back to this screen.
        if (getResources().getBoolean(R.bool.neo)) {
            if (getResources().getBoolean(R.bool.neo_disable_power_button)) {
                if (!hasFocus) {
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(closeDialog);
                }
            }
        }
    }

    private void loadData() {
        this.dataPersistence = new DataFilesPersistence(LoadingActivity.this);
        this.dataDownload = new DataDownloadTourML();
        this.applicationID = this.dataPersistence.getApplicationId();
        // A saved copy is used directly only when offline. Online, the application is always
        // downloaded again, and downloadApplication falls back to the saved copy if that fails.
        if (this.dataPersistence.isApplicationSaved(this.applicationID) && !Connection.isInternetConnected(LoadingActivity.this)) {
            loadApplication();
        } else {
            downloadApplication();
        }
    }

    private void downloadApplication() {
        if (Connection.isInternetConnected(LoadingActivity.this)) {
            this.infos.setText(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_data_synchro"));
            // No separator is added, so the stored server URI is joined directly to "app/". For
            // example, id 42 with version 7 gives serverURI + "app/42?versionID=7"; with no
            // version id the query part is omitted.
            String url = this.dataPersistence.getServerURI() + "app/" + this.applicationID;
            if (this.dataPersistence.getVersionId() != null) {
                url += "?versionID=" + this.dataPersistence.getVersionId();
            }
            Log.d("DEBUG", "downloadApplication ***" + url + "***");
            this.dataDownload.downloadApplication(LoadingActivity.this, url, this.dataPersistence, new DownloadHandler() {
                @Override
                public void onFailure(Throwable error) {
                    // A failed download still proceeds if an earlier copy was saved, so only a
                    // first install without data reaches the popup below.
                    if (dataPersistence.isApplicationSaved(applicationID)) {
                        loadApplication();
                    } else {
                        String title = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed");
                        Log.e("DEBUG", title + error.getMessage());
                        progressBar.setVisibility(View.GONE);
                        String message = TranslationManager.getInstance(LoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem") + "\n" + TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_ask_scan_other_project");
                        Popup popup = new Popup(LoadingActivity.this);
                        popup.show(title, message, new Popup.IPopupButtonListener() {
                            @Override
                            public void onOk() {
                                // OK returns to BootActivity with FORCE_SHOW_QRCODE set so another
                                // project can be scanned; Cancel just closes this screen.
                                Intent intent = new Intent(LoadingActivity.this, BootActivity.class);
                                intent.putExtra("FORCE_SHOW_QRCODE", true);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void onDownloadedApplication() {
                    Log.d("DEBUG", "download application success ");
                    // The download has saved the application through dataPersistence, so
                    // loadApplication reads it back from there.
                    loadApplication();
                }
            });
        } else {
            // This branch runs when loadData found no saved copy and this second connectivity
            // check also reports offline. The popup has only OK, which closes the screen.
            String title = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed");
            progressBar.setVisibility(View.GONE);
            String message = TranslationManager.getInstance(this).getTranslationForDefaultLocale("loading_internet_problem");
            Popup popup = new Popup(this);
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
    }

    private void loadApplication() {
        Log.d("DEBUG", "loadApplication");
        this.dataPersistence.getApplicationById(this.applicationID, new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(final Application application) {
                // When the saved lookup returns null, nothing further runs and the screen stays as
                // it is.
                if (application != null) {
                    Log.d("DEBUG", "application id : " + application.getId());
                    Log.d("DEBUG", "download assets");
                    if (application.getApplicationMetadata() != null) {
                        // Load servers
                        if (application.getApplicationMetadata().getConfigList() != null) {
                            for(Config config : application.getApplicationMetadata().getConfigList()) {
                                // Each config with a property list becomes one candidate server.
                                // Names are matched without case, and a repeated property keeps
                                // its last value.
                                if (config.getPropertySet() != null && config.getPropertySet().getList() != null) {
                                    Server server = new Server();
                                    for(Property p : config.getPropertySet().getList()) {
                                        if (p.getName().equalsIgnoreCase("server_local_ip")) {
                                            server.setIp(p.getProperty());
                                        }
                                        if (p.getName().equalsIgnoreCase("server_local_uri")) {
                                            server.setUri(p.getProperty());
                                        }
                                    }
                                    // A candidate is registered only when both its local IP and
                                    // URI were found; a config with just one of them is dropped.
                                    if (server.getUri() != null && server.getIp() != null) {
                                        ServerManager.getInstance().addServer(server);
                                    }
                                }
                            }
                        }

                        // When metadata exists, the default server is added after every config
                        // server. It takes the stored server URI and the IP from resources.
                        Server server = new Server();
                        server.setName("DefaultServer");
                        server.setUri(dataPersistence.getServerURI());
                        server.setIp(getResources().getString(R.string.server_ip));
                        ServerManager.getInstance().addServer(server);
                    }

                    // Theme and translations are initialised with the loaded application before
                    // the server check, so the later translation lookups and startNextActivity's
                    // theme read use its data.
                    ThemeManager.getInstance(getApplicationContext()).init(application);
                    TranslationManager.getInstance(getApplicationContext()).init(application);
                    ServerManager.getInstance().checkServers(new ServerHandler() {
                        @Override
                        public void onCheckedServers(Server server) {
                            // A null server means no reachable server was found; both branches
                            // still reach startNextActivity.
                            if (server != null) {
                                // Success and failure of the asset download both continue to the
                                // next screen, so a failed asset fetch never blocks startup.
                                dataDownload.downloadAssetsApplication(LoadingActivity.this, application, dataPersistence, new DownloadHandler() {
                                    @Override
                                    public void onDownloadedAssetsTask() {
                                        super.onDownloadedAssetsTask();
                                        startNextActivity();
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        super.onFailure(error);
                                        startNextActivity();
                                    }
                                });
                            } else {
                                // Without a server, the asset download is skipped and a short
                                // toast explains why.
                                Log.e("DEBUG", "NO SERVER AVAILABLE FOUND !");
                                String error = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_no_server_found");
                                Toast.makeText(LoadingActivity.this, error, Toast.LENGTH_SHORT).show();
                                startNextActivity();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Reading the saved application failed; the single-button popup closes the screen
                // on OK.
                String title = TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("loading_download_app_failed");
                Log.e("DEBUG", title + error.getMessage());
                progressBar.setVisibility(View.GONE);
                String message = TranslationManager.getInstance(LoadingActivity.this).getTranslationForDefaultLocale("loading_internet_problem");
                Popup popup = new Popup(LoadingActivity.this);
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

    private void startNextActivity() {
        Log.d("DEBUG", "startNextActivity");

        // A non-empty theme_loading_animation hands its JSON to LottieActivity and finishes at
        // once. The loading animation's loop and outro are not waited for on this path.
        String lottieJSON = ThemeManager.getInstance().getPropertyString("theme_loading_animation");
        if (lottieJSON != null && lottieJSON.length() > 0) {
            Intent intent = new Intent(LoadingActivity.this, LottieActivity.class);
            // NEW_TASK with CLEAR_TOP starts the next screen with activities above it in its task
            // cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LOTTIE_JSON", lottieJSON);
            startActivity(intent);
            finish();
        } else {

            // The waits sleep in steps, so they run on their own thread to keep the UI thread free
            // for the animations and their listeners.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (useLottie) {
                        // Boucle jusqu'à ce que loopFinished soit à true
                        while (!lottieAnimationLoopFinished && !isDestroyed()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Animations must be started on the UI thread, so the outro is posted
                        // there from this background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lottieViewOutro.playAnimation();
                            }
                        });

                        // Boucle jusqu'à ce que outroFinished soit à true
                        while (!lottieAnimationOutroFinished && !isDestroyed()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // The waits also end when the screen is destroyed, and then this thread
                        // ends without opening the next screen.
                        if (isDestroyed()) return;
                    }

                    // Reached directly when the loading animation is not used, or after the outro
                    // ends while the screen still exists; it opens the language selection and
                    // finishes this screen.
                    Intent intent = new Intent(LoadingActivity.this, LanguagesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }).start();
        }
    }



}
