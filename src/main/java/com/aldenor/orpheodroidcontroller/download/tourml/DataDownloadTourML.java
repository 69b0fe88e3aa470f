/*
 * Fetches TourML tours, applications and tour sets through TourMLApi, stores them with the given
 * IDataPersistence and reports each outcome to the DownloadHandler. For tours and applications it
 * also works out which assets still need their files. It queues those assets in a
 * DownloadAssetsTask, adding local-file rewrites for images embedded in web stops. Every task
 * started is kept in downloadAssetsTasks, which pause, resume, stop and the status queries search
 * by task id, ignoring case. Saves that are given a null PersistenceHandler are not waited on, so
 * success can be reported before the save result is known.
 */
package com.aldenor.orpheodroidcontroller.download.tourml;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DataDownloadTourML is a {@link com.aldenor.orpheodroidcontroller.download.IDataDownload} implementation for TourML
 */
public class DataDownloadTourML implements IDataDownload {

    private String TAG = "DEBUG";

    /**
     * Holds every asset task this object has started, in start order. Entries are added in
     * startDownloadAssetsTask and never removed in this class, so several tasks can share an id
     * and the id lookups below act on all of them.
     */
    private List<DownloadAssetsTask> downloadAssetsTasks = new ArrayList<DownloadAssetsTask>();

    public DataDownloadTourML() {
    }

    /**
     * @return the path of assets folder
     */
    public String getPathDownloadAssets(Context context) {
        // The trailing slash lets callers append a file name directly; for an external files dir
        // "/data/x/files" this returns "/data/x/files/assets/".
        return context.getExternalFilesDir(null).getPath() + "/assets/";
    }

    /**
     * @return the path of zips folder
     */
    public String getPathDownloadZips(Context context) {
        return context.getExternalFilesDir(null).getPath() + "/zips/";
    }

    @Override
    public void downloadTour(final Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {

        final TourMLApi tourmlApi = new TourMLApi();

        tourmlApi.getTour(url.replace(dataPersistence.getServerURI(),ServerManager.getInstance().getCheckedServer().getUri()), new TourMLApiHandler() {
            @Override
            public void onGetTour(Tour tour) {

                if (tour != null) {
                    // The save gets no handler, so onDownloadedTour fires without waiting for the
                    // save to finish or fail.
                    dataPersistence.saveTour(tour, null);
                    handler.onDownloadedTour();
                } else {
                    handler.onFailure(new Error("Tour is null"));
                    Log.e(TAG, "tour is null");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                handler.onFailure(t);
            }
        });
    }

    @Override
    public void downloadAssetsApplication(final Context context, final Application application, final IDataPersistence dataPersistence, final DownloadHandler handler) {

        if (application != null) {
            if (application.getAssetList() != null) {
                // The application is saved before its assets are filtered, again without a
                // callback.
                dataPersistence.saveApplication(application, null);
                Log.e(TAG, "NUmber of asset to DL  : " + application.getAssetList().size());

                List<Asset> listAsset = new ArrayList<Asset>();

                // An asset is queued when it has at least one source and at least one of its
                // sources is not yet saved. With sources A saved and B unsaved, the asset is
                // queued whole. Assets with a null or empty source list are never queued.
                for (Asset a : application.getAssetList()) {
                    if (a.getSourceList() != null && a.getSourceList().size() > 0) {
                        boolean assetAlreadyExists = true;
                        for (Source s : a.getSourceList()) {
                            if (!dataPersistence.isSourceSaved(s.getUri())) {
                                assetAlreadyExists = false;
                            }
                        }
                        if (!assetAlreadyExists) {
                            listAsset.add(a);
                        }
                    }
                }

                startDownloadAssetsTask(getPathDownloadAssets(context), getPathDownloadZips(context), dataPersistence, application.getId(), listAsset, handler);
            } else {
                // A null asset list counts as a finished download, and no task is recorded for
                // this id.
                handler.onDownloadedAssetsTask();
            }
        } else {
            handler.onFailure(new Throwable("Error during downloading assets of tour (tour is null)"));
        }
    }

    @Override
    public void downloadAssetsTour(final Context context, final Tour tour, final IDataPersistence dataPersistence, final DownloadHandler handler) {
        if (tour != null) {
            if (tour.getAssetList() != null) {
                dataPersistence.saveTour(tour, null);
                Log.e(TAG, "NUmber of asset to DL  : " + tour.getAssetList().size());

                List<Asset> listAsset = new ArrayList<Asset>();

                // Same filter as for applications: queue an asset unless every one of its sources
                // is already saved.
                for (Asset a : tour.getAssetList()) {
                    if (a.getSourceList() != null && a.getSourceList().size() > 0) {
                        boolean assetAlreadyExists = true;
                        for (Source s : a.getSourceList()) {
                            if (!dataPersistence.isSourceSaved(s.getUri())) {
                                assetAlreadyExists = false;
                            }
                        }
                        if (!assetAlreadyExists) {
                            listAsset.add(a);
                        }
                    }
                }

                // Images of web stops are rewritten to local files and queued for download first
                boolean toChange = false;
                for (Stop s : tour.getStopList()) {
                    // Each stop is expected to have a non-null view and, for web stops, a non-null
                    // asset ref list; only refs used as "web_content" are rewritten.
                    if (s.getView().equals("web_stop")) {
                        for (AssetRef ref : s.getAssetRefList()) {
                            for (Asset a : tour.getAssetList()) {
                                if (ref.getId().equals(a.getId()) && ref.getUsage().equals("web_content")) {
                                    // Only the first content entry of the matched asset is read
                                    // and later overwritten.
                                    String data = a.getContentList().get(0).getData();
                                    // Group 1 is the alt text and group 2 the src. Only img tags
                                    // written exactly as img alt="..." src="..." (alt first,
                                    // double quotes) are picked up.
                                    Pattern p = java.util.regex.Pattern.compile("img alt=\"(.*?)\" src=\"(.*?)\"");
                                    if (p != null) {
                                        Matcher m = p.matcher(data);
                                        m.matches();
                                        while (m.find()) {
                                            String url = m.group(2);
                                            if (url != null) {
                                                // The local name is the text after the last '/'. For
                                                // "//cdn.example/img/a.png" this is "a.png"; with no
                                                // '/' at all, lastIndexOf gives -1 and the whole url
                                                // is kept.
                                                String imgName = url.substring(url.lastIndexOf('/') + 1, url.length());
                                                // String.replace swaps every occurrence of this url
                                                // in the content, not only the matched tag.
                                                data = data.replace(url, "file:///" + getPathDownloadAssets(context) + imgName);

                                                // The generated asset carries only a source list,
                                                // with no id or content.
                                                Asset asset = new Asset();

                                                List<Source> sourceList = new ArrayList<Source>();
                                                Source source = new Source();
                                                if (url.contains("http")) {
                                                    source.setUri(url);
                                                } else {
                                                    source.setUri("http:" + url);
                                                }
                                                sourceList.add(source);
                                                asset.setSourceList(sourceList);

                                                // Inserting at index 0 puts embedded images ahead of
                                                // the filtered assets. Each later image goes ahead
                                                // of the earlier ones, so images end up in reverse
                                                // order of appearance.
                                                listAsset.add(0, asset);
                                            }
                                        }
                                        a.getContentList().get(0).setData(data);
                                        // Set once any web_content ref matched, even if no image
                                        // was found, so the tour is then saved a second time.
                                        toChange = true;
                                    }
                                }
                            }
                        }
                    }
                }

                if (toChange == true) {
                    dataPersistence.saveTour(tour, new PersistenceHandler() {
                        @Override
                        public void onSuccessSaveTour(Tour savedTour) {
                            Log.e(TAG, "onSuccessSaveTour");
                            // The task id comes from the tour returned by the save, and the
                            // download starts only after the rewritten content is stored. A failed
                            // save stops here and starts no task.
                            startDownloadAssetsTask(getPathDownloadAssets(context), getPathDownloadZips(context), dataPersistence, savedTour.getId(), listAsset, handler);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            Log.e(TAG, "Error : " + error.toString());
                            handler.onFailure(error);
                        }
                    });
                } else {
                    startDownloadAssetsTask(getPathDownloadAssets(context), getPathDownloadZips(context), dataPersistence, tour.getId(), listAsset, handler);
                }
            } else {
                handler.onDownloadedAssetsTask();
            }
        } else {
            handler.onFailure(new Throwable("Error during downloading assets of tour (tour is null)"));
        }
    }

    /**
     * An empty list reports completion at once and records no task, so isAssetsTaskDownloading and
     * isAssetsTaskDownloaded then stay false for that id.
     */
    private void startDownloadAssetsTask(String pathDownloadAssets, String pathDownloadZip, IDataPersistence dataPersistence, String id, List<Asset> listAsset, DownloadHandler handler) {
        if (listAsset.size() > 0) {
            // Each task gets its own ThreadControl.
            DownloadAssetsTask dl = new DownloadAssetsTask(id, pathDownloadAssets, pathDownloadZip, listAsset, new ThreadControl(), dataPersistence, handler);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On API 11 and up, tasks go through AsyncTask.SERIAL_EXECUTOR, so a second task
                // waits until the first one ends.
                dl.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                dl.execute();
            }
            // The task is recorded after it was started, so it is findable by id only once
            // execution has been requested.
            downloadAssetsTasks.add(dl);
        } else {
            handler.onDownloadedAssetsTask();
        }
    }

    @Override
    public void pauseDownloadAssetsTask(String id) {

        // Pause if the task is already running
        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask task : downloadAssetsTasks) {
                // Every task whose id matches, ignoring case, is paused; a null id matches
                // nothing.
                if (task != null && id != null && task.getTaskID().equalsIgnoreCase(id)) {
                    task.pause();
                }
            }
        }
    }

    @Override
    public void stopDownloadAssetsTask(String idTour) {

        // Stop if the task is already running
        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask task : downloadAssetsTasks) {
                if (task != null && idTour != null) {
                    Log.e(TAG, "tour " + idTour + "/task " + task.getTaskID());
                    // Matching ignores case, and all tasks with that id are stopped, not just the
                    // latest.
                    if (task.getTaskID().equalsIgnoreCase(idTour)) {
                        task.stop();
                    }
                }
            }
        }
    }

    @Override
    public void resumeDownloadAssetsTask(String id) {
        // This log reads the list size before the null check below.
        Log.e(TAG, "resumeDownloadTour downloadAssetsTasks size " + downloadAssetsTasks.size());
        // Resume if the task is not running
        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask task : downloadAssetsTasks) {
                if (task != null && id != null && task.getTaskID().equalsIgnoreCase(id)) {
                    task.resume();
                }
            }
        }
    }

    @Override
    public void downloadApplication(final Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {
        Log.e(TAG, "downloadApplication");
        final TourMLApi tourmlApi = new TourMLApi();
        // Unlike tours and tour sets, the application url is used without swapping in the checked
        // server URI.
        tourmlApi.getApplication(url, new TourMLApiHandler() {
            @Override
            public void onGetApplication(Application application) {
                Log.e(TAG, "onGetApplication");
                if (application != null) {
                    // The save is not waited on before onDownloadedApplication is reported.
                    dataPersistence.saveApplication(application, null);
                    handler.onDownloadedApplication();
                } else {
                    handler.onFailure(new Error("Application is null"));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "onFailure onGetApplication");
                handler.onFailure(t);
            }
        });
    }

    @Override
    public void downloadTourSet(final Context context, String url, final IDataPersistence dataPersistence, final DownloadHandler handler) {
        Log.e(TAG, "downloadTourSet");
        final TourMLApi tourmlApi = new TourMLApi();
        // Same server URI swap as in downloadTour.
        tourmlApi.getTourSet(url.replace(dataPersistence.getServerURI(),ServerManager.getInstance().getCheckedServer().getUri()), new TourMLApiHandler() {
            @Override
            public void onGetTourSet(TourSet tourset) {
                Log.e(TAG, "onGetTourSet");
                if (tourset != null) {
                    Log.e(TAG, "nb tourRefs : " + tourset.getListTour().size());
                    // The tour set is saved without a callback. getTours below is still called
                    // when tourset is null, and what happens then is up to TourMLApi.
                    dataPersistence.saveTourSet(tourset, null);
                }
                Log.e(TAG, "getTours");
                tourmlApi.getTours(tourset, new TourMLApiHandler() {
                    @Override
                    public void onGetTours(List<Tour> tours) {
                        Log.e(TAG, "onGetTours");
                        if (tours != null) {
                            Log.e(TAG, "nb tours : " + tours.size());
                            // A one-element array lets the anonymous save handlers record an
                            // error, since captured locals cannot be reassigned.
                            final Throwable[] saveError = {null};
                            for (Tour tour : tours) {
                                // Each save reports before the next one starts. The first failed
                                // save ends in onFailure instead of onDownloadedTourSet.
                                dataPersistence.saveTour(tour, new PersistenceHandler() {
                                    @Override
                                    public void onSuccessSaveTour(Tour savedTour) {
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        error.printStackTrace();
                                        // Only the first failure is kept; later ones are just
                                        // printed.
                                        if (saveError[0] == null) saveError[0] = error;
                                    }
                                });
                            }
                            if (saveError[0] != null) {
                                // The first save error is reported instead of success, and no
                                // onDownloadedTourSet follows.
                                handler.onFailure(saveError[0]);
                                return;
                            }
                            try {
                                // An exception thrown by the handler's own success callback is
                                // passed to its onFailure.
                                handler.onDownloadedTourSet();
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.onFailure(e);
                            }
                        } else {
                            handler.onFailure(new Error("Tours are null"));
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "onFailure onGetTours");
                        handler.onFailure(t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "onFailure onGetTourSet");
                handler.onFailure(t);
            }
        });
    }

    @Override
    public boolean isAssetsTaskDownloading(String idTour) {
        Log.e(TAG, "isAssetsTourDownloading ");
        // if the task has been added, it means it`s running
        if (downloadAssetsTasks != null) {
            // Matches any task with this id that was ever started here, whatever its state,
            // because tasks stay in the list after they stop or finish.
            for (DownloadAssetsTask task : downloadAssetsTasks) {
                if (task != null && idTour != null && task.getTaskID().equalsIgnoreCase(idTour)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isAssetsTaskDownloaded(String idTour) {
        Log.e(TAG, "isAssetsTourDownloaded ");
        // only a task that has ended with every asset downloaded counts
        if (downloadAssetsTasks != null) {
            for (DownloadAssetsTask task : downloadAssetsTasks) {
                if (task != null && idTour != null && task.getTaskID().equalsIgnoreCase(idTour) && task.isDownloaded()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void stopDownloadAssetsTasks() {
        if (downloadAssetsTasks != null) {
            // Stops every recorded task regardless of id; the list itself is left as is, so the
            // status queries still find them.
            for (DownloadAssetsTask task : downloadAssetsTasks) {
                if (task != null) {
                    task.stop();
                }
            }
        }
    }
}
