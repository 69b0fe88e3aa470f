/*
 * Feeds trigger events to MenuActivity on the MenuTour tour: GPS fixes, BLE scan results, infrared
 * codes and the trigger popup. It then reads which activity was started, which stops were marked
 * as played and which stop-control broadcasts were sent. opened() and stopControl() consume what
 * they read, so each assertion sees only what happened since the previous call. Pausing and
 * resuming MenuTour.controller stands for returning from a stop screen, and a final pause puts the
 * menu in the background.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuTour;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrpheoApplication.class)
public class TriggerActivityTest {

	private static String opened(MenuActivity menu) {
		// getNextStartedActivity() removes the intent it returns, so a second call gives null
		// unless another activity was started.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * Looks for the id among the stops the menu has marked as played.
	 */
	private static boolean played(MenuActivity menu, String stopId) {
		for (Stop stop : menu.getStopsAlreadyPlayed()) {
			if (stop.getId().equals(stopId)) {
				return true;
			}
		}
		return false;
	}

	private static Location at(double latitude, double longitude) {
		// The provider name only labels the fix. Only latitude and longitude are set.
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** The stop-control broadcasts sent so far, as their PAUSE/RESUME/FINISH extra names. */
	private static String stopControl() {
		StringBuilder s = new StringBuilder();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("BROADCAST_ACTION_STOP".equals(i.getAction())) {
				// Keeps only the first extra key of each intent, with the prefix removed.
				// "BROADCAST_ACTION_STOP_PAUSE" becomes "PAUSE".
				s.append(i.getExtras().keySet().iterator().next().replace("BROADCAST_ACTION_STOP_", "")).append(' ');
			}
		}
		// Clearing makes the next call report only broadcasts sent after this one.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		return s.toString().trim();
	}

	@Test
	public void gpsTriggersInsideInnerRadiusOnceAndRearmsPastOuter() throws Exception {
		MenuActivity menu = MenuTour.launch();
		// The first GPS trigger belongs to the audio stop at 48.8606, 2.3376, with an inner radius
		// of 20 m.
		assertEquals(20.0, menu.getGPSTriggers().get(0).innerRadius, 0);

		// 0.0001° of latitude is about 11 m, inside the 20 m radius, so the audio stop opens.
		menu.onLocationChanged(at(48.8607, 2.3376)); // 11 m
		assertEquals(StopAudioActivity.class.getName(), opened(menu));
		MenuTour.controller.pause().resume(); // back from the stop screen
		menu.onLocationChanged(at(48.8606, 2.3376));
		menu.onLocationChanged(at(48.8609, 2.3376)); // 33 m: between the radii
		menu.onLocationChanged(at(48.8606, 2.3376));
		// Leaving only to 33 m stays short of the re-arming distance, so coming back opens
		// nothing.
		assertNull(opened(menu));
		// 0.0006° is about 67 m. Going that far re-arms the trigger, so the next return opens the
		// stop again.
		menu.onLocationChanged(at(48.8612, 2.3376)); // 67 m: re-armed
		menu.onLocationChanged(at(48.8606, 2.3376));
		assertEquals(StopAudioActivity.class.getName(), opened(menu));

		// while that stop plays, or with the menu in the background, nothing triggers
		menu.onLocationChanged(at(48.8612, 2.3376));
		menu.onLocationChanged(at(48.8606, 2.3376));
		// The stop opened just before has not been left, as no pause and resume followed, so the
		// trigger stays quiet.
		assertNull(opened(menu));
		MenuTour.controller.pause().resume().pause(); // back from the stop screen, then away
		menu.onLocationChanged(at(48.8612, 2.3376));
		menu.onLocationChanged(at(48.8606, 2.3376));
		assertNull(opened(menu));
	}

	@Test
	public void beaconReadOftenEnoughAboveRssiInTriggersItsStop() throws Exception {
		// Permissions and an enabled adapter must be in place before launch, so the menu registers
		// its BLE scan.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		MenuActivity menu = MenuTour.launch();
		// The callback the menu registered when it started scanning.
		ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

		// The "video" stop listens to this address, with rssi_in -60 and rssi_out -80. The
		// readings -55, -85, -55 and -70 open nothing, and only the fifth, -50, opens the stop.
		int[] readings = {-55, -85, -55, -70, -50};
		for (int rssi : readings) {
			scan.onScanResult(0, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), null, rssi, 0));
			if (rssi != -50) {
				assertNull(opened(menu));
			}
		}
		assertEquals(StopVideoActivity.class.getName(), opened(menu));
	}

	@Test
	public void infraredKeycodeTriggersItsStopsAndSynchronisesMedia() throws Exception {
		MenuActivity menu = MenuTour.launch();

		// No stop of the tour has keycode 7, so nothing opens.
		menu.onNewIRTrigger(7);
		assertNull(opened(menu));
		// Synchro for keycode 2 opens the audio stop and passes the 3000 timecode and a timestamp
		// to the player.
		menu.onNewIRSynchro(2, 3000);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(StopAudioActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3000, intent.getIntExtra("timecode", 0));
		// received now (on the host's clock, which the instrumented TriggerActivity reads) plus the offset
		assertEquals(ShadowSystem.currentTimeMillis() + menu.getResources().getInteger(R.integer.neo_synchro_offset_ms), intent.getLongExtra("timestamp", 0));

		// a plain code opens its stop like any trigger; a popup stop first finishes the playing one
		MenuTour.controller.pause().resume();
		// Discards the broadcasts sent so far, so the next call sees only those from the code 1
		// trigger.
		stopControl();
		// Keycode 1 is the "Welcome" popup stop. It sends FINISH to the playing stop and is marked
		// as played.
		menu.onNewIRTrigger(1);
		assertEquals("FINISH", stopControl());
		assertTrue(played(menu, "popup"));
	}

	@Test
	public void triggerPopupPausesThenOpensOnOkOrResumesOnCancel() throws Exception {
		// Drawing overlays is allowed so the trigger popup can be shown.
		ShadowSettings.setCanDrawOverlays(true);
		MenuActivity menu = MenuTour.launch();
		stopControl();

		// Showing the popup for the audio stop pauses the playing stop first.
		menu.displayTriggerPopup(menu.getGPSTriggers().get(0).stop);
		assertEquals("PAUSE", stopControl());
		// Cancel resumes the paused stop and opens nothing.
		ShadowDialog.getLatestDialog().findViewById(R.id.popup_cancel).performClick();
		assertEquals("RESUME", stopControl());
		assertNull(opened(menu));

		menu.displayTriggerPopup(menu.getGPSTriggers().get(0).stop);
		Popup popup = (Popup) ShadowDialog.getLatestDialog();
		assertEquals("Audio", ((TextView) popup.findViewById(R.id.popup_message)).getText());
		popup.findViewById(R.id.popup_ok).performClick();
		// This popup sent PAUSE again when shown, and OK then sends FINISH before starting the
		// stop's screen.
		assertEquals("PAUSE FINISH", stopControl());
		assertEquals(StopAudioActivity.class.getName(), opened(menu));
	}
}
