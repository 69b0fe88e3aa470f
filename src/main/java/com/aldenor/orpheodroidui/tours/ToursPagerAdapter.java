package com.aldenor.orpheodroidui.tours;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages the tour fragments; a page may take less than the pager's width so the next tour shows.
 */
public class ToursPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	private float pageWidth = 1f;

	public ToursPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public float getPageWidth(int position) {
		return pageWidth;
	}

	public void setPageWidth(float pageWidth) {
		this.pageWidth = pageWidth;
	}
}
