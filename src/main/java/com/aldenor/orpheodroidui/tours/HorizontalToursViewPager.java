/*
 * A ViewPager whose swiping can be switched off while its pages stay as they are.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Tours pager of the landscape layout: swiping can be turned off.
 */
public class HorizontalToursViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public HorizontalToursViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When paging is off, the pager neither intercepts its children's touches nor scrolls on
		// them, so the children get every event.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
