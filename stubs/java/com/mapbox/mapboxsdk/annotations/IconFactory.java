/*
 * Stand-in for the Mapbox Android SDK (com.mapbox.mapboxsdk), whose map renderer is native code
 * that cannot load here: own plain code, written from this project's calls only. Markers show
 * as their icons over a blank map, placed inside the camera bounds; no style, tiles or location.
 */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class IconFactory {

	private static IconFactory instance;

	public static IconFactory getInstance(Context context) {
		if (instance == null) {
			instance = new IconFactory();
		}
		return instance;
	}

	/** Draws the drawable at its own size. */
	public Icon fromDrawable(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(new Canvas(bitmap));
		return new Icon(bitmap);
	}
}
