/*
 * Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk), whose map renderer is native code
 * that cannot load here: own plain code, written from this project's calls only. Markers show
 * as their icons over a blank map, placed inside the camera bounds; no style, tiles or location.
 */
package com.mapbox.mapboxsdk.maps;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

public class MapboxMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(@NonNull Marker marker);
	}

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private OnMarkerClickListener onMarkerClickListener;

	MapboxMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** The device position layer needs the renderer and a location engine: none here. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/** Styles are drawn by the renderer: the map stays blank here. */
	public void setStyleUrl(String url) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		ImageView view = new ImageView(mapView.getContext());
		final Marker marker = new Marker(options, view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMarkerClickListener != null) {
					onMarkerClickListener.onMarkerClick(marker);
				}
			}
		});
		mapView.addMarkerView(view);
		return marker;
	}

	/** Moves the camera at once: there is no renderer to animate. */
	public void easeCamera(CameraUpdate update, int durationMs) {
		mapView.setCamera(update);
	}
}
