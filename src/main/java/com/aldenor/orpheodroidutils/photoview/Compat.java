package com.aldenor.orpheodroidutils.photoview;

import android.view.View;

/**
 * Helper class for posting animation steps on a {@link View}.
 */
public class Compat {

	/**
	 * Integer division gives 16 ms, not 16.67.
	 */
	private static final int SIXTY_FPS_INTERVAL = 1000 / 60;

	/**
	 * Posts the runnable with {@link View#postDelayed(Runnable, long)} using a
	 * 60 fps interval.
	 * 
	 * @param v
	 *            The view to execute the runnable
	 * @param r
	 *            The runnable that will be executed
	 */
	public static void postOnAnimation(View v, Runnable r) {
		v.postDelayed(r, SIXTY_FPS_INTERVAL);
	}

}
