/*
 * Inflates the stop_vuforia layout, shows the stop's title in it, and sets up the action bar.
 * Unlike the popup page, it changes the action bar only while MenuActivity reports it as the
 * current fragment, and it hides the back button instead of showing it.
 */
package com.aldenor.orpheodroidui.menu.fragments.vuforia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;

/**
 * Image-recognition tab. The recognition engine is not part of this build: the page shows the
 * stop it was given.
 */
public class StopVuforiaFragment extends MenuFragment implements IMenuActionBar {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.stop_vuforia, container, false);
		if (mStop != null) {
			((TextView) view.findViewById(R.id.stop_vuforia_title)).setText(mStop.getTitle());
		}
		updateActionBar();
		return view;
	}

	@Override
	public void updateActionBar() {
		// A pager can create pages before they are shown, so this check stops an off-screen tab
		// from overwriting the visible page's title and back button.
		if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {
			OrpheoActionBar actionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
			if (mStop != null && mStop.getTitle() != null) {
				actionBar.getTitleTextView().setText(mStop.getTitle());
			}
			actionBar.hideBack();
		}
	}

	@Override
	public void refresh() {
		updateActionBar();
	}

	@Override
	public void clear() {
	}
}
