/*
 * Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk), whose map renderer is native code
 * that cannot load here: own plain code, written from this project's calls only. Markers show
 * as their icons over a blank map, placed inside the camera bounds; no style, tiles or location.
 */
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {

	private final double latNorth, latSouth, lonEast, lonWest;

	private LatLngBounds(double latNorth, double latSouth, double lonEast, double lonWest) {
		this.latNorth = latNorth;
		this.latSouth = latSouth;
		this.lonEast = lonEast;
		this.lonWest = lonWest;
	}

	public double getLatNorth() {
		return latNorth;
	}

	public double getLatSouth() {
		return latSouth;
	}

	public double getLonEast() {
		return lonEast;
	}

	public double getLonWest() {
		return lonWest;
	}

	public static class Builder {

		private double latNorth = -90, latSouth = 90, lonEast = -180, lonWest = 180;
		private boolean empty = true;

		public Builder include(LatLng latLng) {
			latNorth = Math.max(latNorth, latLng.getLatitude());
			latSouth = Math.min(latSouth, latLng.getLatitude());
			lonEast = Math.max(lonEast, latLng.getLongitude());
			lonWest = Math.min(lonWest, latLng.getLongitude());
			empty = false;
			return this;
		}

		/** Bounds need at least one point. */
		public LatLngBounds build() {
			if (empty) {
				throw new IllegalStateException("No point included in the bounds");
			}
			return new LatLngBounds(latNorth, latSouth, lonEast, lonWest);
		}
	}
}
