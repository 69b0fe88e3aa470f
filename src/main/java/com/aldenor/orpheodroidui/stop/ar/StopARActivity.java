/*
 * Base stop screen for the AR stops. onCreate sets up the action bar and a centred TextView as the
 * whole content, then loads the tour named by the "tour" extra. For each stop whose id equals the
 * "stop" extra, the load callback calls showStop. Subclasses such as AlarmActivity override
 * showStop.
 */
package com.aldenor.orpheodroidui.stop.ar;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.stop.StopActivity;

/**
 * The AR screen that follows StopARContextActivity. The AR engine (camera and sensors) is not
 * rebuilt: this screen shows the stop it was given ("tour" and "stop" extras) and closes with
 * back.
 */
public class StopARActivity extends StopActivity {

	private OrpheoActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.hideHome();

		final TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		setContentView(textView);

		// Held in a final local so the load callback can compare against it.
		final String stopId = getIntent().getExtras().getString("stop");
		// Only onSuccessLoadTour is overridden here, so only a loaded tour changes the screen.
		new DataFilesPersistence(this).getTourById(getIntent().getExtras().getString("tour"), new PersistenceHandler() {
			@Override
			public void onSuccessLoadTour(Tour tour) {
				// The loop does not break; if several stops share the id, each is shown and the
				// last one's text stays.
				for (Stop stop : tour.getStopList()) {
					if (stop.getId().equals(stopId)) {
						showStop(stop, textView);
					}
				}
			}
		});
	}

	/**
	 * Subclasses call this first and may then replace the text.
	 */
	protected void showStop(Stop stop, TextView textView) {
		actionBar.setTitle(stop.getTitle());
		textView.setText(stop.getTitle());
	}

	/**
	 * This screen has nothing to pause or resume; AlarmActivity overrides both for its ringtone.
	 */
	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void finishActivity() {
		finish();
	}
}
