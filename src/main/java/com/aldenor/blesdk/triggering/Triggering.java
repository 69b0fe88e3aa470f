/*
 * Turns each beacon reading (uuid plus RSSI) into at most one Trigger, an id with an action name,
 * or into null. processBeacon routes the uuid through the badge, portail and sub-zone maps in that
 * order. The chosen handler counts the reading as in or out against the beacon's configured RSSI
 * thresholds on the shared ScanBeacon. It then compares the entity's range state with its
 * triggered list, so an entry or exit fires once rather than on every reading. A portail with a
 * next portail instead runs a timed comparison: once both are in range, samples are collected per
 * portail, and after the timeout the higher mean decides an AREA_CHANGE. Each step is broadcast as
 * a debug Intent, and clearAllTriggered resets sub-zone and portail state and all beacon counts.
 */
package com.aldenor.blesdk.triggering;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Dispositif;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanBeacon;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance keeps its triggered lists and calculation maps across calls, so every reading of a
 * scan session must reach the same object for entries and exits to be detected.
 */
public class Triggering {

    /**
     * The check against this value is strictly greater, so a sample taken exactly 2700 ms after
     * the start does not yet end a pair calculation.
     */
    private static final int TIMEOUT_PASSING_ZONE_CALCULATION_MS = 2700;

    /**
     * Result of one reading: id is the badge's device id or the zone id of the sub-zone or
     * portail, and action is the toString of a BleScan.ACTION value. As a non-static inner class
     * it can only be created through a Triggering instance.
     */
    public class Trigger {

        public String id;
        public String action;

        public Trigger(String id, String action) {
            this.id = id;
            this.action = action;
        }
    }

    private List<Zone> mZones = new ArrayList<>();
    private List<Dispositif> mDispositifs = new ArrayList<>();

    /**
     * Keyed by beacon uuid; a uuid present in several maps is handled only by the first one
     * processBeacon checks. The constructor replaces all three with the caller's maps, so the same
     * map objects are shared with the caller.
     */
    private HashMap<String, ScanBadgage> mMappingBeaconBadgage = new HashMap<>();
    private HashMap<String, ScanPortail> mMappingBeaconPortails = new HashMap<>();
    private HashMap<String, ScanSousZone> mMappingBeaconSousZones = new HashMap<>();

    /**
     * Entities whose IN has fired and whose OUT has not; membership is what stops a repeated IN on
     * every later in-range reading.
     */
    private List<ScanBadgage> badgesTriggered = new ArrayList<>();
    private List<ScanSousZone> sousZonesTriggered = new ArrayList<>();
    private List<ScanPortail> portailsTriggered = new ArrayList<>();
    /**
     * Start time per portail of a running pair calculation; both portails of a pair get an entry
     * together and lose them together, and a portail with an entry cannot start another pair.
     */
    private HashMap<ScanPortail, Long> startPortailProcessCalulation = new HashMap<>();
    /**
     * Samples of the current calculation per portail; a list is replaced by an empty one when its
     * portail starts a pair and is otherwise left in place after the decision.
     */
    private HashMap<ScanPortail, List<RssiTimestamped>> portailRssis = new HashMap<>();

    /**
     * Used only to send the debug broadcasts.
     */
    private Context context;

    /**
     * One RSSI sample with the time it was taken; the averaging reads only rssi.
     */
    private class RssiTimestamped {

        public int rssi;
        public long timestamp;

        public RssiTimestamped(int rssi, long timestamp) {

            this.rssi = rssi;
            this.timestamp = timestamp;
        }
    }

    /**
     * Returns null when the uuid is in none of the maps, when the handler fires nothing, or when a
     * handler throws; the exception is only printed.
     */
    public Trigger processBeacon(String uuid, int rssi, byte[] scanRecord) {

        try {


            ScanBadgage badge = mMappingBeaconBadgage.get(uuid);
            if (badge != null) {
                return processBadge(uuid, badge, rssi);
            }

            ScanPortail portail = mMappingBeaconPortails.get(uuid);
            if (portail != null) {
                return processPortail(uuid, portail, rssi);
            }

            ScanSousZone sousZone = mMappingBeaconSousZones.get(uuid);
            if (sousZone != null) {
                return processSousZone(uuid, sousZone, rssi);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;

    }

    public Triggering(Context context, List<Zone> zones, List<Dispositif> dispositifs, HashMap<String, ScanBadgage> mappingBeaconBadgage, HashMap<String, ScanPortail> mappingBeaconPortails, HashMap<String, ScanSousZone> mappingBeaconSousZones) {
        this.context = context;
        this.mZones = zones;
        this.mDispositifs = dispositifs;
        this.mMappingBeaconBadgage = mappingBeaconBadgage;
        this.mMappingBeaconSousZones = mappingBeaconSousZones;
        this.mMappingBeaconPortails = mappingBeaconPortails;
    }

    private Trigger processBadge(String uuidBeacon, ScanBadgage badge, int rssi) {

        Trigger trigger = null;

        ScanBeacon mScanBeacon = null;
        // When several beacons of the badge share the uuid, the loop keeps the last one.
        if (badge.scanBeacons != null) {
            for (ScanBeacon scanBeacon : badge.scanBeacons) {
                if (scanBeacon.getUuid().equals(uuidBeacon)) {
                    mScanBeacon = scanBeacon;
                }
            }
        }
        if (mScanBeacon != null) {
            BeaconConfig config = null;
            // Without a config or a config uuid the reading is neither counted nor evaluated, so
            // no trigger can result.
            if (badge.getConfigBeacon() != null && badge.getConfigBeacon().getUuidBeacon() != null) {
                config = badge.getConfigBeacon();
                if (config.getUuidBeacon().equals(mScanBeacon.getUuid())) {
                    // Readings between the two thresholds count neither way. Example with rssiIn
                    // -70 and rssiOut -85: -65 counts in, -90 counts out, -80 changes nothing.
                    if (rssi >= config.getRssiIn()) {
                        mScanBeacon.addCountIn();
                    } else if (rssi < config.getRssiOut()) {
                        mScanBeacon.addCountOut();
                    }
                }

                // These checks run even when the config uuid differs from this beacon, so range
                // state already reached can still fire here.
                if (badge.isInRange() && !badgesTriggered.contains(badge)) {
                    sendDebugMessage("trigger IN badge " + badge.getIdDispositif());
                    badge.lastBadgingTime = System.currentTimeMillis();
                    badgesTriggered.add(badge);
                    Log.e("DEBUG", "1 "+badge.lastBadgingTime);
                    trigger = new Trigger(badge.getIdDispositif(), BleScan.ACTION.BADGING_DEVICE.toString());
                } else if (badge.isInRange() && badgesTriggered.contains(badge) && System.currentTimeMillis() > badge.lastBadgingTime + ScanBadgage.RE_ENABLE_BADGING_AFTER_MS) {
                    Log.e("DEBUG", "2 "+badge.lastBadgingTime);
                    sendDebugMessage("RE trigger IN badge " + badge.getIdDispositif());
                    badge.lastBadgingTime = System.currentTimeMillis();
                    trigger = new Trigger(badge.getIdDispositif(), BleScan.ACTION.BADGING_DEVICE.toString());
                } else if (badgesTriggered.contains(badge) && badge.isOutOfRange()) {
                    sendDebugMessage("trigger OUT badge " + badge.getIdDispositif());
                    badgesTriggered.remove(badge);
                    trigger = new Trigger(badge.getIdDispositif(), BleScan.ACTION.DEBADGING_DEVICE.toString());
                }
            }
        }

        return trigger;
    }

    private Trigger processSousZone(String uuidBeacon, ScanSousZone sousZone, int rssi) {

        Trigger trigger = null;

        ScanBeacon mScanBeacon = null;
        if (sousZone.scanBeacons != null) {
            for (ScanBeacon scanBeacon : sousZone.scanBeacons) {
                if (scanBeacon.getUuid().equals(uuidBeacon)) {
                    mScanBeacon = scanBeacon;
                }
            }
        }

        // Every config with this beacon's uuid counts the reading, so duplicate configs count it
        // more than once. Unlike badges, no entry or exit is evaluated when the beacon or configs
        // are missing.
        if (mScanBeacon != null && sousZone.getConfigBeacons() != null && sousZone.getConfigBeacons().size() != 0) {
            for (BeaconConfig mConfig : sousZone.getConfigBeacons()) {
                if (mConfig.getUuidBeacon().equals(mScanBeacon.getUuid())) {
                    if (rssi >= mConfig.getRssiIn()) {
                        mScanBeacon.addCountIn();
                    } else if (rssi < mConfig.getRssiOut()) {
                        mScanBeacon.addCountOut();
                    }
                }
            }

            // IN and OUT alternate per sub-zone through sousZonesTriggered; there is no periodic
            // re-trigger here.
            if (sousZone.isInRange() && !sousZonesTriggered.contains(sousZone)) {
                sendDebugMessage("trigger IN sousZone " + sousZone.getIdZone());
                sousZonesTriggered.add(sousZone);
                trigger = new Trigger(sousZone.getIdZone(), BleScan.ACTION.ENTERING_SUBAREA.toString());
            } else if (sousZonesTriggered.contains(sousZone) && sousZone.isOutOfRange()) {
                sendDebugMessage("trigger OUT sousZone " + sousZone.getIdZone());
                sousZonesTriggered.remove(sousZone);
                trigger = new Trigger(sousZone.getIdZone(), BleScan.ACTION.LEAVING_SUBAREA.toString());
            }
        }

        return trigger;
    }

    private Trigger processPortail(String uuidBeacon, ScanPortail portail, int rssi) {

        ScanBeacon mScanBeacon = null;
        if (portail.scanBeacons != null) {
            for (ScanBeacon scanBeacon : portail.scanBeacons) {
                if (scanBeacon.getUuid().equals(uuidBeacon)) {
                    mScanBeacon = scanBeacon;
                }
            }
        }
        if (mScanBeacon != null && portail.getConfigBeacons() != null && portail.getConfigBeacons().size() != 0) {
            for (BeaconConfig mConfig : portail.getConfigBeacons()) {
                if (mConfig.getUuidBeacon().equals(mScanBeacon.getUuid())) {
                    if (rssi >= mConfig.getRssiIn()) {
                        mScanBeacon.addCountIn();

                    } else if (rssi < mConfig.getRssiOut()) {
                        mScanBeacon.addCountOut();

                    }
                }
            }

            // The reading is also counted on this beacon against any config of the next portail
            // with the same uuid, so one reading can be counted twice with different thresholds.
            ScanPortail mnextPortail = getPortailByUUID(portail.getUuidNextPortail());
            if (mnextPortail != null) {

                for (BeaconConfig mConfig : mnextPortail.getConfigBeacons()) {
                    if (mConfig.getUuidBeacon().equals(mScanBeacon.getUuid())) {
                        if (rssi >= mConfig.getRssiIn()) {
                            mScanBeacon.addCountIn();
                        } else if (rssi < mConfig.getRssiOut()) {
                            mScanBeacon.addCountOut();
                        }
                    }
                }

                // Do we begin the calculation process to find in which zone the user is?
                if (portail.isInRange() && mnextPortail.isInRange() && !startPortailProcessCalulation.containsKey(portail) && !startPortailProcessCalulation.containsKey(mnextPortail)) {

                    // Both start times are taken back to back; either one passing the timeout lets
                    // a later sample end the pair.
                    startPortailProcessCalulation.put(portail, System.currentTimeMillis());
                    startPortailProcessCalulation.put(mnextPortail, System.currentTimeMillis());

                    sendDebugMessage("start calculation for portails " + portail.getIdZone() + " <-> " + mnextPortail.getIdZone());

                    // Fresh sample lists for this pair only; another pair may be calculating.
                    portailRssis.put(portail, new ArrayList<RssiTimestamped>());
                    portailRssis.put(mnextPortail, new ArrayList<RssiTimestamped>());
                }

                // Process the calculation step and add RSSI to the list
                if (startPortailProcessCalulation.containsKey(portail)) {

                    RssiTimestamped rssiTimestamp = new RssiTimestamped(rssi, System.currentTimeMillis());
                    // Samples are added only when this portail's own beacon is read, so each list
                    // holds readings of its own portail.
                    portailRssis.get(portail).add(rssiTimestamp);

                    sendDebugMessage("RSSI "+rssi+" from "+mScanBeacon.getUuid()+" for "+portail.getIdZone());

                    // Check if we are in timeout; only a reading whose next portail is also
                    // being calculated decides, as a chained portail may be in another pair.
                    if (startPortailProcessCalulation.containsKey(mnextPortail) && (System.currentTimeMillis() - startPortailProcessCalulation.get(portail) > TIMEOUT_PASSING_ZONE_CALCULATION_MS || System.currentTimeMillis() - startPortailProcessCalulation.get(mnextPortail) > TIMEOUT_PASSING_ZONE_CALCULATION_MS)) {

                        // Reached on the first sample after more than
                        // TIMEOUT_PASSING_ZONE_CALCULATION_MS (2700 ms) from the start.
                        float averagePortail = getAverageRssisPortail(portail);
                        float averageNextPortail = getAverageRssisPortail(mnextPortail);

                        // Trigger
                        if (averageNextPortail >= averagePortail) {

                            sendDebugMessage("trigger IN nextPortail " + mnextPortail.getIdZone());
                            // Removing both start times ends the pair, so a later reading with
                            // both in range starts a new calculation.
                            startPortailProcessCalulation.remove(portail);
                            startPortailProcessCalulation.remove(mnextPortail);
                            sendDebugMessage("End calculation process");

                            return new Trigger(mnextPortail.getIdZone(), BleScan.ACTION.AREA_CHANGE.toString());

                        } else {
                            sendDebugMessage("trigger IN portail "+portail.getIdZone());

                            startPortailProcessCalulation.remove(portail);
                            startPortailProcessCalulation.remove(mnextPortail);
                            sendDebugMessage("End calculation process");

                            return new Trigger(portail.getIdZone(), BleScan.ACTION.AREA_CHANGE.toString());
                        }

                    }



                }

            } else {

                // Without a next portail the portail acts alone: only its first in-range reading
                // fires, with the action chosen by getSortie and by whether its zone has a parent.
                if (portail.isInRange() && !portailsTriggered.contains(portail)) {
                    sendDebugMessage("trigger IN portail " + portail.getIdZone());
                    portailsTriggered.add(portail);
                    if (portail.getSortie()) {
                        return new Trigger(portail.getIdZone(), BleScan.ACTION.LEAVING_SUBAREA.toString());
                    } else if (!portail.getSortie()) {
                        if (isSousZone(portail.getIdZone())) {
                            return new Trigger(portail.getIdZone(), BleScan.ACTION.ENTERING_SUBAREA.toString());
                        } else {
                            return new Trigger(portail.getIdZone(), BleScan.ACTION.AREA_CHANGE.toString());
                        }
                    }
                } else if (portailsTriggered.contains(portail) && portail.isOutOfRange()) {
                    // Leaving range fires nothing here; it only re-arms the portail so its next
                    // in-range reading can fire again.
                    sendDebugMessage("trigger OUT portail " + portail.getIdZone());
                    portailsTriggered.remove(portail);

                }
            }
        }
        // Reached while a pair is still collecting, when nothing fired, or when the beacon or
        // configs are missing.
        return null;
    }

    /**
     * True when a zone with this id has a non-empty parent id; an id matching no zone is treated
     * as a top-level area.
     */
    private boolean isSousZone(String idZone) {

        for(Zone zone:mZones){
            if(idZone.equals(zone.getId()) && zone.getIdParent() != null && zone.getIdParent().length()>0){
                return true;
            }
        }

        return false;
    }

    /**
     * True when the zone with id idZone lists lastIDTriggered among its sub-zones; the child ids
     * are compared ignoring case, the zone id exactly.
     */
    private boolean isParentOf(String idZone, String lastIDTriggered) {

        for(Zone zone:mZones){
            if(idZone.equals(zone.getId())){

                for(String idChild:zone.getSubzones()){
                    if(idChild.equalsIgnoreCase(lastIDTriggered)){
                        return true;
                    }
                }

            }
        }

        return false;
    }

    private void sendDebugMessage(String debug) {

        // Receivers registered for BleScan.BROADCAST_ACTION_FILTER get the text in the
        // INTENT_EXTRA_DEBUG_MESSAGE extra.
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE, debug);
        context.sendBroadcast(intent);
    }

    /**
     * Linear search comparing uuids ignoring case; returns the first match in HashMap iteration
     * order, which is unspecified, or null when none matches.
     */
    private ScanPortail getPortailByUUID(String nextPortailUUID) {
        for (ScanPortail portail : mMappingBeaconPortails.values()) {
            if (portail.getUuid().equalsIgnoreCase(nextPortailUUID)) {
                return portail;
            }
        }

        return null;
    }

    /**
     * Resets the counters raised by addCountIn and addCountOut for every beacon of every badge.
     */
    private void clearCountBadges() {

        for (ScanBadgage scanBadgage : mMappingBeaconBadgage.values()) {
            for (ScanBeacon beacon : scanBadgage.scanBeacons) {
                beacon.clearCount();
            }
        }

    }

    /**
     * Same reset for every beacon of every sub-zone.
     */
    private void clearCountSousZones() {
        for (ScanSousZone scanSousZone : mMappingBeaconSousZones.values()) {
            for (ScanBeacon beacon : scanSousZone.scanBeacons) {
                beacon.clearCount();
            }
        }
    }

    /**
     * Same reset for every beacon of every portail.
     */
    private void clearCountPortails() {
        for (ScanPortail scanPortail : mMappingBeaconPortails.values()) {
            for (ScanBeacon beacon : scanPortail.scanBeacons) {
                beacon.clearCount();
            }
        }
    }

    /**
     * Plain mean of the first getNbSamplesRssiAverage() samples in this portail's list. Each pass
     * adds sample k exactly k+1 times and divides by k+1, so every term is just that sample.
     * Example with 3 samples -60, -70, -80: the terms are -80, -70 and -60, the sum is -210, and
     * the result is -70. A list with fewer samples gives the mean of those it has. Only the next
     * portail's list can be empty; it gives 0/0, which is NaN, and the next portail loses.
     */
    private float getAverageRssisPortail(ScanPortail portail) {

        List<RssiTimestamped> rssis = portailRssis.get(portail);

        float averageRssiBeacon = 0;

        // Capped at the portail's configured count and taken from the start of the list; with 5
        // configured and 8 collected, only the first 5 are used.
        int nbSamplesAveraged = Math.min(portail.getNbSamplesRssiAverage(), rssis.size());
        int nbSamplesAveragedSaved = nbSamplesAveraged;
        // Index of the sample handled in this pass, walking from the last used sample back to 0,
        // while nbSamplesAveragedSaved stays one above it.
        int nbSamplesAveragedToProcess = nbSamplesAveraged - 1;

        while (nbSamplesAveragedToProcess >= 0) {

            float rssiAddedSaved = 0;

            for (int i=0;i<nbSamplesAveragedSaved;i++) {
                rssiAddedSaved += rssis.get(nbSamplesAveragedToProcess).rssi;
            }

            rssiAddedSaved /= nbSamplesAveragedSaved;
            averageRssiBeacon += rssiAddedSaved;

            // One debug broadcast for each sample used.
            sendDebugMessage("rssi pondered added "+rssis.get(nbSamplesAveragedToProcess).rssi+" ("+nbSamplesAveragedSaved+")"+" for "+portail.getIdZone());

            nbSamplesAveragedSaved--;
            nbSamplesAveragedToProcess--;
        }

        averageRssiBeacon /= nbSamplesAveraged;

        sendDebugMessage("averageRssbeacon "+averageRssiBeacon+" for "+portail.getIdZone());

        return averageRssiBeacon;
    }

    /**
     * Badge triggered state, badging times and any running pair calculation are kept, so a badge
     * that fired IN stays triggered after this call.
     */
    public void clearAllTriggered() {
        sousZonesTriggered.clear();
        portailsTriggered.clear();
        clearCountBadges();
        clearCountPortails();
        clearCountSousZones();
    }
}
