/*
 * Calls Triggering.processBeacon directly, one rssi at a time, to pin down its event rules. setUp
 * parses a Triggers JSON with Gson and, as BleScan does, builds maps of badges, portals and
 * sub-zones keyed by beacon MAC, then creates a Triggering over them. read feeds a run of readings
 * for one beacon and joins the triggers returned into "ACTION id" text. Timing rules are checked
 * by moving Robolectric's clock with ShadowSystemClock.advanceBy, which the code under test sees
 * because its package is instrumented.
 */
package com.aldenor.blesdk.triggering;

import com.aldenor.blesdk.model.BadgageTrigger;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.PortailTrigger;
import com.aldenor.blesdk.model.SousZoneTrigger;
import com.aldenor.blesdk.model.Triggers;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules Triggering.processBeacon applies to readings: thresholds, re-arming, badges, portals. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.aldenor.blesdk") // its clock follows Robolectric's
public class TriggeringTest {

    /**
     * Z1a is the only zone with a parent, Z1.
     */
    static final String ZONES = "[{'id':'Z1'},{'id':'Z1a','idParent':'Z1'},{'id':'Z2'},{'id':'Z3'},{'id':'Z4'}]";

    static String config(String mac) {
        // A reading counts as in at -70 or stronger and as out only below -80; each direction
        // needs 2 readings without an opposite reading in between.
        return "{'uuidBeacon':'" + mac + "','rssiIn':-70,'rssiInCount':2,'rssiOut':-80,'rssiOutCount':2}";
    }

    /**
     * Builds a portal with a single beacon; more adds extra JSON fields such as 'sortie' or the
     * pairing fields.
     */
    static String portail(String uuid, String idZone, String mac, String more) {
        return "{'uuid':'" + uuid + "','idZone':'" + idZone + "','configBeacons':[" + config(mac) + "],"
                + "'nbMinBeaconConsiderInRange':1,'nbMinBeaconConsiderOutOfRange':1," + more + "}";
    }

    private final Gson gson = new Gson();
    private Triggering triggering;

    /** Builds the beacon maps from the JSON config as BleScan does, beacons 01..05 known. */
    private void setUp(String triggersJson) {
        List<Beacon> beacons = new ArrayList<>();
        // Beacons 01 to 05 become known, with MACs AA:00:00:00:00:01 to AA:00:00:00:00:05.
        for (int i = 1; i <= 5; i++) {
            Beacon b = new Beacon();
            b.setUuid("AA:00:00:00:00:0" + i);
            beacons.add(b);
        }
        Triggers triggers = gson.fromJson(triggersJson, Triggers.class);
        HashMap<String, ScanBadgage> badges = new HashMap<>();
        HashMap<String, ScanPortail> portails = new HashMap<>();
        HashMap<String, ScanSousZone> sousZones = new HashMap<>();
        // A badge is keyed by its single beacon; portals and sub-zones get a separate scan object
        // for each beacon in configBeacons.
        for (BadgageTrigger t : triggers.getBadgages())
            badges.put(t.getConfigBeacon().getUuidBeacon(), new ScanBadgage(t, beacons));
        for (PortailTrigger t : triggers.getPortails())
            for (BeaconConfig c : t.getConfigBeacons()) portails.put(c.getUuidBeacon(), new ScanPortail(t, beacons));
        for (SousZoneTrigger t : triggers.getSousZones())
            for (BeaconConfig c : t.getConfigBeacons()) sousZones.put(c.getUuidBeacon(), new ScanSousZone(t, beacons));
        List<Zone> zones = gson.fromJson(ZONES, new TypeToken<ArrayList<Zone>>() {}.getType());
        triggering = new Triggering(RuntimeEnvironment.getApplication(), zones, new ArrayList<>(), badges, portails, sousZones);
    }

    /** Feeds the readings of one beacon; returns the events they gave, "" for none. */
    private String read(String mac, int... rssis) {
        StringBuilder events = new StringBuilder();
        for (int rssi : rssis) {
            // Readings carry an empty advertising payload; a null result means the reading
            // produced no event.
            Triggering.Trigger t = triggering.processBeacon("AA:00:00:00:00:" + mac, rssi, new byte[0]);
            // Events from one call are joined with commas, with no leading comma.
            if (t != null) events.append(events.length() > 0 ? "," : "").append(t.action).append(" ").append(t.id);
        }
        return events.toString();
    }

    @Test
    public void subZoneThresholdsAndReArming() {
        setUp("{'sousZones':[{'uuid':'s1','idZone':'Z1a','configBeacons':[" + config("AA:00:00:00:00:01") + "],"
                + "'nbMinBeaconConsiderInRange':1,'nbMinBeaconConsiderOutOfRange':1}]}");

        // -65 is one in reading, -85 resets the run, and the second -65 starts a new run of one,
        // so nothing fires.
        assertEquals("", read("01", -65, -85, -65));       // an out reading breaks the run of in readings
        // -75 falls between -80 and -70 and neither adds to nor breaks the run, so -70 is the
        // second in reading and the sub-zone is entered.
        assertEquals("ENTERING_SUBAREA Z1a", read("01", -75, -70)); // -75 is in the band: counts neither way; -70 is in
        // Already inside, in readings add nothing; three readings at exactly -80 are not out.
        assertEquals("", read("01", -60, -80, -80, -80));   // -80 is not below rssiOut
        // Two readings at -81 are out and fire the exit.
        assertEquals("LEAVING_SUBAREA Z1a", read("01", -81, -81));
        // After the exit, two in readings enter again.
        assertEquals("ENTERING_SUBAREA Z1a", read("01", -60, -60)); // re-armed by the exit
    }

    @Test
    public void badgeFiresOnceThenEveryFiveSecondsAndDebadgesOnLeaving() {
        setUp("{'badgages':[{'uuid':'b1','idDispositif':'D1','configBeacon':" + config("AA:00:00:00:00:02") + "}]}");

        // Three in readings give a single badge: the third reading does not repeat it.
        assertEquals("BADGING_DEVICE D1", read("02", -60, -60, -60));
        ShadowSystemClock.advanceBy(Duration.ofMillis(4000));
        // At 4 s after the badge, an in reading gives nothing.
        assertEquals("", read("02", -60));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // At 5.5 s after the badge, in readings badge again, once.
        assertEquals("BADGING_DEVICE D1", read("02", -60, -60));
        // Three -90 readings give one debadge.
        assertEquals("DEBADGING_DEVICE D1", read("02", -90, -90, -90));
    }

    @Test
    public void lonePortalsFireOnceByKindAndReArmWhenLeft() {
        setUp("{'portails':[" + portail("p1", "Z2", "AA:00:00:00:00:03", "'sortie':false") + ","
                + portail("p2", "Z1a", "AA:00:00:00:00:04", "'sortie':false") + ","
                + portail("p3", "Z1a", "AA:00:00:00:00:05", "'sortie':true") + "]}");

        // As with badges, the third in reading does not repeat the event.
        assertEquals("AREA_CHANGE Z2", read("03", -60, -60, -60));
        assertEquals("", read("03", -90, -90));            // out: re-armed, no event
        assertEquals("AREA_CHANGE Z2", read("03", -60, -60));
        // A portal into a sub-zone enters it when 'sortie' is false, and leaves it when 'sortie'
        // is true, on beacon 05.
        assertEquals("ENTERING_SUBAREA Z1a", read("04", -60, -60));
        assertEquals("LEAVING_SUBAREA Z1a", read("05", -60, -60));
    }

    @Test
    public void portalPairGoesToTheStrongerMeanWhileAnotherPairCalculates() {
        setUp("{'portails':[" + portail("p1", "Z1", "AA:00:00:00:00:01", "'uuidNextPortail':'P2','nbSamplesRssiAverage':2") + ","
                + portail("p2", "Z2", "AA:00:00:00:00:02", "'uuidNextPortail':'P1','nbSamplesRssiAverage':2") + ","
                + portail("p3", "Z3", "AA:00:00:00:00:03", "'uuidNextPortail':'p4','nbSamplesRssiAverage':2") + ","
                + portail("p4", "Z4", "AA:00:00:00:00:04", "'uuidNextPortail':'p3','nbSamplesRssiAverage':2") + "]}");

        // Pairs link through uuidNextPortail; with both portals of a pair in range, a calculation
        // starts and nothing is reported yet.
        assertEquals("", read("01", -60, -60) + read("02", -60, -60)); // both in range: p2's window opens on -60
        assertEquals("", read("03", -60, -60) + read("04", -60, -60)); // another pair starts meanwhile
        // Worked means over 2 samples: p1 from -50 and -50 gives -50; p2 from -60 and -75 gives
        // -67.5, so p1 is the stronger.
        assertEquals("", read("01", -50, -50) + read("02", -75));
        // 2.8 s ends the calculation window; the next reading of the pair reports the stronger
        // portal's zone.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2800));
        // means of the first 2 samples: p1 -50, p2 -67.5
        assertEquals("AREA_CHANGE Z1", read("01", -50));
        // The p3/p4 calculation also times out; only p4 has a mean, so its zone Z4 is reported.
        assertEquals("AREA_CHANGE Z4", read("04", -50));   // timed out: p3, unheard since the start, has no mean
        // Two in readings of p3 start the p3/p4 calculation again, which resolves to Z3 after
        // another 2.8 s.
        assertEquals("", read("03", -40, -40));            // the pair calculates again
        ShadowSystemClock.advanceBy(Duration.ofMillis(2800));
        assertEquals("AREA_CHANGE Z3", read("03", -40));
    }

    @Test
    public void aChainedPortalDecidesOnlyWithinItsRunningPair() {
        // p3 names p2 as its next portal, while p2 keeps naming p1, so the pairs overlap.
        setUp("{'portails':[" + portail("p1", "Z1", "AA:00:00:00:00:01", "'uuidNextPortail':'p2','nbSamplesRssiAverage':1") + ","
                + portail("p2", "Z2", "AA:00:00:00:00:02", "'uuidNextPortail':'p1','nbSamplesRssiAverage':1") + ","
                + portail("p3", "Z3", "AA:00:00:00:00:03", "'uuidNextPortail':'p2','nbSamplesRssiAverage':1") + "]}");

        assertEquals("", read("01", -60, -60) + read("02", -60, -60));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2800));
        // With one sample each, p1's -40 beats p2's -60.
        assertEquals("AREA_CHANGE Z1", read("01", -40));
        // In-range readings of p3 start a calculation between p3 and p2.
        assertEquals("", read("03", -60, -60));            // p3 <-> p2 starts
        ShadowSystemClock.advanceBy(Duration.ofMillis(2800));
        assertEquals("", read("02", -50));                 // p2's next, p1, is not calculating: no result from its old samples
        // Within the running p3/p2 calculation, p2 at -50 beats p3 at -60 and Z2 is reported.
        assertEquals("AREA_CHANGE Z2", read("03", -60));
    }
}
