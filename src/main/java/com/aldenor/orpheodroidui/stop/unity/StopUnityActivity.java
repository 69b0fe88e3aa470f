package com.aldenor.orpheodroidui.stop.unity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.aldenor.orpheodroidui.OrpheoActionBar;

/**
 * The custom stop played by a Unity scene ("poi custom"). The Unity engine is not rebuilt: this
 * screen shows the stop it was given (extra "poi_name") and closes with back.
 */
public class StopUnityActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String poiName = getIntent().getStringExtra("poi_name");

		OrpheoActionBar actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.hideHome();
		actionBar.setTitle(poiName);

		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setText(poiName);
		setContentView(textView);
	}
}
