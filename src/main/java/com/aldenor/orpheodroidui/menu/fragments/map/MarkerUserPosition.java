/*
 * Draws the user's location as a dot inside a translucent accuracy circle. setAccuracy stores
 * metres; updateSize turns them into pixels for the current scale and sizes the view to fit the
 * larger circle. onDraw then paints both circles around the view's centre.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;

import com.aldenor.orpheodroidutils.Image;

/**
 * The user's position: a dot in the given colour, in a circle of the GPS accuracy when the map
 * knows its metres.
 */
public class MarkerUserPosition extends Marker {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color;
	private float dotRadius;
	private float accuracy;
	private float accuracyRadius;

	public MarkerUserPosition(Context context, int color, double ratioPxPerMetre) {
		super(context, ratioPxPerMetre);
		this.color = color;
		dotRadius = Image.convertDpToPixel(context, 8);
	}

	/** Accuracy in metres. */
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	@Override
	public void updateSize(float scale) {
		// For example, 10 m at 2 px per metre and scale 0.5 gives a 10 px radius; a ratio of 0
		// gives no accuracy circle.
		accuracyRadius = (float) (accuracy * ratioPxPerMetre * scale);
		// The view is a square twice the larger radius wide, which fits both circles around one
		// centre.
		int size = (int) (2 * Math.max(dotRadius, accuracyRadius));
		setLayoutParams(new ViewGroup.LayoutParams(size, size));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float center = getWidth() / 2f;
		paint.setColor(color);
		paint.setAlpha(64);
		canvas.drawCircle(center, center, accuracyRadius, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(center, center, dotRadius, paint);
		paint.setColor(color);
		canvas.drawCircle(center, center, dotRadius * 3 / 4, paint);
	}
}
