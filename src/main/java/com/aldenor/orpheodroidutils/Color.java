package com.aldenor.orpheodroidutils;

/**
 * Colour helpers (not android.graphics.Color).
 */
public class Color {

	/**
	 * Scales the red, green and blue of an ARGB colour by factor and keeps its alpha: 0.8 gives
	 * the darker colour of a pressed state.
	 */
	public static int alterColor(int color, float factor) {
		int a = android.graphics.Color.alpha(color);
		int r = Math.min(255, Math.round(android.graphics.Color.red(color) * factor));
		int g = Math.min(255, Math.round(android.graphics.Color.green(color) * factor));
		int b = Math.min(255, Math.round(android.graphics.Color.blue(color) * factor));
		return android.graphics.Color.argb(a, r, g, b);
	}
}
