/*
 * Contract for fetching the application, tour and tour set documents from a url, and then their
 * assets. Results are stored through the given IDataPersistence and reported through
 * DownloadHandler callbacks. An asset download is addressed afterwards by a string id, which the
 * pause, resume, stop and status methods take.
 */
package com.aldenor.orpheodroidcontroller.download;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Downloads the application, tours and their assets from the content server into the persistence.
 */
public interface IDataDownload {

    void downloadApplication(Context context, String url, IDataPersistence dataPersistence, DownloadHandler handler);

    void downloadTour(Context context, String url, IDataPersistence dataPersistence, DownloadHandler handler);

    void downloadTourSet(Context context, String url, IDataPersistence dataPersistence, DownloadHandler handler);

    void downloadAssetsApplication(Context context, Application application, IDataPersistence dataPersistence, DownloadHandler handler);

    void downloadAssetsTour(Context context, Tour tour, IDataPersistence dataPersistence, DownloadHandler handler);

    /**
     * Takes the string id of one asset download; resume, stop and the two status checks take the
     * same id.
     */
    void pauseDownloadAssetsTask(String id);

    void resumeDownloadAssetsTask(String id);

    void stopDownloadAssetsTask(String id);

    void stopDownloadAssetsTasks();

    boolean isAssetsTaskDownloading(String id);

    boolean isAssetsTaskDownloaded(String id);
}
