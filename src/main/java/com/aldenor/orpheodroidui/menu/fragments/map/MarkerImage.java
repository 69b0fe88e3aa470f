package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.aldenor.orpheodroidutils.Image;

/**
 * Marker showing the stop's marker image. With sizeAuto the image keeps the default marker size
 * on screen; else it is drawn at the map's scale, as part of the map.
 */
public class MarkerImage extends Marker {

	private Bitmap bitmap;
	private boolean sizeAuto;

	public MarkerImage(Context context, Bitmap bitmap, boolean sizeAuto, double ratioPxPerMetre) {
		super(context, ratioPxPerMetre);
		this.bitmap = bitmap;
		this.sizeAuto = sizeAuto;
		setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	}

	@Override
	public void updateSize(float scale) {
		if (sizeAuto) {
			int width = (int) Image.convertDpToPixel(getContext(), 48);
			setLayoutParams(new ViewGroup.LayoutParams(width, width * bitmap.getHeight() / bitmap.getWidth()));
		} else {
			setLayoutParams(new ViewGroup.LayoutParams((int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale)));
		}
	}

	/** The pressed (and visited) look: the image darkened. */
	public void setAutoBitmapTouchDown() {
		getBackground().setColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP);
	}

	public void setOrignalBitmap() {
		getBackground().clearColorFilter();
	}
}
