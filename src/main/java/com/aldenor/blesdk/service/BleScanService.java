/*
 * Runs Bluetooth LE scanning as a bound Android service and turns advertisements into zone,
 * sub-zone and badging broadcasts. setData must run before startScan: it resets the tracked
 * position and builds the Triggering object that the scan callback uses for every result. Each
 * result is clamped, echoed as a debug broadcast and handed to Triggering.processBeacon. A
 * returned Trigger goes through checkAndSendTrigger, which checks it against the current zone,
 * sub-zone and badge, emits any implied leave or enter broadcasts, broadcasts the trigger itself
 * and then updates the position. The position lives in static fields, so every instance shares it.
 */
package com.aldenor.blesdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.Dispositif;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;
import com.aldenor.blesdk.triggering.Triggering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class BleScanService extends Service {

    /**
     * Position state kept in static fields; setData resets both, and checkAndSendTrigger and the
     * broadcast helpers read and write them.
     */
    public static String currentZone = "OR1";
    public static String currentSousZone = null;

    private final int CHECK_TRIGGER_MS = 2 * 1000;

    /**
     * Readings are clamped into this range before use, and a reading that ends at the lower bound
     * is then skipped.
     */
    private final int MIN_RSSI_THRESOLD_FOR_PROCESS = -90;
    private final int MAX_RSSI_THRESOLD_FOR_PROCESS = -30;

    private String TAG = "LeScanService";

    public class ServiceBinder extends Binder {
        public BleScanService getService() {
            return BleScanService.this;
        }
    }

    /**
     * Handed to every client that binds, so that client can call setData and startScan directly on
     * this instance.
     */
    private final IBinder binder = new ServiceBinder();

    //Bluetooth
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    // Triggering
    private Timer checkTriggerTimer;
    /**
     * Recorded for each trigger that has an id and an action, before validation, so they can hold
     * a trigger that was later rejected.
     */
    private String lastIDTriggered = "init";      //Store the last beacon ID triggered
    private String lastActionTriggered = "init";  //Store the last action triggered
    /**
     * Id of the device currently badged in, or null; only an accepted BADGING_DEVICE trigger sets
     * it.
     */
    private String currentBadge = null;
    private List<Zone> zones;
    private List<Dispositif> dispositifs;
    private Triggering triggering;

    private BleScanServiceCallBack callBack;

    private long timeLastScan = 0;
    private Triggering.Trigger checkTrigger = null;
    private boolean triggerIsSame = true;

    private boolean useUbuduSDK = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate BleScanService");
    }

    /**
     * Resets the remembered trigger and position to their starting values and replaces the
     * Triggering object, so any counts the previous one held are dropped; the three maps are
     * passed on to it.
     */
    public void setData(boolean useUbudu, List<Zone> zones, List<Dispositif> dispositifs,
                        HashMap<String,ScanBadgage> beaconBadgageMapping, HashMap<String, ScanPortail> beaconPortailMapping, HashMap<String, ScanSousZone> beaconsSousZoneMapping){
        //Init some value for BLE scanning strategy
        lastIDTriggered = "init";      //Store the last beacon ID triggered
        lastActionTriggered = "init";  //Store the last action triggered

        currentZone = "OR1";
        currentSousZone = null;

        this.useUbuduSDK = useUbudu;
        this.zones = zones;
        this.dispositifs = dispositifs;
        triggering = new Triggering(this, zones, dispositifs, beaconBadgageMapping, beaconPortailMapping, beaconsSousZoneMapping);
    }

    /**
     * The callback is stored first so that onDestroy can still report the end of the service even
     * when starting fails.
     */
    public boolean startScan(BleScanServiceCallBack callBack) {
        this.callBack = callBack;

        // Initializes a Bluetooth adapter: get a reference to
        // BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is looked up once and kept; the adapter is fetched again on every call.
            mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                callBack.onErrorStartScan("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            callBack.onErrorStartScan("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // Ensures Bluetooth is enabled on the device.
        if (!mBluetoothAdapter.isEnabled()) {
            callBack.onErrorStartScan("Bluetooth device is disabled.");
        }
        else {
            Log.i(TAG,"Start Scan Bluetooth LE...");

            List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
            scanFilters.add(new ScanFilter.Builder().setDeviceAddress("C4:E6:78:2D:E8:59").build());

            // Low latency mode reports advertisements as often as the platform allows; passing a
            // null filter list lets results from every advertiser reach the callback.
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            mBluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettings, mLeScanCallback);
            callBack.onSuccessStartScan();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy BleScanService");
        // The scan is stopped only if startScan got as far as obtaining an adapter.
        if(mBluetoothAdapter != null) {
            if(mBluetoothAdapter.getBluetoothLeScanner() != null)
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
        }
        if(callBack != null) callBack.onScanServiceDestroyed();
    }

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            int rssi = result.getRssi();

            // Example: -20 becomes -30 and -95 becomes -90.
            if(rssi >= MAX_RSSI_THRESOLD_FOR_PROCESS)
                rssi = MAX_RSSI_THRESOLD_FOR_PROCESS;
            if(rssi <= MIN_RSSI_THRESOLD_FOR_PROCESS) {
                rssi = MIN_RSSI_THRESOLD_FOR_PROCESS;
            }

            String address = result.getDevice().getAddress();

            // A debug broadcast goes out for every result, including those dropped below, carrying
            // the address, the clamped RSSI and the time since the previous result; because
            // timeLastScan starts at 0, the first message shows the whole current time in
            // milliseconds.
            Intent debugIntent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
            debugIntent.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE, address + " | " + rssi + " | " + (System.currentTimeMillis()-timeLastScan) + " ms");
            debugIntent.putExtra(BleScan.INTENT_EXTRA_DEBUG_RSSI, rssi);
            debugIntent.putExtra(BleScan.INTENT_EXTRA_DEBUG_ADDRESS, address);
            timeLastScan = System.currentTimeMillis();
            sendBroadcast(debugIntent);

            // Only readings stronger than -90 pass, so anything clamped to the floor, such as -95,
            // stops here.
            if (rssi > MIN_RSSI_THRESOLD_FOR_PROCESS) {
                Triggering.Trigger trig = triggering.processBeacon(address, rssi, result.getScanRecord().getBytes());
                // With useUbuduSDK set, sub-area enter or leave triggers whose id contains the
                // given marker return before checkAndSendTrigger, so they change no state and send
                // no broadcast.
                if (useUbuduSDK && trig != null && trig.id != null && (trig.action.equals(BleScan.ACTION.ENTERING_SUBAREA.toString()) || trig.action.equals(BleScan.ACTION.LEAVING_SUBAREA.toString()))){
                    if (trig.id.contains("Z3")){
                        //Do nothing, this is an Ubudu beacon and should be processed by their SDK
                        return;
                    }
                }
                checkAndSendTrigger(trig);
            }
        }
    };

    /**
     * Accepts or rejects a trigger against the current badge, sub-zone and zone. For an accepted
     * one it sends the implied leave and enter broadcasts, calls clearAllTriggered, broadcasts the
     * trigger and only then moves the position to it. Null triggers, and triggers missing an id or
     * an action, are ignored.
     */
    private void checkAndSendTrigger(Triggering.Trigger trig) {
        if(trig != null) {
            if(trig.id != null && trig.action != null) {

                lastActionTriggered = trig.action;
                lastIDTriggered = trig.id;

                // Each check below can only clear this flag; BADGING_DEVICE has no check, so it is
                // always accepted.
                boolean validated = true;

                //For the badgage
                if(trig.action.equals(BleScan.ACTION.DEBADGING_DEVICE.toString())) {
                    // Debadging is accepted only for the device currently badged; with no badge it
                    // is rejected.
                    if(currentBadge == null) {
                        validated = false;
                    }
                    else if(!currentBadge.equals(trig.id)) {
                        validated = false;
                    }
                }

                //Entering the sub zone we are already in
                if (trig.action.equals(BleScan.ACTION.ENTERING_SUBAREA.toString()) && trig.id.equals(currentSousZone)){
                    validated = false;
                }

                //For leaving the currentSubZone
                if (trig.action.equals(BleScan.ACTION.LEAVING_SUBAREA.toString())){
                    // Leaving is accepted only for the sub-zone we are in; with none it is
                    // rejected.
                    if(currentSousZone == null) {
                        validated = false;
                    }
                    else if (!currentSousZone.equals(trig.id)) {
                        validated = false;
                    }
                }

                //Change to same area / zone
                if (trig.action.equals(BleScan.ACTION.AREA_CHANGE.toString()) && trig.id.equals(currentZone)){
                    validated = false;
                }

                if(validated) {
                    //we leave the current dispositif / bagde for a new one.
                    if (trig.action.equals(BleScan.ACTION.BADGING_DEVICE.toString())) {
                        // Example: in zone A with sub-zone S1, a device whose zone S2 has parent B
                        // yields LEAVING_SUBAREA S1, AREA_CHANGE B, ENTERING_SUBAREA S2, then the
                        // BADGING_DEVICE broadcast itself.
                        Dispositif d = getDispositif(trig.id);
                        if (currentBadge != null && !currentBadge.equals(trig.id)) {
                            // The old badge is debadged before currentBadge is cleared, because
                            // triggerOutCurrentBadge reads that field for the broadcast id.
                            triggerOutCurrentBadge();
                            currentBadge = null;
                        }
                        //If there is no parent zone or if we directly enter the zone with the badging device, we need to pre-trigger the zone.
                        if (d != null && d.getZone() != null) {
                            String dispositifZoneID = d.getZone();
                            Zone z = getZone(dispositifZoneID);
                            // A zone with a parent is a sub-zone: its parent becomes the zone and
                            // the zone itself becomes the sub-zone, each announced only when it
                            // differs from the current one.
                            if (z != null && z.getIdParent() != null) {
                                if (currentSousZone != null && !z.getId().equals(currentSousZone)) {
                                    triggerOutCurrentSousZone();
                                    currentSousZone = null;
                                }
                                if (z.getIdParent() != null && !z.getIdParent().equals(currentZone)) {
                                    // currentZone is assigned before triggerInCurrentZone because
                                    // the helper broadcasts the value of that field.
                                    currentZone = z.getIdParent();
                                    triggerInCurrentZone();
                                }
                                if (!z.getId().equals(currentSousZone)) {
                                    currentSousZone = z.getId();
                                    triggerInCurrentSousZone();
                                }

                            } else if (z != null && z.getIdParent() == null && !z.getId().equals(currentZone)) {
                                // Reached for a top-level zone other than the current one: any
                                // sub-zone is left, then the zone is announced. An unknown device
                                // or zone skips all of this.
                                if (currentSousZone != null) {
                                    triggerOutCurrentSousZone();
                                    currentSousZone = null;
                                }
                                currentZone = z.getId();
                                triggerInCurrentZone();
                            }
                        }
                    }

                    //We leave the current dispositif / badge / sous zone / zone for the entering sub area.
                    if (trig.action.equals(BleScan.ACTION.ENTERING_SUBAREA.toString())){
                        // Entering a sub-area closes the badge and the current sub-zone and
                        // announces the parent zone if it differs; the new sub-zone itself is
                        // stored after the main broadcast.
                        if (currentBadge != null) {
                            triggerOutCurrentBadge();
                            currentBadge = null;
                        }
                        if (currentSousZone != null){
                            triggerOutCurrentSousZone();
                            currentSousZone = null;
                        }
                        // Example: in zone A with sub-zone S1, entering S2 whose parent is B
                        // broadcasts LEAVING_SUBAREA S1, AREA_CHANGE B, then ENTERING_SUBAREA S2.
                        Zone z = getZone(trig.id);
                        if (z != null && z.getIdParent() !=null && !z.getIdParent().equals(currentZone)) {
                            currentZone = z.getIdParent();
                            triggerInCurrentZone();
                        }
                    }

                    //We leave the current dispositif / badge / sous zone for the leaving sub area
                    if (trig.action.equals(BleScan.ACTION.LEAVING_SUBAREA.toString())){
                        // Only the badge is closed here; the check above already required the id
                        // to match the current sub-zone, and the main broadcast announces the
                        // leave.
                        if (currentBadge != null) {
                            triggerOutCurrentBadge();
                            currentBadge = null;
                        }
                    }

                    //Changing to a new zone / area without entering a sub area
                    if (trig.action.equals(BleScan.ACTION.AREA_CHANGE.toString())){
                        // The old zone gets no leave event; only the badge and the sub-zone are
                        // closed before AREA_CHANGE goes out.
                        if (currentBadge != null) {
                            triggerOutCurrentBadge();
                            currentBadge = null;
                        }
                        if (currentSousZone != null){
                            triggerOutCurrentSousZone();
                            currentSousZone = null;
                        }
                    }

                    // clearAllTriggered runs after the implied events, as each helper also runs it
                    // after its own broadcast.
                    triggering.clearAllTriggered();

                    Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                    intent.putExtra(BleScan.INTENT_EXTRA_ACTION, trig.action);
                    intent.putExtra(BleScan.INTENT_EXTRA_ID, trig.id);
                    sendBroadcast(intent);
                    Log.d(TAG, "ACTION : " + trig.action + " / ID : " + trig.id);

                    // The position is updated only after the broadcast, so listeners receive the
                    // trigger before it moves; the ENTERING_SUBAREA branch may already have set
                    // currentZone to the parent.
                    if(trig.action.equals(BleScan.ACTION.AREA_CHANGE.toString())){
                        currentZone = trig.id;
                        currentSousZone = null;
                        currentBadge = null;
                    }
                    if(trig.action.equals(BleScan.ACTION.ENTERING_SUBAREA.toString())){
                        currentSousZone = trig.id;
                        currentBadge = null;
                    }
                    if(trig.action.equals(BleScan.ACTION.LEAVING_SUBAREA.toString())){
                        currentSousZone = null;
                        currentBadge = null;
                    }
                    // A badge change keeps the sub-zone and zone set above.
                    if (trig.action.equals(BleScan.ACTION.BADGING_DEVICE.toString())){
                        currentBadge = trig.id;
                    }
                    if(trig.action.equals(BleScan.ACTION.DEBADGING_DEVICE.toString())){
                        currentBadge = null;
                    }

                }
            }
        }
    }

    /**
     * Each helper below broadcasts one action for the matching current field, then calls
     * clearAllTriggered; callers must set the field before an enter event and clear it only after
     * a leave event.
     */
    private void triggerInCurrentZone() {
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_ACTION, BleScan.ACTION.AREA_CHANGE.toString());
        intent.putExtra(BleScan.INTENT_EXTRA_ID, currentZone);
        sendBroadcast(intent);
        triggering.clearAllTriggered();

        Log.d(TAG, "ACTION : " + BleScan.ACTION.AREA_CHANGE.toString() + " / ID : " + currentZone);
    }

    private void triggerInCurrentSousZone() {
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_ACTION, BleScan.ACTION.ENTERING_SUBAREA.toString());
        intent.putExtra(BleScan.INTENT_EXTRA_ID, currentSousZone);
        sendBroadcast(intent);
        triggering.clearAllTriggered();

        Log.d(TAG, "ACTION : " + BleScan.ACTION.ENTERING_SUBAREA.toString() + " / ID : " + currentSousZone);
    }

    private void triggerOutCurrentSousZone() {
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_ACTION, BleScan.ACTION.LEAVING_SUBAREA.toString());
        intent.putExtra(BleScan.INTENT_EXTRA_ID, currentSousZone);
        sendBroadcast(intent);
        triggering.clearAllTriggered();

        Log.d(TAG, "ACTION : " + BleScan.ACTION.LEAVING_SUBAREA.toString() + " / ID : " + currentSousZone);
    }

    private void triggerInCurrentBadge() {
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_ACTION, BleScan.ACTION.BADGING_DEVICE.toString());
        intent.putExtra(BleScan.INTENT_EXTRA_ID, currentBadge);
        sendBroadcast(intent);
        triggering.clearAllTriggered();

        Log.d(TAG, "ACTION : " + BleScan.ACTION.BADGING_DEVICE.toString() + " / ID : " + currentBadge);
    }

    private void triggerOutCurrentBadge() {
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_ACTION, BleScan.ACTION.DEBADGING_DEVICE.toString());
        intent.putExtra(BleScan.INTENT_EXTRA_ID, currentBadge);
        sendBroadcast(intent);
        triggering.clearAllTriggered();

        Log.d(TAG, "ACTION : " + BleScan.ACTION.DEBADGING_DEVICE.toString() + " / ID : " + currentBadge);
    }

    /**
     * Linear search returning the first zone with this id, or null; callers check for null.
     */
    private Zone getZone(String zoneId) {
        for(Zone z : zones) {
            if(z.getId().equals(zoneId))
                return z;
        }
        return null;
    }

    /**
     * Same linear search over dispositifs; a null result skips the zone pre-triggering in
     * checkAndSendTrigger.
     */
    private Dispositif getDispositif(String dispositifId){
        for (Dispositif d : dispositifs){
            if (d.getId().equals(dispositifId)){
                return d;
            }
        }
        return null;
    }
}
