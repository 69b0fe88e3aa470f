/*
 * Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk), whose map renderer is native code
 * that cannot load here: own plain code, written from this project's calls only. Markers show
 * as their icons over a blank map, placed inside the camera bounds; no style, tiles or location.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * A camera that shows the bounds, kept the padding in pixels away from the view's edges.
 */
public class CameraUpdate {

	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLngBounds bounds, int padding) {
		this.bounds = bounds;
		this.padding = padding;
	}

	public LatLngBounds getBounds() {
		return bounds;
	}

	public int getPadding() {
		return padding;
	}
}
