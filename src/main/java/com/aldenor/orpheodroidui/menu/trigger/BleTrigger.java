package com.aldenor.orpheodroidui.menu.trigger;

/**
 * Fires after rssiInCount readings of macAddress at or above rssiIn; re-armed after rssiOutCount
 * readings at or below rssiOut. The stacks count the readings in a row.
 */
public class BleTrigger extends Trigger {
	public String macAddress;
	public int rssiIn;
	public int rssiOut;
	public int rssiInCount;
	public int rssiOutCount;
	public int rssiInCountStack = 0;
	public int rssiOutCountStack = 0;
}
