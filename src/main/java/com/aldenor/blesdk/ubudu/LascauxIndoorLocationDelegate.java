package com.aldenor.blesdk.ubudu;

import android.content.Context;
import android.content.Intent;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.service.BleScanService;
import com.ubudu.indoorlocation.UbuduBeacon;
import com.ubudu.indoorlocation.UbuduIndoorLocationDelegate;
import com.ubudu.indoorlocation.UbuduPositionUpdate;
import com.ubudu.indoorlocation.UbuduZone;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Custom {@link UbuduIndoorLocationDelegate} implementation
 */
public class LascauxIndoorLocationDelegate implements UbuduIndoorLocationDelegate {

    private final long IN_ZONE_CONFIRMATION_TIMER = 4000L;
    private final long OUTSIDE_ZONE_CANCELLATION_TIMER = 3000L;
    private String zoneToTrigger = null;
    private Timer inZoneTimer;
    private Timer outsideZoneTimer;
    private Context mContext;

    public LascauxIndoorLocationDelegate(Context context) {
        mContext = context;
    }

    @Override
    public void positionChanged(UbuduPositionUpdate position) {
        List<UbuduZone> zones = position.getCurrentZones();
        // Only the first current zone is used, and an empty list counts as being outside every
        // zone.
        onZoneChanged(zones.size() > 0 ? zones.get(0) : null);
    }

    @Override
    public void closestBeaconChanged(UbuduPositionUpdate position) {

    }

    @Override
    public void closestZoneChanged(UbuduPositionUpdate position) {

    }

    @Override
    public void zonesChanged(List<UbuduZone> zones) {

    }

    /**
     * Debounces zone changes. A zone counts as entered only after it has been reported for 4000 ms
     * without a different zone replacing it, and an exit is confirmed only after 3000 ms of
     * reports with no zone. Timer tasks run on their own threads, so zoneToTrigger is read and
     * written outside the caller's thread; the exit task and this method share the object's lock.
     */
    private synchronized void onZoneChanged(final UbuduZone zone) {

        // We change the zone values
        if(zone == null) {

            sendDebugMessage("OUTSIDE_ZONES");

            // We make sure it has been out of the zone for at least x seoncds before notifying that we may have exited it.
            if (outsideZoneTimer != null) outsideZoneTimer.cancel();
            final Timer exitTimer = outsideZoneTimer = new Timer();
            outsideZoneTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Clearing zoneToTrigger lets a later report of the same zone start a fresh
                    // confirmation. Cancelling inZoneTimer drops any entry still pending. A zone
                    // report that came meanwhile dropped this timer, and then nothing is cleared.
                    synchronized (LascauxIndoorLocationDelegate.this) {
                        if (outsideZoneTimer != exitTimer) return;
                        zoneToTrigger = null;
                        if (inZoneTimer != null) inZoneTimer.cancel();
                    }
                }
            }, OUTSIDE_ZONE_CANCELLATION_TIMER);

        } else {

            // Any zone report aborts a pending exit.
            if (outsideZoneTimer != null) outsideZoneTimer.cancel();
            outsideZoneTimer = null;
            // Repeated reports of the current zone keep the running timer instead of restarting
            // it.
            if (!zone.name().equals(zoneToTrigger)) {
                // We entered a zone
                zoneToTrigger = zone.name();

                sendDebugMessage("entering " + zone.name());

                // We make sure we have been in the zone for at least x seconds before actually triggering a notification.
                if (inZoneTimer != null) inZoneTimer.cancel();
                inZoneTimer = new Timer();
                inZoneTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Fires only if, during the 4000 ms, no different zone replaced
                        // zoneToTrigger and no confirmed exit cleared it.
                        if (zone.name().equals(zoneToTrigger)) {
                            if (BleScanService.currentZone != null) {
                                if (BleScanService.currentZone.equals("Z3")) {
                                    // When the sub-zone changes, LEAVING is broadcast for the
                                    // previous one before ENTERING the new one. Nothing is left
                                    // when there is no previous sub-zone or when it is the same
                                    // zone.
                                    if (BleScanService.currentSousZone != null && !BleScanService.currentSousZone.equals(zone.name())) {
                                        Intent leaving = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                                        leaving.putExtra(BleScan.INTENT_EXTRA_ACTION, BleScan.ACTION.LEAVING_SUBAREA.toString());
                                        leaving.putExtra(BleScan.INTENT_EXTRA_ID, BleScanService.currentSousZone);
                                        mContext.sendBroadcast(leaving);
                                    }
                                    Intent entering = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                                    entering.putExtra(BleScan.INTENT_EXTRA_ACTION, BleScan.ACTION.ENTERING_SUBAREA.toString());
                                    entering.putExtra(BleScan.INTENT_EXTRA_ID, zone.name());
                                    mContext.sendBroadcast(entering);
                                    // Stored last, so the next confirmed entry can announce
                                    // leaving this sub-zone.
                                    BleScanService.currentSousZone = zone.name();
                                }
                            }
                        }
                    }
                }, IN_ZONE_CONFIRMATION_TIMER);
            }
        }
    }

    @Override
    public void closestNavigablePointChanged(UbuduPositionUpdate npoPositionUpdate) {

    }

    @Override
    public void beaconsUpdated(List<UbuduBeacon> ubuduBeacons) {

    }

    @Override
    public void mapChanged(String mapName, int mapLevel) {

        sendDebugMessage("mapChanged " + mapName + "/" + mapLevel);
    }

    private void sendDebugMessage(String msg) {
        Intent i = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        i.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE, msg);
        mContext.sendBroadcast(i);
    }
}
