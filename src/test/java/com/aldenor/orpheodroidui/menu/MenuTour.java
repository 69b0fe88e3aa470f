package com.aldenor.orpheodroidui.menu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFixture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.simpleframework.xml.core.Persister;

/**
 * A saved tour with one tab of each kind, stops to open and triggers; launch() opens the menu on it.
 */
public class MenuTour {

	static String stop(String id, String view, String title, String... props) {
		StringBuilder s = new StringBuilder("<Stop id='" + id + "' view='" + view + "'><Title>" + title + "</Title><PropertySet>");
		for (int i = 0; i < props.length; i += 2) {
			s.append("<Property name='").append(props[i]).append("'><![CDATA[").append(props[i + 1]).append("]]></Property>");
		}
		return s.append("</PropertySet></Stop>").toString();
	}

	static String links(String src, String... dests) {
		StringBuilder s = new StringBuilder();
		for (String d : dests) {
			s.append("<Connection srcId='").append(src).append("' destId='").append(d).append("'/>");
		}
		return s.toString();
	}

	static final String XML = "<Tour id='t1'><TourMetadata><Title>Visit</Title><RootStopRef id='tabs'/></TourMetadata>"
			+ stop("tabs", "tab_group", "Tabs")
			+ stop("tk", "Tab", "Keypad", "tab_type", "keyboard") + stop("keypad", "keypad", "Type a number")
			+ stop("tl", "Tab", "List", "tab_type", "list") + stop("list", "List", "Rooms", "list_sort_by_keycode", "true")
			+ stop("group", "Group", "Room 1", "keycode", "3") + stop("popup", "Poi POPUP", "Welcome", "keycode", "1", "description", "<b>Hello</b>")
			+ stop("audio", "Poi AUDIO", "Audio", "keycode", "2", "geoposition_latitude", "48.8606", "geoposition_longitude", "2.3376")
			+ stop("video", "Poi VIDEO", "Beacon", "ble_address", "AA:BB:CC:DD:EE:01;AA:BB:CC:DD:EE:FF", "ble_rssi_in", "-60", "ble_rssi_out", "-80")
			+ stop("tn", "Tab", "News", "tab_type", "poi html") + stop("news", "Poi HTML", "News", "html", "<p>News of the day</p>")
			+ stop("tq", "Tab", "Scan", "tab_type", "qrcode") + stop("qr", "qrcode", "Scan a code")
			+ stop("tv", "Tab", "Look", "tab_type", "vuforia") + stop("vuf", "vuforia", "Statue")
			+ stop("tu", "Tab", "Other")
			+ stop("lang", "poi custom", "Languages", "custom_poi_uuid", "poi_redirect_languages")
			+ links("tabs", "tk", "tl", "tn", "tq", "tv", "tu") + links("tk", "keypad") + links("tl", "list")
			+ links("list", "group", "audio") + links("group", "popup") + links("tn", "news") + links("tq", "qr") + links("tv", "vuf")
			+ "</Tour>";

	public static ActivityController<MenuActivity> controller;

	/** Saves the tour, opens the menu on it (texts and theme of the sample project) and waits until its pages are shown. */
	public static MenuActivity launch() throws Exception {
		return launch(XML);
	}

	/** As launch(), on a variant of XML saved under the same tour id. */
	public static MenuActivity launch(String xml) throws Exception {
		StopFixture.sampleApplication();
		new DataFilesPersistence(RuntimeEnvironment.getApplication()).saveTour(new Persister().read(Tour.class, xml, false), null);
		return open("t1");
	}

	/** Opens the menu on the saved tour and waits until its pages are shown. */
	public static MenuActivity open(String tourId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class).putExtra("tour", tourId);
		controller = Robolectric.buildActivity(MenuActivity.class, intent).setup();
		MenuActivity menu = controller.get();
		for (int i = 0; i < 200 && menu.findViewById(R.id.menu_progressbar).getVisibility() != View.GONE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (shadowOf(menu).getNextStartedActivity() != null) {
			// permission requests of the triggers
		}
		return menu;
	}

	/** Runs what the UI thread has queued, also from worker threads still loading. */
	public static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
