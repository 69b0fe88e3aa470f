package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

/**
 * A stop's marker on the tiled image map, placed by the tile view at the stop's position.
 */
public class Marker extends TextView {

	public String title;
	public Stop stop;
	public GPSPosition positionGPS;
	public Tour tour;
	public XYPosition positionAbsolute;

	/** Map pixels per metre; 0 when the map has no GPS bounds. */
	protected double ratioPxPerMetre;

	public Marker(Context context, double ratioPxPerMetre) {
		super(context);
		this.ratioPxPerMetre = ratioPxPerMetre;
	}

	/** By default a marker keeps its own size on screen whatever the map scale. */
	public void updateSize(float scale) {
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
