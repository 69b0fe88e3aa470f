/*
 * Saves the sample tour through StopFixture and opens MenuActivity on it, then shows a map page of
 * the ViewPager. The maps load off the main thread, so each test polls with await() while
 * advancing the main looper until the markers exist. The image-map tests check which kind each
 * marker is, where markers and the user's position are placed, how a stop opens, and how a nested
 * map and back work. Other tests check that tile files are closed after reading and that a map can
 * be built and removed before loading. The Mapbox test checks the marker titles and that opening a
 * stop leaves the shared marker drawable's color alone.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuTour;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxFragment;
import com.aldenor.orpheodroidui.stop.StopFixture;
import com.qozix.tileview.TileView;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * The map tabs of the sample tour (stubs/content) in MenuActivity: the image map of stop "map"
 * and the Mapbox map of stop "mapbox", each with the stops "audio" and "video" as markers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OrpheoApplication.class)
public class MapFragmentsTest {

	/**
	 * Assigned in setUp. One test replaces it with a menu opened again after changing the saved
	 * files.
	 */
	private MenuActivity menu;

	@Before
	public void setUp() throws Exception {
		// The tour must be saved before open(), which loads it by the id "tour_en".
		StopFixture.saveTour();
		menu = MenuTour.open("tour_en");
	}

	/**
	 * Polls up to 300 times, each time sleeping 10 ms and advancing the looper 50 ms. That is
	 * about 3 s of real time and 15 s of looper time before the "timed out" assertion fails.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Shows the page of the given type and gives its fragment. */
	private <T extends Fragment> T page(Class<T> type) {
		ViewPager pager = (ViewPager) menu.findViewById(R.id.menu_viewpager);
		// Walks the adapter's items from index 0 until one is of the requested type.
		for (int i = 0; ; i++) {
			Fragment fragment = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
			if (type.isInstance(fragment)) {
				// Selecting the page and running the looper lets the fragment build its view
				// before the caller reads getView().
				pager.setCurrentItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return type.cast(fragment);
			}
		}
	}

	/** Markers by stop id, the user's position under "user". */
	private static TreeMap<String, View> markers(ViewGroup tileView) {
		// A TreeMap keeps the ids sorted, so keySet().toString() gives a fixed string such as
		// "[audio, floor, video]".
		TreeMap<String, View> markers = new TreeMap<>();
		for (int i = 0; i < tileView.getChildCount(); i++) {
			View child = tileView.getChildAt(i);
			// The user's marker goes under "user". Other Marker children are keyed by their stop's
			// id, and all other children are skipped.
			if (child instanceof MarkerUserPosition)
				markers.put("user", child);
			else if (child instanceof Marker)
				markers.put(((Marker) child).stop.getId(), child);
		}
		return markers;
	}

	private static float[] center(View view) {
		// The center is taken from layout bounds, in the coordinates of the map view that holds
		// the markers.
		return new float[]{(view.getLeft() + view.getRight()) / 2f, (view.getTop() + view.getBottom()) / 2f};
	}

	private void sendPosition(double latitude, double longitude) {
		// Sends the same broadcast and extras the location service uses. The 100 ms of looper time
		// lets the receiver move the user's marker.
		menu.sendBroadcast(new Intent("location_service").putExtra("location_service_latitude", latitude)
				.putExtra("location_service_longitude", longitude).putExtra("location_service_altitude", 0d)
				.putExtra("location_service_accuracy", 5f));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private String title() {
		return menu.getOrpheoActionBar().getTitleTextView().getText().toString();
	}

	@Test
	public void imageMapShowsTheStopsOpensOneAndFollowsTheUser() throws Exception {
		final MyTileView tileView = (MyTileView) page(StopMapFragment.class).getView();
		// The scale must be set too, because marker positions are multiplied by it.
		await(() -> markers(tileView).size() == 3 && tileView.getScale() > 0);
		TreeMap<String, View> markers = markers(tileView);
		assertEquals("[audio, floor, video]", markers.keySet().toString());
		assertTrue(markers.get("audio") instanceof MarkerAuto && markers.get("video") instanceof MarkerImage);

		// the user at the audio stop's position is drawn where its marker is
		sendPosition(45.7610, 4.8315);
		View user = markers(tileView).get("user");
		// A 2 px tolerance absorbs rounding in the marker layout.
		assertEquals(center(markers.get("audio"))[0], center(user)[0], 2);
		assertEquals(center(markers.get("audio"))[1], center(user)[1], 2);
		// the north-east corner is the right end of the top edge
		sendPosition(45.7620, 4.8330);
		// With a 256 px wide image, the east edge lies at 256 times the current scale, and the
		// north edge at y 0.
		assertEquals(256 * tileView.getScale(), center(user)[0], 2);
		assertEquals(0, center(user)[1], 2);
		// relative positions count y from the bottom: 25 %, 75 % of 256 px
		assertEquals(64 * tileView.getScale(), center(markers.get("video"))[0], 2);
		// 75 % up from the bottom is 256 - 192 = 64 px from the top, and 25 % across is also 64
		// px. Both are scaled by getScale().
		assertEquals(64 * tileView.getScale(), center(markers.get("video"))[1], 2);

		markers.get("audio").performClick();
		// Clicking a stop marker starts its screen with the stop's id in the "stop" extra.
		assertEquals("audio", shadowOf(menu).getNextStartedActivity().getStringExtra("stop"));
		// back on the menu, the stop played has the visited look
		MenuTour.controller.pause().resume();
		assertEquals(menu.getResources().getColor(R.color.map_poi_already_visited_bg),
				((GradientDrawable) markers.get("audio").getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void tilesAreReadWithoutLeavingTheirFilesOpen() throws Exception {
		final MyTileView tileView = (MyTileView) page(StopMapFragment.class).getView();
		await(() -> markers(tileView).size() == 3);
		// Reflection reaches the TileView's private bitmap provider to read tiles directly.
		Field provider = TileView.class.getDeclaredField("bitmapProvider");
		provider.setAccessible(true);
		// A tile path pattern inside the map zip that StopFixture unpacked under zips/map.
		String tiles = new File(menu.getFilesDir(), "zips/map/0-%d-%d.jpg").getPath();
		// Counts the process's open file descriptors, as listed by the Linux /proc filesystem.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++)
			((BitmapProvider) provider.get(tileView)).getBitmap(new Tile(0, 0, tiles), menu);
		// After 100 reads, fewer than 50 new descriptors may remain, so a read cannot hold its
		// file open.
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
	}

	@Test
	public void aMapWithoutImagePropertiesOpensAndLeavingBeforeItLoadsIsFine() throws Exception {
		// The assertion also checks that the file existed, so the map really opens without it.
		assertTrue(new File(menu.getFilesDir(), "zips/map/ImageProperties.xml").delete());
		// Reopening makes the menu load the map again with the file now missing.
		menu = MenuTour.open("tour_en");
		StopMapFragment map = page(StopMapFragment.class);
		MenuTour.idle();
		assertEquals("Museum map", title());

		// the page's view made again, then the page gone before its map has loaded
		FragmentManager fm = menu.getSupportFragmentManager();
		// Detaching and reattaching rebuilds the page's view, and the removal drops it before its
		// map has loaded. The test passes if the following idle() throws nothing.
		fm.beginTransaction().detach(map).commitNow();
		fm.beginTransaction().attach(map).commitNow();
		fm.beginTransaction().remove(map).commitNow();
		MenuTour.idle();
	}

	@Test
	public void aMapStopOpensInTheMapPageAndBackReturns() throws Exception {
		final StopMapFragment map = page(StopMapFragment.class);
		await(() -> markers((ViewGroup) map.getView()).size() == 3);
		// The "floor" marker is itself a map stop: it opens in the same page and shows only its
		// child "video".
		markers((ViewGroup) map.getView()).get("floor").performClick();
		await(() -> markers((ViewGroup) map.getView()).keySet().toString().equals("[video]"));
		assertEquals("First floor", title());

		menu.getOrpheoActionBar().getBackImageView().performClick();
		// Back restores the three markers of the root map and its title.
		await(() -> markers((ViewGroup) map.getView()).size() == 3);
		assertEquals("Museum map", title());
	}

	@Test
	public void mapboxMapShowsTheStopsAndOpensOne() throws Exception {
		final ViewGroup mapView = (ViewGroup) page(StopMapBoxFragment.class).getView();
		// The Mapbox view holds one child view per marker, two here.
		await(() -> mapView.getChildCount() == 2);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < mapView.getChildCount(); i++)
			titles.add(((com.mapbox.mapboxsdk.annotations.Marker) mapView.getChildAt(i).getTag()).getTitle());
		assertEquals("[audio, video]", titles.toString());

		// Child 1 is the "video" marker, as the titles list shows.
		mapView.getChildAt(1).performClick();
		assertEquals("video", shadowOf(menu).getNextStartedActivity().getStringExtra("stop"));
		// the gray of the played markers stays on their own copy of the marker drawable
		assertNotEquals(Color.GRAY, ((GradientDrawable) menu.getResources().getDrawable(R.drawable.mapbox_marker)).getColor().getDefaultColor());
	}
}
