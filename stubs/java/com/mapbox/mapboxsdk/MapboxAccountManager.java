/*
 * Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk), whose map renderer is native code
 * that cannot load here: own plain code, written from this project's calls only. Markers show
 * as their icons over a blank map, placed inside the camera bounds; no style, tiles or location.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * The token only opens the maker's map servers, which this stand-in never calls.
 */
public class MapboxAccountManager {

	public static MapboxAccountManager start(Context context, String accessToken) {
		return new MapboxAccountManager();
	}
}
