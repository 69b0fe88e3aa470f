/*
 * Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk), whose map renderer is native code
 * that cannot load here: own plain code, written from this project's calls only. Markers show
 * as their icons over a blank map, placed inside the camera bounds; no style, tiles or location.
 */
package com.mapbox.mapboxsdk.annotations;

import android.widget.ImageView;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A marker and the view that shows its icon on the map.
 */
public class Marker {

	private final LatLng position;
	private final String title;
	private final ImageView view;

	public Marker(MarkerOptions options, ImageView view) {
		position = options.getPosition();
		title = options.getTitle();
		this.view = view;
		view.setTag(this);
		setIcon(options.getIcon());
	}

	public void setIcon(Icon icon) {
		view.setImageBitmap(icon != null ? icon.getBitmap() : null);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
