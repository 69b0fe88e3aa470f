/*
 * Tracks one beacon's consecutive in-range and out-of-range readings against the thresholds of its
 * BeaconConfig. addCountIn and addCountOut each reset the opposite counter, so isInRange and
 * isOutOfRange judge unbroken runs of readings rather than totals.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;

public class ScanBeacon extends Beacon {

    private int countIn = 0, countOut = 0;
    private BeaconConfig config;

    public ScanBeacon(Beacon beacon, BeaconConfig config) {
        super();
        this.setConfiguredWithMac(beacon.getConfiguredWithMac());
        this.setDescription(beacon.getDescription());
        this.setMajor(beacon.getMajor());
        this.setMinor(beacon.getMinor());
        this.setModele(beacon.getModele());
        this.setPhotos(beacon.getPhotos());
        this.setPosition(beacon.getPosition());
        this.setRefreshRate(beacon.getRefreshRate());
        this.setTxPowerLevel(beacon.getTxPowerLevel());
        this.setUuid(beacon.getUuid());

        this.config = config;
    }

    /**
     * Example: with an RSSI in count of 3, three calls in a row make isInRange true, but one
     * addCountOut in between starts the run again from zero.
     */
    public void addCountIn() {
        countIn++;
        countOut = 0;
    }

    public void addCountOut() {
        countOut++;
        countIn = 0;
    }

    public void clearCount() {
        countIn = 0;
        countOut = 0;
    }

    public boolean isInRange() {
        if(countIn >= config.getRssiInCount().intValue())
            return true;
        else
            return false;
    }

    /**
     * Out of range also requires not being in range, so the two results never both hold.
     */
    public boolean isOutOfRange() {
        if(!isInRange() && countOut >= config.getRssiOutCount().intValue())
            return true;
        else
            return false;
    }

}
