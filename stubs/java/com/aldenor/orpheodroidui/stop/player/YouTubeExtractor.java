// Stand-in for the YouTube stream lookup (YouTube's servers can't be had here): it resolves a
// video id to <server URI>youtube/<id>.mp4 on the configured content server, which serves it.
package com.aldenor.orpheodroidui.stop.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;

public class YouTubeExtractor {

	private final String mVideoId;

	public YouTubeExtractor(String videoId) {
		mVideoId = videoId;
	}

	/**
	 * Answers on the main thread, as the lookup it stands for does.
	 */
	public void startExtracting(final YouTubeExtractorListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String server = null;
				try {
					// the app's context, which this library's callers don't hand over
					Context context = (Context) Class.forName("android.app.ActivityThread")
							.getMethod("currentApplication").invoke(null);
					server = new DataFilesPersistence(context).getServerURI();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (server == null) {
					listener.onFailure(new Error("no content server configured"));
				} else {
					listener.onSuccess(new YouTubeExtractorResult(Uri.parse(server + "youtube/" + Uri.encode(mVideoId) + ".mp4")));
				}
			}
		});
	}

	public interface YouTubeExtractorListener {
		void onSuccess(YouTubeExtractorResult result);

		void onFailure(Error error);
	}

	public static class YouTubeExtractorResult {
		private final Uri mVideoUri;

		YouTubeExtractorResult(Uri videoUri) {
			mVideoUri = videoUri;
		}

		public Uri getVideoUri() {
			return mVideoUri;
		}
	}
}
