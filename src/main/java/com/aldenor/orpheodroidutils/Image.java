package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap and size helpers for the screens.
 */
public class Image {

	/**
	 * Decodes the image file that a downloaded asset was saved to.
	 * @return the bitmap, or null when the file is missing or can't be decoded
	 */
	public static Bitmap createBitmapFromAssetPaht(Context context, String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	public static float convertDpToPixel(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
