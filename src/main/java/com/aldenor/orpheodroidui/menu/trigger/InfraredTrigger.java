package com.aldenor.orpheodroidui.menu.trigger;

/**
 * Fires when the infrared reader sends the stop's keycode. A synchronised start also gives the
 * media timecode and the time (ms) it was received.
 */
public class InfraredTrigger extends Trigger {
	public int timecode = 0;
	public long timestamp = 0;
}
