/*
 * Rings the device's alarm sound over an AR-style stop screen. onCreate lets StopARActivity load
 * the stop, fetches the default alarm ringtone and starts it at once; showStop swaps the title
 * text for the stop's description. Pause and destroy stop the sound.
 */
package com.aldenor.orpheodroidui.stop.alarm;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.stop.ar.StopARActivity;

/**
 * "Poi ALARM" stop: shows the stop as StopARActivity does, with its description, and rings the
 * device's alarm sound until the screen closes or is paused.
 */
public class AlarmActivity extends StopARActivity {

	private Ringtone mRingtone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// RingtoneManager.getRingtone can return null, so pause and resume check for it before
		// using it.
		mRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		resume();
	}

	@Override
	protected void showStop(Stop stop, TextView textView) {
		super.showStop(stop, textView);
		// With no property set or list, the title shown by super.showStop stays.
		if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
			for (Property property : stop.getPropertySet().getList()) {
				// Names are matched ignoring case; each match overwrites the text, so the last
				// matching property in the list wins.
				if (property.getName().equalsIgnoreCase("description")
						|| property.getName().equalsIgnoreCase("poi_description")) {
					// The property text is read as HTML, so its tags show as styled text.
					textView.setText(Html.fromHtml(property.getProperty()));
				}
			}
		}
	}

	@Override
	public void pause() {
		if (mRingtone != null) {
			mRingtone.stop();
		}
	}

	@Override
	public void resume() {
		if (mRingtone != null) {
			mRingtone.play();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pause();
	}
}
