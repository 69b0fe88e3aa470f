package com.aldenor.blesdk.service;

/**
 * Tells the caller of BleScan.startScan / BleScanService.startScan how the scan started and when
 * the service went away.
 */
public interface BleScanServiceCallBack {

    void onSuccessStartScan();

    void onErrorStartScan(String message);

    void onScanServiceDestroyed();
}
