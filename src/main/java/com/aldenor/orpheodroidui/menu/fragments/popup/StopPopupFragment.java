package com.aldenor.orpheodroidui.menu.fragments.popup;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;

import java.util.Arrays;

/**
 * A "Poi POPUP" stop shown over the menu: its title and its HTML text (html or description). The action bar's back
 * closes it.
 */
public class StopPopupFragment extends MenuFragment implements IMenuActionBar {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The base class's view is discarded; only this layout is returned.
		View view = inflater.inflate(R.layout.stop_popup, container, false);
		if (mStop != null) {
			((TextView) view.findViewById(R.id.stop_popup_title)).setText(mStop.getTitle());
			// Builds the popup page: the stop's title and a text property from the manager for the
			// keys html, description and poi_description, rendered as HTML. updateActionBar runs
			// on creation and on refresh, putting the title in the action bar and making back
			// close the latest popup.
			String html = TourMLManager.getInstance().getProperty(mStop, Arrays.asList("html", "description", "poi_description"));
			// With none of these keys set, the text view keeps its layout default.
			if (html != null) {
				((TextView) view.findViewById(R.id.stop_popup_text)).setText(Html.fromHtml(html));
			}
		}
		updateActionBar();
		return view;
	}

	@Override
	public void updateActionBar() {
		if (mParentActivity != null) {
			OrpheoActionBar actionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
			// A stop without a title leaves the bar's previous title in place.
			if (mStop != null && mStop.getTitle() != null) {
				actionBar.getTitleTextView().setText(mStop.getTitle());
			}
			actionBar.displayBack();
			actionBar.setOnClickBackListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MenuActivity) mParentActivity).closeLastPopUpFragment();
				}
			});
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
