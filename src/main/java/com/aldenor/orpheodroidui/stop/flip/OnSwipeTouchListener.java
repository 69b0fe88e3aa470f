/*
 * Turns a horizontal fling into a swipe callback. Set it as a view's OnTouchListener: each event
 * goes to a GestureDetector, which reports flings to onFling. Subclasses override onSwipeLeft and
 * onSwipeRight, which do nothing here.
 */
package com.aldenor.orpheodroidui.stop.flip;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Calls onSwipeLeft or onSwipeRight for a horizontal fling on the view.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector mGestureDetector;

	public OnSwipeTouchListener(Context context) {
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes onTouch return true for it, so the view keeps
				// sending the gesture's later events and a fling can be seen.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Without the starting event there is no distance to measure.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				// The fling must be mostly horizontal, longer than the touch slop and faster than
				// the minimum fling speed. For example, dx −120, dy 30, slop 16 and velocityX −900
				// with a minimum of 50 counts as a left swipe.
				if (Math.abs(dx) > Math.abs(e2.getY() - e1.getY()) && Math.abs(dx) > configuration.getScaledTouchSlop()
						&& Math.abs(velocityX) > configuration.getScaledMinimumFlingVelocity()) {
					if (dx > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}
}
