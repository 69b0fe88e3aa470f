package com.aldenor.blesdk.model.scan;

import com.aldenor.blesdk.model.BadgageTrigger;
import com.aldenor.blesdk.model.Beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Badging trigger paired with ScanBeacon copies of the one beacon its config names;
 * lastBadgingTime starts at 0.
 */
public class ScanBadgage extends BadgageTrigger {

    public static int RE_ENABLE_BADGING_AFTER_MS = 5 * 1000;
    public List<ScanBeacon> scanBeacons = new ArrayList<ScanBeacon>();
    public long lastBadgingTime = 0;

    public ScanBadgage(BadgageTrigger badgageTrigger, List<Beacon> listBeacon) {
        this.setConfigBeacon(badgageTrigger.getConfigBeacon());
        this.setIdDispositif(badgageTrigger.getIdDispositif());
        this.setUuid(badgageTrigger.getUuid());
        // With no beacon list or no config, scanBeacons stays empty and both range checks return
        // false.
        if(listBeacon == null || badgageTrigger.getConfigBeacon() == null)
            return;
        //We check the list of beacon to find the one assigned to this Badagge and add it to the list
        for(Beacon beacon : listBeacon) {
            // Every listed beacon with a matching uuid is added, so duplicate uuids give several
            // ScanBeacons sharing one config.
            if(badgageTrigger.getConfigBeacon().getUuidBeacon().equals(beacon.getUuid())) {
                this.scanBeacons.add(new ScanBeacon(beacon, badgageTrigger.getConfigBeacon()));
            }
        }

    }

    public boolean isInRange() {
        int count = 0;
        for(ScanBeacon sb : scanBeacons) {
            if(sb.isInRange())
                count++;
        }
        //At least one beacon must be in range
        return (count < 1) ? false : true;
    }

    /**
     * True as soon as any one beacon is out of range, even while another is still in range.
     */
    public boolean isOutOfRange() {
        int count = 0;
        for(ScanBeacon sb : scanBeacons) {
            if(sb.isOutOfRange())
                count++;
        }
        //At least one beacon must be out of range
        return (count < 1) ? false : true;
    }

}
