/*
 * Gives an ImageView pinch zoom, drag and tap. The constructor switches the view to matrix scaling
 * and registers for touch and layout events. Each touch goes to a scale detector (pinch), a
 * gesture detector (tap) and then the drag code. Every change to mSuppMatrix passes through
 * update(), which keeps the picture on screen and applies base then supp. onGlobalLayout refits
 * the picture and clears the zoom when sizes change.
 */
package com.aldenor.orpheodroidutils.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Pinch zoom, drag and tap on an ImageView. The picture is fitted into the view by a base matrix
 * and zoomed and moved by a second one. A tap on the picture goes to the OnPhotoTapListener with
 * its place on the picture, from 0 to 1 on each axis.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Scales are relative to the fitted picture: 1 is the fitted size and 3 is three times that.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 3f;
	private static final long ZOOM_DURATION_MS = 200;

	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	private final ImageView mImageView;
	/**
	 * mBaseMatrix fits the picture into the view, mSuppMatrix holds the user's zoom and move, and
	 * mDrawMatrix is their product. The three are reused rather than allocated on each call.
	 */
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private final int mTouchSlop;
	private OnPhotoTapListener mPhotoTapListener;
	private float mLastX, mLastY;
	private boolean mDragging;
	/**
	 * The sizes seen at the last layout. onGlobalLayout uses them to skip unchanged passes, and
	 * update uses the view size for its bounds.
	 */
	private int mViewWidth, mViewHeight, mDrawableWidth, mDrawableHeight;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		// Without MATRIX scaling, setImageMatrix would have no effect.
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mImageView.setOnTouchListener(this);
		mImageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		Context context = imageView.getContext();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamps to the scale range, for example current 2.5 times factor 1.5 gives 3.75,
				// clamped to 3. postScale then applies 3 / 2.5 = 1.2.
				float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				// Scaling about the focus keeps the point between the fingers in place.
				mSuppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				update();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				RectF rect = getDisplayRect();
				// A tap outside the picture, such as on a band around a fitted picture, is
				// ignored. With a rect at left 0, top 100, 400 by 300, a tap at (200, 250) reports
				// (0.5, 0.5).
				if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
							(e.getY() - rect.top) / rect.height());
					return true;
				}
				return false;
			}
		});
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The scale detector sees the event first, so isInProgress is up to date for the move
		// handling below.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each new gesture has to pass the touch slop again before it drags.
			mDragging = false;
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// go on with the finger that stays
			int stays = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(stays);
			mLastY = event.getY(stays);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mLastX;
			float dy = event.getY() - mLastY;
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				if (!mDragging) {
					// The slop is checked on the movement since the last event, because mLastX and
					// mLastY are updated on every move. Once dragging starts, it lasts until the
					// next down.
					mDragging = Math.hypot(dx, dy) >= mTouchSlop;
				}
				if (mDragging) {
					mSuppMatrix.postTranslate(dx, dy);
					update();
				}
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}

		// A zoomed picture keeps its drags; at its own size a parent (a ViewFlow) may take them.
		ViewParent parent = v.getParent();
		if (parent != null) {
			// Only a zoomed picture keeps its drags from the parent.
			parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
		}
		// Every touch is consumed, so the view gets the whole gesture.
		return true;
	}

	/**
	 * Zooms to scale around the focal point (view coordinates) in a short animation.
	 */
	public void zoomTo(float scale, float focalX, float focalY) {
		// The animation starts from the current scale and reposts itself each frame until it ends.
		Compat.postOnAnimation(mImageView, new AnimatedZoom(getScale(), scale, focalX, focalY));
	}

	/**
	 * Fits the picture into the view again when the view or the picture changes size.
	 */
	@Override
	public void onGlobalLayout() {
		Drawable d = mImageView.getDrawable();
		int vw = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		int vh = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		int dw = d == null ? 0 : d.getIntrinsicWidth();
		int dh = d == null ? 0 : d.getIntrinsicHeight();
		// Layout passes happen often; returning here keeps the user's zoom when nothing changed.
		if (vw == mViewWidth && vh == mViewHeight && dw == mDrawableWidth && dh == mDrawableHeight) {
			return;
		}
		mViewWidth = vw;
		mViewHeight = vh;
		mDrawableWidth = dw;
		mDrawableHeight = dh;
		mBaseMatrix.reset();
		if (dw > 0 && dh > 0 && vw > 0 && vh > 0) {
			// CENTER keeps the aspect ratio. An 800×400 picture in a 400×400 view gets scale 0.5
			// and shows as 400×200 at top 100.
			mBaseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		}
		// Clearing the supp matrix returns the picture to its fitted size.
		mSuppMatrix.reset();
		update();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Only the X scale is read; in this class every postScale uses the same factor on both
		// axes.
		return mValues[Matrix.MSCALE_X];
	}

	private Matrix getDrawMatrix() {
		// The base is applied first and the supp after it, so zoom and drag work in view
		// coordinates.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	/**
	 * Returns the shared mRect, which the next call overwrites.
	 */
	private RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(mRect);
		return mRect;
	}

	/**
	 * Keeps the picture on screen (centred on an axis where it is smaller than the view), then
	 * shows the matrix.
	 */
	private void update() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			// For example, in a 400-wide view a 300-wide picture at left 0 moves by 50 to centre.
			// A 600-wide picture at left 50 moves by −50, so its left edge sits at the view's
			// edge.
			float dx = rect.width() <= mViewWidth ? (mViewWidth - rect.width()) / 2 - rect.left
					: rect.left > 0 ? -rect.left : rect.right < mViewWidth ? mViewWidth - rect.right : 0;
			float dy = rect.height() <= mViewHeight ? (mViewHeight - rect.height()) / 2 - rect.top
					: rect.top > 0 ? -rect.top : rect.bottom < mViewHeight ? mViewHeight - rect.bottom : 0;
			// The correction goes into the supp matrix, so the base keeps fitting the picture.
			mSuppMatrix.postTranslate(dx, dy);
		}
		mImageView.setImageMatrix(getDrawMatrix());
	}

	private class AnimatedZoom implements Runnable {
		private final long mStart = SystemClock.uptimeMillis();
		private final float mFrom, mTo, mFocalX, mFocalY;

		AnimatedZoom(float from, float to, float focalX, float focalY) {
			mFrom = from;
			mTo = to;
			mFocalX = focalX;
			mFocalY = focalY;
		}

		@Override
		public void run() {
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mStart) / (float) ZOOM_DURATION_MS);
			// The target is set as an absolute scale and divided by the current scale, so clamping
			// in update doesn't build up. Going from 1 to 3 at half time targets 2; at a current
			// 1.4 the factor is about 1.43.
			float factor = (mFrom + (mTo - mFrom) * t) / getScale();
			mSuppMatrix.postScale(factor, factor, mFocalX, mFocalY);
			update();
			if (t < 1f) {
				Compat.postOnAnimation(mImageView, this);
			}
		}
	}
}
