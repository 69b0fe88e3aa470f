package com.aldenor.orpheodroidui.stop.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * Turns the animated layout half a turn around its vertical axis through (centerX, centerY):
 * the "from" image shows for the first quarter turn, the "to" image for the second.
 */
public class FlipAnimator extends Animation {

	private final ImageView mFromView;
	private final ImageView mToView;
	private final int mCenterX;
	private final int mCenterY;
	private boolean mReverse = false;
	private Camera mCamera;

	public FlipAnimator(ImageView fromView, ImageView toView, int centerX, int centerY) {
		mFromView = fromView;
		mToView = toView;
		mCenterX = centerX;
		mCenterY = centerY;
		setDuration(600);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Turns the other way round (for a swipe to the right).
	 */
	public void reverse() {
		mReverse = true;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = 180f * interpolatedTime;
		if (interpolatedTime >= 0.5f) {
			// second half: the other image comes in from the edge
			degrees -= 180f;
			mFromView.setVisibility(View.INVISIBLE);
			mToView.setVisibility(View.VISIBLE);
		}
		if (mReverse) {
			degrees = -degrees;
		}
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
