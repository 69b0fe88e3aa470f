package com.aldenor.orpheodroidui.tours;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tours pager of the portrait layout: pages follow each other from top to bottom (each page is
 * moved back in place and shifted vertically, and vertical swipes are read as horizontal ones).
 * Swiping can be turned off.
 */
public class VerticalToursViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public VerticalToursViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(false, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		});
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	private MotionEvent swapXY(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();
		event.setLocation((event.getY() / height) * width, (event.getX() / width) * height);
		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!pagingEnabled) {
			return false;
		}
		boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
		swapXY(event);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(swapXY(event));
	}
}
