package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Image;

/**
 * Marker drawn by the app for a stop with no marker image: the title on a rounded label.
 */
public class MarkerAuto extends Marker {

	private GradientDrawable background = new GradientDrawable();

	public MarkerAuto(Context context, String title, double ratioPxPerMetre) {
		super(context, ratioPxPerMetre);
		int padding = (int) Image.convertDpToPixel(context, 6);
		background.setCornerRadius(padding * 2);
		background.setColor(getResources().getColor(R.color.map_poi_bg));
		setBackgroundDrawable(background);
		setPadding(padding * 2, padding, padding * 2, padding);
		setTextColor(Color.WHITE);
		setText(title);
	}

	/** The look of a stop already visited. */
	public void setBackgroundSelected() {
		background.setColor(getResources().getColor(R.color.map_poi_already_visited_bg));
	}
}
