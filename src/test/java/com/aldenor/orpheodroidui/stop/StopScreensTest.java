/*
 * Checks that the panorama, YouTube, streamed video, alarm and Unity stop screens each open on
 * their stop of the sample tour and load what that stop names. Every test starts from the tour
 * saved in setUp. A test that needs other data saves an edited copy of the sample XML before
 * opening its screen, so the edit has to come first. Video goes through ShadowMediaPlayer, whose
 * data sources a media info provider records. The main looper must be idled after the surface is
 * created so that posted playback work runs.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.orpheodroidui.stop.m360.Stop360Activity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidui.stop.unity.StopUnityActivity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopScreensTest {

	/**
	 * Saves the sample tour before each test so every screen reads the same stops; tests needing
	 * other data save an edited tour over it afterwards.
	 */
	@Before
	public void setUp() throws Exception {
		StopFixture.saveTour();
	}

	@Test
	public void panoramasLoadTheUnzippedPageOfTheirZip() throws Exception {
		Stop360Activity round = StopFixture.open(Stop360Activity.class, 12);
		assertEquals("360", StopFixture.title(round));
		String page = shadowOf((WebView) round.findViewById(R.id.stop_360_webview)).getLastLoadedUrl();
		// The panorama page is a local file URL ending in zips/pano/360.html, the page unzipped
		// from the stop's zip, not a remote address.
		assertTrue(page, page.startsWith("file://") && page.endsWith("/zips/pano/360.html"));
		StopKRPANOActivity tower = StopFixture.open(StopKRPANOActivity.class, 11);
		assertEquals(page.replace("/pano/", "/krpano/"), shadowOf((WebView) tower.findViewById(R.id.stop_krpano_webview)).getLastLoadedUrl());
	}

	@Test
	public void youTubeStopLoadsTheVideoOfItsUrl() throws Exception {
		StopYoutubeActivity clip = StopFixture.open(StopYoutubeActivity.class, 9);
		assertEquals("YouTube", StopFixture.title(clip));
		View player = clip.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment).getView();
		// The player fragment's view is read as a TextView whose text names the video of stop 9.
		assertEquals("YouTube video sample", ((TextView) player).getText().toString());
	}

	@Test
	public void youTubeStopWithoutUrlOpensWithoutVideo() throws Exception {
		// Only the youtube_url property is cut, keeping stop 9 and its keycode; the search string
		// must match the sample XML exactly, or replace changes nothing and the test runs on the
		// normal tour.
		StopFixture.saveTour(StopFixture.sampleTour().replace("<Property name=\"keycode\">9</Property><Property name=\"youtube_url\">https://youtu.be/sample</Property>",
				"<Property name=\"keycode\">9</Property>"));
		StopYoutubeActivity clip = StopFixture.open(StopYoutubeActivity.class, 9);
		// Opening and showing the title is the whole check: a stop without URL must still build
		// its screen.
		assertEquals("YouTube", StopFixture.title(clip));
	}

	@Test
	public void videoStopStreamsItsYouTubeVideoFromTheContentServer() throws Exception {
		final List<DataSource> played = new ArrayList<>();
		// Records every data source handed to a media player and reports a 60000 ms duration, so
		// players can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			played.add(dataSource);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		StopVideoActivity stream = StopFixture.open(StopVideoActivity.class, 22);
		SurfaceView surface = (SurfaceView) stream.findViewById(R.id.stop_video_surface);
		// Playback waits for the surface, so it is created by hand; idling the looper then runs
		// the posted stream lookup and starts the player.
		StopFixture.createSurface(surface);
		shadowOf(Looper.getMainLooper()).idle();
		// The YouTubeExtractor answers with the content server URI plus youtube/<id>.mp4, so the
		// id "sample" gives SERVER + "youtube/sample.mp4".
		assertTrue(played.toString(), played.contains(DataSource.toDataSource(StopFixture.SERVER + "youtube/sample.mp4")));
		assertTrue(stream.isPlaying());
	}

	/** No stream found for the video (no content server to ask): the stop closes. */
	@Test
	public void videoStopClosesWhenItsStreamIsNotFound() throws Exception {
		StopVideoActivity stream = StopFixture.open(StopVideoActivity.class, 22);
		// The server URI is cleared after the screen opens but before the surface exists; the
		// lookup reads the URI only when its posted task runs, so it finds none and reports
		// failure.
		new DataFilesPersistence(RuntimeEnvironment.getApplication()).saveServerURI(null);
		StopFixture.createSurface((SurfaceView) stream.findViewById(R.id.stop_video_surface));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(stream.isFinishing());
	}

	@Test
	public void alarmAndUnityStopsShowTheirStop() throws Exception {
		AlarmActivity alarm = StopFixture.open(AlarmActivity.class, 14);
		assertEquals("Alarm", StopFixture.title(alarm));
		StopUnityActivity unity = StopFixture.open(StopUnityActivity.class, 16);
		assertEquals("Unity", StopFixture.title(unity));
	}
}
