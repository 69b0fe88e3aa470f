package com.aldenor.orpheodroidutils;

/**
 * Distances between GPS coordinates.
 */
public class GPS {

	/** Mean Earth radius in metres. */
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * Great-circle (haversine) distance in metres between two points given in degrees.
	 */
	public static double gps2m(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
