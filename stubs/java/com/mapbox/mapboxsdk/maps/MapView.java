/*
 * Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk), whose map renderer is native code
 * that cannot load here: own plain code, written from this project's calls only. Markers show
 * as their icons over a blank map, placed inside the camera bounds; no style, tiles or location.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class MapView extends FrameLayout {

	private final MapboxMap mapboxMap = new MapboxMap(this);
	private CameraUpdate camera;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The lifecycle calls start and stop the renderer, which this stand-in has not. */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onLowMemory() {
	}

	public void onDestroy() {
	}

	/** The map is ready once the view is attached and its message queue runs. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mapboxMap);
			}
		});
	}

	void addMarkerView(View view) {
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void setCamera(CameraUpdate camera) {
		this.camera = camera;
		requestLayout();
	}

	/**
	 * Centres each marker's icon on its position, projected flat from the camera bounds (or, before
	 * the camera moves, the bounds of all markers) onto the view inside the padding.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getChildCount() == 0) {
			return;
		}
		LatLngBounds.Builder all = new LatLngBounds.Builder();
		for (int i = 0; i < getChildCount(); i++) {
			all.include(((Marker) getChildAt(i).getTag()).getPosition());
		}
		LatLngBounds bounds = camera != null ? camera.getBounds() : all.build();
		int width = right - left, height = bottom - top;
		int padding = Math.min(camera != null ? camera.getPadding() : 0, Math.min(width, height) / 4);
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			Marker marker = (Marker) view.getTag();
			double x = fraction(marker.getPosition().getLongitude(), bounds.getLonWest(), bounds.getLonEast());
			double y = fraction(marker.getPosition().getLatitude(), bounds.getLatNorth(), bounds.getLatSouth());
			int centerX = padding + (int) (x * (width - 2 * padding));
			int centerY = padding + (int) (y * (height - 2 * padding));
			view.layout(centerX - view.getMeasuredWidth() / 2, centerY - view.getMeasuredHeight() / 2,
					centerX + view.getMeasuredWidth() / 2, centerY + view.getMeasuredHeight() / 2);
		}
	}

	private static double fraction(double value, double from, double to) {
		return from == to ? 0.5 : (value - from) / (to - from);
	}
}
