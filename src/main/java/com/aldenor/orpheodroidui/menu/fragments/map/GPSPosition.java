package com.aldenor.orpheodroidui.menu.fragments.map;

/**
 * A GPS position in degrees; the constructor takes the longitude first.
 */
public class GPSPosition {

	private double longitude;
	private double latitude;

	public GPSPosition(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
