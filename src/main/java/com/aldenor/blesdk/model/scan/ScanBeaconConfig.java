/*
 * Pairs a beacon's configured RSSI thresholds with two per-instance counters, both starting at
 * zero.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.BeaconConfig;

public class ScanBeaconConfig extends BeaconConfig{

	public int countIn = 0;
	public int countOut = 0;
	
	
	/**
	 * Fills this instance from the given config's getters through setters; a null config throws
	 * NullPointerException.
	 */
	public ScanBeaconConfig(BeaconConfig config) {
		setRssiIn(config.getRssiIn());
		setRssiOut(config.getRssiOut());
		setRssiInCount(config.getRssiInCount());
		setRssiOutCount(config.getRssiOutCount());
		setUuidBeacon(config.getUuidBeacon());
	}
	
	public boolean isInRange(){return true;}
	public boolean isOutOfRange(){return true;}
}
