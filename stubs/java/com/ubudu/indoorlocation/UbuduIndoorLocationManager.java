// Stand-in for the Ubudu indoor-location SDK (not served): a plain manager that takes its settings
// and starts at once; with no beacon ranging behind it, it never reports a position.
package com.ubudu.indoorlocation;

public class UbuduIndoorLocationManager {

    public void setRangingScanPeriods(long foregroundMs, long backgroundMs) {
    }

    public void setRangingBetweenScanPeriods(long foregroundMs, long backgroundMs) {
    }

    public void setIndoorLocationDelegate(UbuduIndoorLocationDelegate delegate) {
    }

    public void setAutomaticServiceRestart(boolean enabled) {
    }

    public void setPedestrianDeadReckoningEnabled(boolean enabled) {
    }

    public void setParticleFilteringEnabled(boolean enabled) {
    }

    public void start(UbuduStartCallback callback) {
        callback.success();
    }

    public void stop() {
    }
}
