package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidui.menu.fragments.map.GPSPosition;

/**
 * Fires inside innerRadius (metres) of position; re-armed beyond outerRadius.
 */
public class GPSTrigger extends Trigger {
	public GPSPosition position;
	public double innerRadius;
	public double outerRadius;
}
