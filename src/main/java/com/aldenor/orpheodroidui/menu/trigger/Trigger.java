package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidmodel.tourml.Stop;

/**
 * A stop that opens by itself when its trigger fires. isAlreadyTriggered keeps it from firing
 * again until the trigger is re-armed.
 */
public class Trigger {
	public Stop stop;
	public int keycode = -1;
	public boolean isAlreadyTriggered = false;
}
