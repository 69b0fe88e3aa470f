package com.aldenor.orpheodroidui.menu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * One page per menu fragment: page i is menuFragments.get(i), the same index as its tab.
 */
public class MenuPagerAdapter extends FragmentPagerAdapter
{
	private List<MenuFragment> mMenuFragments;

	public MenuPagerAdapter(FragmentManager fm, List<MenuFragment> menuFragments, HashMap<String, Integer> posMenuFragmentByStopUUID, MenuActivity activity)
	{
		super(fm);
		mMenuFragments = menuFragments;
	}

	@Override
	public Fragment getItem(int position)
	{
		return mMenuFragments.get(position);
	}

	@Override
	public int getCount()
	{
		return mMenuFragments.size();
	}
}
