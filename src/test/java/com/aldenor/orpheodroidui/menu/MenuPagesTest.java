/*
 * Drives the menu built by MenuTour through its first four tabs: keypad, list, HTML news and QR
 * scanner. It clicks views, decodes codes and switches tabs, then checks popups, list rows, the
 * action bar and the activity each action starts. Each test launches a fresh menu on the saved
 * tour and reads the fragment whose index in mMenuFragments matches the selected tab.
 * MenuTour.idle() runs between an action and its assertions, so work posted to the UI thread has
 * run first.
 */
package com.aldenor.orpheodroidui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.popup.StopPopupFragment;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrpheoApplication.class)
public class MenuPagesTest {

	/**
	 * Resolves each key's id at runtime from "stop_keyboard_layout_keycode_" plus the character,
	 * so "19" clicks the keycode_1 key and then the keycode_9 key.
	 */
	private static void type(View keypad, String code) {
		for (char c : code.toCharArray()) {
			keypad.findViewById(keypad.getResources().getIdentifier("stop_keyboard_layout_keycode_" + c, "id", "com.aldenor.orpheodroidui")).performClick();
		}
	}

	/**
	 * The list adapter's items are Stop objects, so a row's title comes straight from its item.
	 */
	private static String title(ListView list, int row) {
		return ((Stop) list.getAdapter().getItem(row)).getTitle();
	}

	@Test
	public void keypadOpensTheStopOfItsCodeAndTellsUnknownCodes() throws Exception {
		MenuActivity menu = MenuTour.launch();
		// Fragment 0 is the keypad tab, the one shown after launch.
		View keypad = menu.mMenuFragments.get(0).getView();

		type(keypad, "19");
		// The "c" key removes the last digit, so "19" becomes "1", as the next assertion checks.
		keypad.findViewById(R.id.stop_keyboard_layout_keycode_c).performClick();
		assertEquals("1", ((TextView) keypad.findViewById(R.id.stop_keyboard_layout_text)).getText().toString());
		// Keycode 1 is the "Welcome" stop of view "Poi POPUP". OK opens it as a StopPopupFragment
		// and empties the field.
		keypad.findViewById(R.id.stop_keyboard_layout_keycode_ok).performClick();
		MenuTour.idle();
		assertTrue(menu.popUpVisibleFragments.get(0) instanceof StopPopupFragment);
		assertEquals("", ((TextView) keypad.findViewById(R.id.stop_keyboard_layout_text)).getText().toString());

		// No stop has keycode 99, so OK shows the message dialog, and the count of popup fragments
		// stays at the 1 from before.
		type(keypad, "99");
		keypad.findViewById(R.id.stop_keyboard_layout_keycode_ok).performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals("No stop has this number.", ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
		assertEquals(1, menu.popUpVisibleFragments.size());
	}

	@Test
	public void listDrillsDownAndBackUp() throws Exception {
		MenuActivity menu = MenuTour.launch();
		((TabHost) menu.findViewById(R.id.menu_tabhost)).setCurrentTab(1);
		// Switching tabs posts the list fragment's setup, so the looper has to run before its view
		// is read.
		MenuTour.idle();
		ListView list = (ListView) menu.mMenuFragments.get(1).getView().findViewById(R.id.list_listview);
		// The list stop has two children: audio with keycode 2 and group "Room 1" with keycode 3.
		// Sorting by keycode puts Audio at row 0.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Audio", title(list, 0)); // sorted by keycode
		assertEquals("Room 1", title(list, 1));
		// The back arrow is hidden while the list shows its root level.
		assertEquals(View.GONE, menu.getOrpheoActionBar().getBackImageView().getVisibility());

		// Row 1 is a group, so clicking it replaces the rows with its child "Welcome" and puts the
		// group's title in the action bar.
		list.performItemClick(null, 1, 0);
		MenuTour.idle();
		assertEquals("Welcome", title(list, 0));
		assertEquals("Room 1", menu.getOrpheoActionBar().getTitleTextView().getText());

		// Back returns to the list's own rows and to the list stop's title "Rooms".
		menu.getOrpheoActionBar().getBackImageView().performClick();
		MenuTour.idle();
		assertEquals("Room 1", title(list, 1));
		assertEquals("Rooms", menu.getOrpheoActionBar().getTitleTextView().getText());

		// Row 0 is the "Poi AUDIO" stop, which opens StopAudioActivity rather than drilling down.
		list.performItemClick(null, 0, 0);
		assertEquals(StopAudioActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listRowsShowTheirGroupArrowAndSpreadColors() throws Exception {
		// Variant tour: the list stop gains group_spread_colors and bg_color. A "hall" stop of
		// view "stop_group" with keycode 4 is linked under the list as a third child.
		MenuActivity menu = MenuTour.launch(MenuTour.XML
				.replace(MenuTour.stop("list", "List", "Rooms", "list_sort_by_keycode", "true"),
						MenuTour.stop("list", "List", "Rooms", "list_sort_by_keycode", "true", "group_spread_colors", "true", "bg_color", "-65536")
						+ MenuTour.stop("hall", "stop_group", "Hall", "keycode", "4"))
				.replace(MenuTour.links("list", "group", "audio"), MenuTour.links("list", "group", "audio", "hall")));
		((TabHost) menu.findViewById(R.id.menu_tabhost)).setCurrentTab(1);
		MenuTour.idle();
		ListView list = (ListView) menu.mMenuFragments.get(1).getView().findViewById(R.id.list_listview);

		// a row of a plain stop used again for a group shows the group's arrow
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.list_item_image).getVisibility());
		// Hall sorts to row 2 because its keycode 4 is the largest of 2, 3 and 4.
		assertEquals("Hall", title(list, 2));
		// Passing the row from the previous call as convertView checks that a recycled row
		// switches its arrow from invisible to visible.
		row = list.getAdapter().getView(2, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_image).getVisibility());

		// the list's colors spread to the rows of its group
		list.performItemClick(null, 1, 0);
		MenuTour.idle();
		assertEquals("Welcome", title(list, 0));
		// getCurrent() picks the drawable in effect for the row's state, so the color is read
		// whether the background is a plain ColorDrawable or a state-dependent one.
		assertEquals(-65536, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground().getCurrent()).getColor());
	}

	@Test
	public void newsShowsTheStopHtml() throws Exception {
		MenuActivity menu = MenuTour.launch();
		((TabHost) menu.findViewById(R.id.menu_tabhost)).setCurrentTab(2);
		MenuTour.idle();
		WebView web = (WebView) menu.mMenuFragments.get(2).getView().findViewById(R.id.stop_html_webview);
		// The stop's "html" property is loaded into the WebView wrapped in a body element.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<body><p>News of the day</p></body>"));
	}

	@Test
	public void qrCodeOpensItsStopAndTellsOtherCodes() throws Exception {
		// Camera permission is granted before launch so the QR tab can start its reader.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MenuActivity menu = MenuTour.launch();
		((TabHost) menu.findViewById(R.id.menu_tabhost)).setCurrentTab(3);
		MenuTour.idle();
		QRCodeReaderView reader = (QRCodeReaderView) menu.mMenuFragments.get(3).getView().findViewById(R.id.qrcode_qrdecoderview);

		// "hello" is neither a URL with a keycode nor a tour and stop pair, so only the message
		// dialog appears.
		reader.decode("hello");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The keycode query parameter 2 selects the audio stop.
		reader.decode("http://localhost/?keycode=2");
		assertEquals(StopAudioActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		reader.decode("{\"tourUUID\":\"t1\",\"stopUUID\":\"audio\"}");
		// Decoding the same stop again right after it opened starts no activity.
		assertNull(shadowOf(menu).getNextStartedActivity());

		// After refresh() on the QR fragment, the same JSON code opens the audio stop again.
		menu.mMenuFragments.get(3).refresh();
		reader.decode("{\"tourUUID\":\"t1\",\"stopUUID\":\"audio\"}");
		assertEquals(StopAudioActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
