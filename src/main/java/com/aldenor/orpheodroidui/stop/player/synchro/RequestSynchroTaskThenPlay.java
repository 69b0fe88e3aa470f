package com.aldenor.orpheodroidui.stop.player.synchro;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plays the stop's audio in step with a video shown elsewhere. The clock comes from the NTP server
 * ("host" or "host:port"); the start URL answers the time the video started, in ms since 1970 on
 * that clock. The audio of the activity's stop then plays from the time gone since. Without an
 * NTP answer the device clock is used; an answer of the URL that is no number (the request started
 * the video) plays the audio from its start.
 */
public class RequestSynchroTaskThenPlay extends AsyncTask<String, Void, Long> {

	private static final int TIMEOUT_MS = 3000;

	private final StopAudioActivity mActivity;
	private final IDataPersistence mDataPersistence;
	private final Tour mTour;
	private final String mNtpServer;
	private final String mUrlStartVideo;
	private final MediaPlayer mMediaPlayer;
	private final MediaController mMediaController;
	private volatile boolean mProcessing = true;

	public RequestSynchroTaskThenPlay(StopAudioActivity activity, IDataPersistence dataPersistence, Tour tour,
			String ntpServer, String urlStartVideo, MediaPlayer mediaPlayer, MediaController mediaController) {
		mActivity = activity;
		mDataPersistence = dataPersistence;
		mTour = tour;
		mNtpServer = ntpServer;
		mUrlStartVideo = urlStartVideo;
		mMediaPlayer = mediaPlayer;
		mMediaController = mediaController;
	}

	/**
	 * Keeps a result that comes after the screen closed from playing.
	 */
	public void stopProcessing() {
		mProcessing = false;
	}

	@Override
	protected Long doInBackground(String... params) {
		long clockOffset = 0;
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(TIMEOUT_MS);
		try {
			String[] hostPort = mNtpServer.split(":");
			TimeInfo info = client.getTime(InetAddress.getByName(hostPort[0]),
					hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : NTPUDPClient.DEFAULT_PORT);
			info.computeDetails();
			if (info.getOffset() != null) {
				clockOffset = info.getOffset();
			}
		} catch (Exception e) {
			Log.e("DEBUG", "synchro: no NTP time from " + mNtpServer, e);
		} finally {
			client.close();
		}

		String answer = "";
		try {
			URLConnection connection = new URL(mUrlStartVideo).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line = reader.readLine();
			reader.close();
			answer = line == null ? "" : line.trim();
		} catch (Exception e) {
			Log.e("DEBUG", "synchro: no answer from " + mUrlStartVideo, e);
		}

		try {
			return Math.max(0, System.currentTimeMillis() + clockOffset - Long.parseLong(answer));
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	@Override
	protected void onPostExecute(final Long position) {
		if (!mProcessing) {
			return;
		}
		String stopId = mActivity.getIntent().getExtras().getString("stop");
		for (Stop stop : mTour.getStopList()) {
			Source audio = stop.getId().equals(stopId) ? TourMLManager.getInstance().getSource(mTour, stop, "audio_media") : null;
			if (audio != null) {
				mDataPersistence.getSourceByUri(audio.getUri(), new PersistenceHandler() {
					@Override
					public void onSuccessLoadSource(SourceDB source) {
						if (source != null) {
							play(source.getFilePath(), position);
						}
					}
				});
			}
		}
	}

	private void play(String path, long position) {
		try {
			FileInputStream fis = new FileInputStream(path);
			mMediaPlayer.setDataSource(fis.getFD());
			fis.close();
			mMediaPlayer.prepare();
			mMediaPlayer.seekTo((int) position);
			mMediaPlayer.start();
			mMediaController.setEnabled(true);
			mMediaController.show();
		} catch (Exception e) {
			Log.e("DEBUG", "synchro: can't play " + path, e);
		}
	}
}
