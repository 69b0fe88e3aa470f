package com.aldenor.orpheodroidui.stop.alarm;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.stop.StopActivity;

/**
 * "Poi ALARM" stop: shows the stop's title and description ("tour" and "stop" extras) and rings
 * the device's alarm sound until the screen closes or is paused.
 */
public class AlarmActivity extends StopActivity {

	private OrpheoActionBar actionBar;
	private Ringtone mRingtone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.hideHome();

		final TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		setContentView(textView);

		final String stopId = getIntent().getExtras().getString("stop");
		new DataFilesPersistence(this).getTourById(getIntent().getExtras().getString("tour"), new PersistenceHandler() {
			@Override
			public void onSuccessLoadTour(Tour tour) {
				for (Stop stop : tour.getStopList()) {
					if (stop.getId().equals(stopId)) {
						actionBar.setTitle(stop.getTitle());
						textView.setText(stop.getTitle());
						if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
							for (Property property : stop.getPropertySet().getList()) {
								if (property.getName().equalsIgnoreCase("description")
										|| property.getName().equalsIgnoreCase("poi_description")) {
									textView.setText(Html.fromHtml(property.getProperty()));
								}
							}
						}
					}
				}
			}
		});

		mRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		resume();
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
	public void finishActivity() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pause();
	}
}
