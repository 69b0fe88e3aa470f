/*
 * Lays out one page for each adapter item side by side, each page as large as the flow, and
 * scrolls so that exactly one page fills the view. Touch input passes through
 * onInterceptTouchEvent, which claims a mostly horizontal drag, and then onTouchEvent, which moves
 * the scroll offset with the finger and, on release, chooses a page by how far the finger
 * travelled. snapTo animates to that page through the shared Scroller, and computeScroll advances
 * the animation on every frame. Both setSelection and snapTo keep mCurrent in range and report
 * changes through switched().
 */
package com.aldenor.orpheodroidutils.viewflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * Horizontal pages from an Adapter, one item a page as wide as the flow, changed by a swipe or by
 * setSelection. The ViewSwitchListener and the CircleFlowIndicator are told the page shown.
 */
public class ViewFlow extends ViewGroup {

	/**
	 * Length of the animated scroll that snapTo hands to Scroller.startScroll.
	 */
	private static final int SNAP_DURATION_MS = 300;

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private final Scroller mScroller;
	private final int mTouchSlop;
	private ViewSwitchListener mViewSwitchListener;
	private CircleFlowIndicator mIndicator;
	/**
	 * Index of the page shown; setSelection and snapTo clamp it to 0..childCount-1 whenever the
	 * flow has pages.
	 */
	private int mCurrent;
	/**
	 * mDownX is where the gesture began and decides the page on release; mLastX is the x already
	 * applied to the scroll, so each move scrolls only by the new delta.
	 */
	private float mDownX, mDownY, mLastX;
	/**
	 * Set once a drag passes the slop and is more horizontal than vertical; while it is true,
	 * onInterceptTouchEvent takes the gesture from the pages.
	 */
	private boolean mSwiping;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mViewSwitchListener = listener;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
		// The indicator is given this flow in return; a null indicator makes this line throw a
		// NullPointerException.
		indicator.setViewFlow(this);
	}

	/**
	 * Makes one page for each item of the adapter and shows the page at initialPosition.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		// Existing pages are dropped first, so calling this again replaces the pages rather than
		// adding to them.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each view is built with a null convertView, and every item is built up front rather
			// than on demand.
			addView(adapter.getView(i, null, this));
		}
		// With an empty adapter, setSelection returns early and mCurrent keeps its old value.
		setSelection(initialPosition);
	}

	public int getSelectedItemPosition() {
		return mCurrent;
	}

	/**
	 * Shows the page at once, without scrolling to it.
	 */
	public void setSelection(int position) {
		if (getChildCount() == 0) {
			return;
		}
		// Clamped to a valid page: with 5 pages, position 7 becomes 4 and -2 becomes 0.
		mCurrent = Math.max(0, Math.min(getChildCount() - 1, position));
		// Stops any running snap so that computeScroll cannot pull the offset away from the jump.
		mScroller.forceFinished(true);
		// Before the first layout, getWidth() is 0 and this scrolls to 0; onLayout then aligns to
		// mCurrent once the width is known.
		scrollTo(mCurrent * getWidth(), 0);
		// Unlike snapTo, this notifies even when the page does not change.
		switched();
	}

	private void snapTo(int position) {
		int target = Math.max(0, Math.min(getChildCount() - 1, position));
		boolean changed = target != mCurrent;
		mCurrent = target;
		// Animates by the distance still left; for example, width 1000, scrollX 1300 and target 1
		// give dx -300 from 1300. invalidate() starts the computeScroll frames.
		mScroller.startScroll(getScrollX(), 0, target * getWidth() - getScrollX(), 0, SNAP_DURATION_MS);
		invalidate();
		// Listeners hear of the switch when the animation starts, not when it ends, and hear
		// nothing when the drag snaps back to the same page.
		if (changed) {
			switched();
		}
	}

	private void switched() {
		if (mViewSwitchListener != null) {
			mViewSwitchListener.onSwitched(getChildAt(mCurrent), mCurrent);
		}
		if (mIndicator != null) {
			// Makes the indicator measure and draw again after the selection changes.
			mIndicator.requestLayout();
			mIndicator.invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Returns true while the snap is running; postInvalidate keeps frames coming until it
		// finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec sizes are used whatever the spec mode, so the flow takes all the space it is
		// offered.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			// Every page is forced to exactly the flow's size.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Page i spans x from i*width to (i+1)*width; with width 1000, page 2 covers
			// 2000..3000.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Realigns after a size change, but only when no snap is running, so an animation is not
		// cut short by a jump.
		if (mScroller.isFinished()) {
			scrollTo(mCurrent * width, 0);
		}
	}

	/**
	 * Takes a horizontal drag from the pages, unless a page asked to keep it (a zoomed picture).
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move becomes a swipe when its horizontal distance from the down point is above the
			// touch slop and larger than its vertical distance.
			float dx = Math.abs(ev.getX() - mDownX);
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mSwiping = true;
				// Resetting mLastX here means the later scroll starts from the point of
				// interception and does not jump by the slop already travelled.
				mLastX = ev.getX();
			}
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent and cancels it for the page
		// underneath.
		return mSwiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A down arrives here only when no page consumed it; returning true keeps the
			// following events coming.
			mDownX = mLastX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Furthest offset is the start of the last page; with no pages, (0-1)*width is
			// negative and Math.max turns it into 0.
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			// Moving the finger left raises the scroll offset by the distance moved, so the
			// content follows the finger.
			int x = getScrollX() + (int) (mLastX - ev.getX());
			scrollTo(Math.max(0, Math.min(max, x)), 0);
			mLastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		// A cancel is settled like a release, so the flow always ends on a page boundary.
		case MotionEvent.ACTION_CANCEL:
			float dragged = mDownX - ev.getX();
			// The page changes only when the drag exceeds a quarter of the width, using integer
			// division: with width 1000, dragging 300 left gives +1, 200 right gives 0, and 260
			// right gives -1.
			int step = dragged > getWidth() / 4 ? 1 : dragged < -getWidth() / 4 ? -1 : 0;
			mSwiping = false;
			snapTo(mCurrent + step);
			return true;
		}
		// Other actions, such as extra pointers, go to the default handling.
		return super.onTouchEvent(ev);
	}
}
