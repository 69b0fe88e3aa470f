/*
 * Checks the audio and video stop screens through Robolectric's looper and media shadows. The
 * audio test follows playback, gallery timecodes, play button and stop broadcasts in order, each
 * step depending on the state the previous one left. Synchronised audio is checked against a local
 * HTTP server whose answer puts the video start 5 s in the past. The "not downloaded" tests save
 * the tour without one media file and expect the screen to open without playing.
 */
package com.aldenor.orpheodroidui.stop.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import java.net.InetSocketAddress;
import java.time.Duration;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopFixture;
import com.aldenor.orpheodroidutils.viewflow.ViewFlow;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopPlayerActivityTest {

	@Before
	public void setUp() throws Exception {
		StopFixture.saveTour();
	}

	@Test
	public void audioPlaysWithGalleryControlsAndStopBroadcast() throws Exception {
		StopAudioActivity audio = StopFixture.open(StopAudioActivity.class, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Audio", StopFixture.title(audio));
		assertTrue(audio.isPlaying());
		// The length label shows mm:ss, 01:00 for a one-minute file.
		assertEquals("01:00", StopFixture.text(audio, R.id.mediacontroller_lengthTextView));
		ViewFlow gallery = (ViewFlow) audio.findViewById(R.id.stop_audio_viewflow);
		assertEquals(2, gallery.getChildCount());
		// The arrow is shown because the sample sets gallery_display_arrows to true.
		assertEquals(View.VISIBLE, audio.findViewById(R.id.stop_audio_arrow_right).getVisibility());

		// the gallery follows the pictures' timecodes (0 s and 1 s)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// idleFor moves the looper clock 1.5 s, past the second picture's 1 s timecode; the real
		// sleep then gives work done off the main thread time to post its result before the next
		// idle.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.mediacontroller_descriptionButton).getVisibility());

		// The play button toggles: one click pauses, the next resumes.
		audio.findViewById(R.id.mediacontroller_playButton).performClick();
		assertFalse(audio.isPlaying());
		audio.findViewById(R.id.mediacontroller_playButton).performClick();
		assertTrue(audio.isPlaying());

		// a trigger popup pauses the stop, then closes it
		audio.sendBroadcast(new Intent(StopActivity.BROADCAST_ACTION_STOP).putExtra(StopActivity.BROADCAST_ACTION_STOP_PAUSE, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(audio.isPlaying());
		audio.sendBroadcast(new Intent(StopActivity.BROADCAST_ACTION_STOP).putExtra(StopActivity.BROADCAST_ACTION_STOP_FINISH, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audio.isFinishing());
		StopFixture.controller.destroy();
	}

	@Test
	public void audioNotDownloadedOpensWithoutPlaying() throws Exception {
		StopFixture.saveTourWithout("audio.wav");
		StopAudioActivity audio = StopFixture.open(StopAudioActivity.class, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Audio", StopFixture.title(audio));
		assertFalse(audio.isPlaying());
	}

	/**
	 * The video started 5 s ago by the start URL's clock: the audio plays from there on (the NTP
	 * server doesn't answer, so the device clock counts).
	 */
	@Test
	public void synchronisedAudioStartsWhereTheVideoIs() throws Exception {
		// Port 0 takes a free port; /start answers the current time minus 5000 ms as plain text.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/start", exchange -> {
			byte[] answer = String.valueOf(System.currentTimeMillis() - 5000).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			// The arrows property serves only as an anchor to insert the NTP server at
			// localhost:1, which doesn't answer, and the start URL of this server.
			StopFixture.saveTour(StopFixture.sampleTour().replace("<Property name=\"gallery_display_arrows\">true</Property>",
					"<Property name=\"audio_synchro_ntp_server\">localhost:1</Property><Property name=\"audio_synchro_url_start_video\">http://localhost:"
					+ server.getAddress().getPort() + "/start</Property>"));
			StopAudioActivity audio = StopFixture.open(StopAudioActivity.class, 2);
			// Polls for up to 100 × 100 ms, 10 s of real time, idling the looper each time, since
			// the HTTP reply and the NTP attempt take real time.
			for (int i = 0; i < 100 && !audio.isPlaying(); i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(audio.isPlaying());
			// The video started 5 s before the reply, so the audio must be at 5000 ms or later.
			assertTrue(audio.getCurrentPosition() >= 5000);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void videoPlaysTheLocalFileOnItsSurface() throws Exception {
		StopVideoActivity video = StopFixture.open(StopVideoActivity.class, 3);
		SurfaceView surface = (SurfaceView) video.findViewById(R.id.stop_video_surface);
		StopFixture.createSurface(surface);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Video", StopFixture.title(video));
		assertTrue(video.isPlaying());
		// 60000 ms is the duration the media shadow gives for the local video file.
		assertEquals(60000, video.getDuration());
	}

	@Test
	public void videoNotDownloadedOpensWithoutPlaying() throws Exception {
		StopFixture.saveTourWithout("video.mp4");
		StopVideoActivity video = StopFixture.open(StopVideoActivity.class, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Video", StopFixture.title(video));
		assertFalse(video.isPlaying());
	}
}
