/*
 * Tests MenuActivity on a tour built by MenuTour, with OrpheoApplication as the app class. It
 * covers one tab and one page per tab stop chosen by the stop's type, opening stops by id, the
 * quit dialog on back, an introduction stop and the UDP command sender. The tests read the
 * activity's fields mMenuFragments, mIconsTabBar, mPager, popUpVisibleFragments and
 * mStopsAlreadyPlayed directly, and they call MenuTour.idle between steps before checking.
 */
package com.aldenor.orpheodroidui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.menu.fragments.keyboard.StopKeyboardFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.news.StopNewsFragment;
import com.aldenor.orpheodroidui.menu.fragments.popup.StopPopupFragment;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.menu.fragments.unknown.StopUnknownFragment;
import com.aldenor.orpheodroidui.menu.fragments.vuforia.StopVuforiaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
@Config(application = OrpheoApplication.class)
public class MenuActivityTest {

	@Test
	public void buildsOneTabPerTabStopByTypeAndOpensPages() throws Exception {
		MenuActivity menu = MenuTour.launch();

		// Expected page types in tab order; the last tab stop has no type and gets the unknown
		// page.
		Class<?>[] pages = {StopKeyboardFragment.class, StopListFragment.class, StopNewsFragment.class,
				StopQRCodeFragment.class, StopVuforiaFragment.class, StopUnknownFragment.class};
		// Tabs, pages and tab icons must all number the same.
		assertEquals(pages.length, menu.mMenuFragments.size());
		assertEquals(pages.length, menu.mIconsTabBar.size());
		TabHost tabs = (TabHost) menu.findViewById(R.id.menu_tabhost);
		// Going from the last tab back to the first makes every setCurrentTab a change from the
		// tab before, so the pager must follow each one.
		for (int i = pages.length - 1; i >= 0; i--) {
			assertEquals(pages[i], menu.mMenuFragments.get(i).getClass());
			tabs.setCurrentTab(i);
			assertEquals(i, menu.mPager.getCurrentItem());
		}
		// The label sits in the tab view that holds the icon, so it is found through the icon's
		// parent.
		assertEquals("List", ((TextView) ((View) menu.mIconsTabBar.get(1).getParent()).findViewById(R.id.tabsText)).getText());

		// the vuforia tab shows its stop, the tab of no type says it is unknown
		tabs.setCurrentTab(4);
		MenuTour.idle();
		assertEquals(4, menu.mPager.getCurrentItem());
		// The vuforia page and the action bar both show the title of that tab's stop.
		assertEquals("Statue", ((TextView) menu.mMenuFragments.get(4).getView().findViewById(R.id.stop_vuforia_title)).getText());
		assertEquals("Statue", menu.getOrpheoActionBar().getTitleTextView().getText());
		tabs.setCurrentTab(5);
		MenuTour.idle();
		assertEquals(menu.getString(R.string.stop_unknown_text), ((TextView) menu.mMenuFragments.get(5).getView()).getText());

		// a "Poi POPUP" stop opens over the pages; the bar's back closes it
		assertTrue(menu.openStop("popup"));
		MenuTour.idle();
		StopPopupFragment popup = (StopPopupFragment) menu.popUpVisibleFragments.get(0);
		assertEquals("Welcome", ((TextView) popup.getView().findViewById(R.id.stop_popup_title)).getText());
		assertEquals("Hello", ((TextView) popup.getView().findViewById(R.id.stop_popup_text)).getText().toString());
		// The back arrow of the bar closes the popup, and the stop is then counted as played.
		menu.getOrpheoActionBar().getBackImageView().performClick();
		MenuTour.idle();
		assertEquals(0, menu.popUpVisibleFragments.size());
		assertTrue(menu.mStopsAlreadyPlayed.containsKey("popup"));
	}

	@Test
	public void backAsksBeforeQuittingAndCustomStopGoesToLanguages() throws Exception {
		MenuActivity menu = MenuTour.launch();

		menu.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Declining keeps the menu open; accepting at the second back finishes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		MenuTour.idle();
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MenuTour.idle();
		assertTrue(menu.isFinishing());

		// The custom stop lang still starts LanguagesActivity, with languages_force_display set,
		// even after the menu is finishing.
		assertTrue(menu.openStop("lang"));
		Intent languages = shadowOf(menu).getNextStartedActivity();
		assertEquals(LanguagesActivity.class.getName(), languages.getComponent().getClassName());
		assertTrue(languages.getBooleanExtra("languages_force_display", false));
	}

	@Test
	public void introStopOpensPastAStopOfNonNumericKeycode() throws Exception {
		// The tour gets the introduction keycode 2, and the group stop's keycode becomes A3, which
		// is not a number. After idling, the audio stop must be counted as played, so the
		// introduction stop is still reached with that keycode in the tour.
		MenuActivity menu = MenuTour.launch(MenuTour.XML
				.replace("<RootStopRef", "<PropertySet><Property name='tour_poi_introduction_keycode'>2</Property></PropertySet><RootStopRef")
				.replace(MenuTour.stop("group", "Group", "Room 1", "keycode", "3"), MenuTour.stop("group", "Group", "Room 1", "keycode", "A3")));
		MenuTour.idle();
		assertTrue(menu.mStopsAlreadyPlayed.containsKey("audio"));
	}

	@Test
	public void sendsTheCommandByUdpToTheSetAddress() throws Exception {
		// Listens on the loopback address at the port from R.integer.neo_udp_port; the five-second
		// timeout makes receive fail instead of hanging if nothing is sent.
		DatagramSocket socket = new DatagramSocket(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.neo_udp_port), InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(5000);
		new SendValueByUDP(RuntimeEnvironment.getApplication(), "play 12").execute();
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		socket.receive(packet);
		socket.close();
		// The payload is decoded with the packet's length, because the 64-byte buffer is longer
		// than the command.
		assertEquals("play 12", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
	}
}
