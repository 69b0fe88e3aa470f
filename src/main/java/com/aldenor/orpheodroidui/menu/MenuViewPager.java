package com.aldenor.orpheodroidui.menu;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The menu's pager. Once disablePager() is called, swiping no longer turns pages: only the tabs
 * (setCurrentItem) do.
 */
public class MenuViewPager extends ViewPager
{
	private boolean enabled = true;

	public MenuViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void disablePager()
	{
		enabled = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return enabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return enabled && super.onInterceptTouchEvent(event);
	}
}
