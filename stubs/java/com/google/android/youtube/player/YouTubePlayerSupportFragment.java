// Stand-in for the YouTube Android Player API's fragment (the real one plays through the YouTube
// app, which is not here): initialize() hands over a player that shows the id of the video it
// was asked to load.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private TextView mScreen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mScreen = new TextView(getActivity());
		mScreen.setGravity(Gravity.CENTER);
		mScreen.setMinHeight(200);
		mScreen.setBackgroundColor(0xFF000000);
		mScreen.setTextColor(0xFFFFFFFF);
		return mScreen;
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			@Override
			public void loadVideo(String videoId) {
				mScreen.setText("YouTube video " + videoId);
			}
		}, false);
	}
}
