package com.aldenor.orpheodroidui.menu.fragments.map;

/**
 * A position on a map: pixels, or percents of the map's size for a relative position.
 */
public class XYPosition {

	public double x;
	public double y;

	public XYPosition(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
