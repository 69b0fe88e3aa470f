/*
 * Drives BleScan end to end under Robolectric, from JSON topology and trigger configuration
 * through BleScanService to the broadcast intents it sends. setUp reports the Bluetooth adapter as
 * enabled, makes binding to BleScanService return a service built by Robolectric, and records each
 * broadcast as "ACTION id" in events. start must run before read: it launches the scan and idles
 * the main looper so the start callback lands in started. read hands fabricated scan results to
 * every callback registered on the shadowed LE scanner, and the tests compare the broadcasts in
 * order and check the static BleScanService.currentSousZone.
 */
package com.aldenor.blesdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.blesdk.service.BleScanServiceCallBack;
import com.aldenor.blesdk.ubudu.LascauxIndoorLocationDelegate;
import com.ubudu.indoorlocation.UbuduPositionUpdate;
import com.ubudu.indoorlocation.UbuduZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Beacon readings through BleScan and BleScanService become LeScanService events. */
@RunWith(RobolectricTestRunner.class)
public class BleScanTest {

    // beacons 01: sub-zone Z1a (in Z1), 02: badge of device D1 (in Z1a), 03: portal to Z3, 04: sub-zone Z3a,
    // 05: badge of device D2 (in Z3)
    static final String ZONES = "[{'id':'Z1'},{'id':'Z1a','idParent':'Z1'},{'id':'Z3'},{'id':'Z3a','idParent':'Z3'}]";
    /**
     * Device D1 sits in sub-zone Z1a and D2 sits directly in zone Z3.
     */
    static final String DISPOSITIFS = "[{'id':'D1','zone':'Z1a'},{'id':'D2','zone':'Z3'}]";
    /**
     * The five known beacons, identified by MAC address; any other address is not part of the
     * topology.
     */
    static final String BEACONS = "[{'uuid':'AA:00:00:00:00:01'},{'uuid':'AA:00:00:00:00:02'},{'uuid':'AA:00:00:00:00:03'},{'uuid':'AA:00:00:00:00:04'},{'uuid':'AA:00:00:00:00:05'}]";
    static String config(String mac) {
        // The same rssi thresholds and counts for every beacon; read delivers each reading twice,
        // matching the counts of 2 here.
        return "{'uuidBeacon':'" + mac + "','rssiIn':-70,'rssiInCount':2,'rssiOut':-80,'rssiOutCount':2}";
    }
    /**
     * Sub-zone s1 uses beacon 01 and s2 uses beacon 04; badge b1 uses beacon 02 for D1 and b2 uses
     * beacon 05 for D2; the only portal, p1, uses beacon 03 for zone Z3 with 'sortie' false.
     */
    static final String TRIGGERS = "{'sousZones':["
            + "{'uuid':'s1','idZone':'Z1a','configBeacons':[" + config("AA:00:00:00:00:01") + "],'nbMinBeaconConsiderInRange':1,'nbMinBeaconConsiderOutOfRange':1},"
            + "{'uuid':'s2','idZone':'Z3a','configBeacons':[" + config("AA:00:00:00:00:04") + "],'nbMinBeaconConsiderInRange':1,'nbMinBeaconConsiderOutOfRange':1}],"
            + "'badgages':[{'uuid':'b1','idDispositif':'D1','configBeacon':" + config("AA:00:00:00:00:02") + "},"
            + "{'uuid':'b2','idDispositif':'D2','configBeacon':" + config("AA:00:00:00:00:05") + "}],"
            + "'portails':[{'uuid':'p1','idZone':'Z3','configBeacons':[" + config("AA:00:00:00:00:03") + "],'nbMinBeaconConsiderInRange':1,'nbMinBeaconConsiderOutOfRange':1,'sortie':false}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Each broadcast is recorded as its action followed by its id, in the order received.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds "ok" or the error message from the start callback.
     */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        // The service goes through Robolectric's lifecycle, and binding to its ComponentName is
        // made to return its binder, so BleScan talks to this instance.
        BleScanService service = Robolectric.setupService(BleScanService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleScanService.class), service.onBind(null));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents that carry an action extra are recorded.
                if (intent.hasExtra(BleScan.INTENT_EXTRA_ACTION))
                    events.add(intent.getStringExtra(BleScan.INTENT_EXTRA_ACTION) + " " + intent.getStringExtra(BleScan.INTENT_EXTRA_ID));
            }
        }, new IntentFilter(BleScan.BROADCAST_ACTION_FILTER), Context.RECEIVER_NOT_EXPORTED);
    }

    private void start(boolean useUbudu, String triggers) {
        new BleScan(app, useUbudu, ZONES, DISPOSITIFS, triggers, BEACONS).startScan(new BleScanServiceCallBack() {
            public void onSuccessStartScan() { started.add("ok"); }
            public void onErrorStartScan(String message) { started.add(message); }
            public void onScanServiceDestroyed() { }
        });
        // Runs the tasks posted for binding and starting, so started is filled before the test
        // asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two readings of a beacon at rssi, as the LE scanner hands them to the service. */
    private void read(String mac, int rssi) {
        // The result has an empty scan record, so only the device address and the rssi matter
        // here.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(new byte[0]), rssi, 0);
        // Every registered scan callback receives the same result twice in a row.
        for (int i = 0; i < 2; i++)
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // Lets the broadcasts that were sent get delivered to the receiver before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subZoneBadgeAndPortalReadingsAreBroadcastAndAnUnknownBeaconGivesNone() {
        start(false, TRIGGERS);
        assertEquals(Collections.singletonList("ok"), started);

        // Expected: beacon 01 gives AREA_CHANGE Z1 then ENTERING_SUBAREA Z1a; beacon 02 badges D1
        // inside Z1a; portal beacon 03 then debadges D1, leaves Z1a and changes area to Z3, in
        // that order.
        read("AA:00:00:00:00:01", -60);
        read("AA:00:00:00:00:02", -60);
        read("AA:00:00:00:00:03", -60);
        assertEquals(Arrays.asList("AREA_CHANGE Z1", "ENTERING_SUBAREA Z1a", "BADGING_DEVICE D1",
                "DEBADGING_DEVICE D1", "LEAVING_SUBAREA Z1a", "AREA_CHANGE Z3"), events);

        events.clear();
        // An address outside BEACONS produces no event even at a strong -40.
        read("AA:00:00:00:00:99", -40);
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void badgingADeviceOfAnotherZoneFirstLeavesTheSubZone() {
        start(false, TRIGGERS);
        // Beacon 04 enters Z3a; the D1 badge then leaves Z3a and goes through Z1 into Z1a; the D2
        // badge debadges D1, leaves Z1a and changes area to Z3.
        read("AA:00:00:00:00:04", -60);
        read("AA:00:00:00:00:02", -60); // D1, in sub-zone Z1a
        read("AA:00:00:00:00:05", -60); // D2, in zone Z3
        assertEquals(Arrays.asList("AREA_CHANGE Z3", "ENTERING_SUBAREA Z3a",
                "LEAVING_SUBAREA Z3a", "AREA_CHANGE Z1", "ENTERING_SUBAREA Z1a", "BADGING_DEVICE D1",
                "DEBADGING_DEVICE D1", "LEAVING_SUBAREA Z1a", "AREA_CHANGE Z3", "BADGING_DEVICE D2"), events);
        // D2 sits directly in Z3, so no sub-zone is current once it has badged.
        assertNull(BleScanService.currentSousZone);
    }

    @Test
    public void withUbuduTheSubZonesOfZ3ComeFromIndoorLocation() throws InterruptedException {
        start(true, TRIGGERS);
        assertEquals(Collections.singletonList("ok"), started);

        // With useUbudu set, beacon 04 of sub-zone Z3a is expected to add nothing; only the
        // portal's AREA_CHANGE Z3 is broadcast.
        read("AA:00:00:00:00:03", -60);
        read("AA:00:00:00:00:04", -60);
        assertEquals(Collections.singletonList("AREA_CHANGE Z3"), events);

        // Z3b reported in between: Z3a is entered once, 4 s after its last report
        LascauxIndoorLocationDelegate delegate = new LascauxIndoorLocationDelegate(app);
        // Three position reports arrive in quick succession, with Z3b between the two Z3a reports.
        for (String zone : new String[] {"Z3a", "Z3b", "Z3a"})
            delegate.positionChanged(new UbuduPositionUpdate(Collections.singletonList(new UbuduZone(zone))));
        // Real time is waited here, 4.5 s, longer than the 4 s the comment above allows after the
        // last report; the looper is then idled so the delayed broadcast is delivered.
        Thread.sleep(4500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AREA_CHANGE Z3", "ENTERING_SUBAREA Z3a"), events);
        assertEquals("Z3a", BleScanService.currentSousZone);
    }

    @Test
    public void aMalformedConfigIsAStartError() {
        // 'portails' given as a string rather than a list makes startScan report the parsing error
        // instead of "ok".
        start(false, "{'portails':'none'}");
        assertEquals(Collections.singletonList("Error during parsing topology config file"), started);
    }
}
