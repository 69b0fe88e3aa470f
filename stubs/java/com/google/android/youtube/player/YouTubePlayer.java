// Stand-in for the YouTube Android Player API, which is not served and needs the YouTube app on
// the device: only the members the app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void loadVideo(String videoId);

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
