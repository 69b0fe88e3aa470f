package com.aldenor.orpheodroidui.menu.fragments.unknown;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuFragment;

/**
 * Page of a tab whose type is missing or unknown. It has no stop and only says so.
 */
public class StopUnknownFragment extends MenuFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.stop_unknown, container, false);
	}

	@Override
	public void refresh() {
	}

	@Override
	public void clear() {
	}
}
