package com.aldenor.orpheodroidcontroller.download;

/**
 * Callbacks of an {@link IDataDownload}. Every method does nothing by default, so a caller
 * overrides only the ones it needs.
 */
public class DownloadHandler {

    public void onDownloadedApplication() {
    }

    public void onDownloadedTour() {
    }

    public void onDownloadedTourSet() {
    }

    public void onDownloadedAssetsTask() {
    }

    public void onCancelDownloadAssetsTask() {
    }

    /**
     * @param values percent, KB done, KB total, KB/s, seconds left
     */
    public void onProgressDownloadAssetsTask(Integer... values) {
    }

    public void onFailure(Throwable error) {
    }
}
