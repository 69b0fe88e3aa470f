/*
 * Builds a portail trigger ready for scanning by copying every setting from a PortailTrigger and
 * pairing each known Beacon with each BeaconConfig that names its UUID. isInRange and isOutOfRange
 * count the paired beacons in each state and compare that count with the trigger's minimums; the
 * two tests are independent, so both can be true at once.
 */
package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.PortailTrigger;

import java.util.ArrayList;
import java.util.List;

public class ScanPortail extends PortailTrigger {

    public List<ScanBeacon> scanBeacons = new ArrayList<ScanBeacon>();

    public ScanPortail(PortailTrigger portailTrigger, List<Beacon> listBeacon) {
        this.setConfigBeacons(portailTrigger.getConfigBeacons());
        this.setIdZone(portailTrigger.getIdZone());
        this.setNbMinBeaconConsiderInRange(portailTrigger.getNbMinBeaconConsiderInRange());
        this.setNbMinBeaconConsiderOutOfRange(portailTrigger.getNbMinBeaconConsiderOutOfRange());
        this.setNbSamplesRssiAverage(portailTrigger.getNbSamplesRssiAverage());
        this.setSortie(portailTrigger.getSortie());
        this.setUuid(portailTrigger.getUuid());
        this.setUuidNextPortail(portailTrigger.getUuidNextPortail());
        if(listBeacon == null || portailTrigger.getConfigBeacons() == null)
            return;
        //We check the list of beacon to find the one assigned to this Portail
        for(Beacon beacon : listBeacon) {
            // The nested loop adds one ScanBeacon per matching beacon and config pair, so a beacon
            // named by two configs is tracked twice, with separate counters.
            for(BeaconConfig bc : portailTrigger.getConfigBeacons()) {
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
        // Example: a minimum of 2 with three beacons, two of them in range, gives true; a minimum
        // of 0 gives true even with no beacons.
        if(count >= this.getNbMinBeaconConsiderInRange().intValue())
            return true;
        else
            return false;
    }

    public boolean isOutOfRange() {
        int count = 0;
        for(ScanBeacon sb : scanBeacons) {
            if(sb.isOutOfRange())
                count++;
        }
        if(count >= this.getNbMinBeaconConsiderOutOfRange().intValue())
            return true;
        else
            return false;
    }

}
