/*
 * Builds a sous-zone trigger ready for scanning by copying a SousZoneTrigger's zone, UUID and
 * minimum counts, then pairing each known Beacon with every BeaconConfig that names its UUID.
 * Unlike the portail version, the out-of-range test first rules out being in range, so the two
 * results exclude each other.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.SousZoneTrigger;

import java.util.ArrayList;
import java.util.List;

public class ScanSousZone extends SousZoneTrigger {

    public List<ScanBeacon> scanBeacons = new ArrayList<ScanBeacon>();

    public ScanSousZone(SousZoneTrigger sousZoneTrigger, List<Beacon> listBeacon) {
        this.setConfigBeacons(sousZoneTrigger.getConfigBeacons());
        this.setIdZone(sousZoneTrigger.getIdZone());
        this.setNbMinBeaconConsiderInRange(sousZoneTrigger.getNbMinBeaconConsiderInRange());
        this.setNbMinBeaconConsiderOutOfRange(sousZoneTrigger.getNbMinBeaconConsiderOutOfRange());
        this.setUuid(sousZoneTrigger.getUuid());

        // With no beacon list or no configs, scanBeacons stays empty, so isInRange is true only
        // when the in-range minimum is 0 or less.
        if(listBeacon == null || sousZoneTrigger.getConfigBeacons() == null)
            return;
        //We check the list of beacon to find the one assigned to this SousZone
        for(Beacon beacon : listBeacon) {
            for(BeaconConfig bc : sousZoneTrigger.getConfigBeacons()) {
                if(bc.getUuidBeacon().equals(beacon.getUuid())) {
                    this.scanBeacons.add(new ScanBeacon(beacon, bc));
                }
            }
        }

    }

    public boolean isInRange() {
        int count = 0;
        for(ScanBeacon sb : scanBeacons) {
            if(sb.isInRange())
                count++;
        }
        if(count >= this.getNbMinBeaconConsiderInRange().intValue())
            return true;
        else
            return false;
    }

    public boolean isOutOfRange() {
        if(isInRange()) //If beacons are in range, we can't be out of range
            return false;
        int count = 0;
        for(ScanBeacon sb : scanBeacons) {
            if(sb.isOutOfRange())
                count++;
        }
        // Example: a minimum of 1, no beacon in range and one beacon out of range gives true.
        if(count >= this.getNbMinBeaconConsiderOutOfRange().intValue())
            return true;
        else
            return false;
    }

}
