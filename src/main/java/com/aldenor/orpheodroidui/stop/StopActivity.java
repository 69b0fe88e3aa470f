/*
 * Base class for screens that react to a stop broadcast: from onCreate to onDestroy it listens for
 * the BROADCAST_ACTION_STOP action and turns boolean extras into calls to the subclass's resume,
 * pause and finishActivity hooks.
 */
package com.aldenor.orpheodroidui.stop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

public abstract class StopActivity extends ActionBarActivity {
	public static final String BROADCAST_ACTION_STOP = "BROADCAST_ACTION_STOP";
	public static final String BROADCAST_ACTION_STOP_PAUSE = "BROADCAST_ACTION_STOP_PAUSE";
	public static final String BROADCAST_ACTION_STOP_RESUME = "BROADCAST_ACTION_STOP_RESUME";
	public static final String BROADCAST_ACTION_STOP_FINISH = "BROADCAST_ACTION_STOP_FINISH";

	public StopActivity() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receiver stays registered until onDestroy, so the hooks can also fire while the
		// screen is paused or stopped.
		registerReceiver(receiverStop, new IntentFilter(
				BROADCAST_ACTION_STOP));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiverStop);
	}

	public abstract void resume();

	public abstract void pause();

	public abstract void finishActivity();

	private BroadcastReceiver receiverStop = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("DEBUG", "onReceive receiverStop StopActivity");
			Bundle bundle = intent.getExtras();
			// A broadcast without extras is ignored, and a missing key reads as false; one
			// broadcast may set several flags, which then run in the order resume, pause, finish.
			if(bundle != null) {
				boolean resume = bundle.getBoolean(BROADCAST_ACTION_STOP_RESUME);
				if(resume) {
					resume();
				}
				boolean pause = bundle.getBoolean(BROADCAST_ACTION_STOP_PAUSE);
				if(pause) {
					pause();
				}
				boolean finish = bundle.getBoolean(BROADCAST_ACTION_STOP_FINISH);
				if(finish) {
					finishActivity();
				}	
			}
		}
	};
}
