/*
 * Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk), whose map renderer is native code
 * that cannot load here: own plain code, written from this project's calls only. Markers show
 * as their icons over a blank map, placed inside the camera bounds; no style, tiles or location.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {

	private LatLng position;
	private Icon icon;
	private String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(Icon icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions setTitle(String title) {
		this.title = title;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public Icon getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}
}
