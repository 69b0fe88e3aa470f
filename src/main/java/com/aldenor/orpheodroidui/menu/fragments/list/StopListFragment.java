/*
 * Shows the child stops of a tour stop as a scrollable list and lets the user drill into nested
 * groups inside the same fragment. onCreateView starts a worker thread that loads a background
 * image through the persistence layer. That thread then calls fillList, which reads theme and stop
 * properties, fetches the next stops and posts the adapter, animation and click handling to the UI
 * thread. Navigation state is kept in backStackStops and in a map of saved scroll positions:
 * opening a group pushes mStop, and the action bar's back button pops it and rebuilds the list.
 * The list is only filled when both mTour and mStop are set.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StopListFragment extends MenuFragment implements IMenuActionBar {
	private ListView listView;
	private List<Stop> stops;
	private RelativeLayout mLayout;
	private ImageView mBackground;
	/**
	 * Stops visited from this fragment's root, in order; the last entry is the one on screen, and
	 * a size of one or less hides the back button.
	 */
	private List<Stop> backStackStops = new ArrayList<>();
	/**
	 * First visible row of a stop, saved when leaving it for a child and restored when fillList
	 * shows that stop again.
	 */
	private HashMap<Stop, Integer> backStackStopsPositionList = new HashMap<>();
	/**
	 * Recomputed from the current stop's properties on each fillList; mSpreadColor makes child
	 * groups inherit this list's colors.
	 */
	private boolean mSpreadColor = false;
	private boolean mDisplayKeycode = false;
	private boolean mSortByKeycode = false;
	/**
	 * Zero means no color was given, so fillList falls back to the theme.
	 */
	private int mDefaultBGColor = 0;
	private int mDefaultTextColor = 0; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The logged time covers only inflation and starting the thread, not the loading done on
		// it.
		long time = System.currentTimeMillis();
		
		View rootView = inflater.inflate(R.layout.stop_list, container, false);
		listView = (ListView) rootView.findViewById(R.id.list_listview);
		mLayout = (RelativeLayout) rootView.findViewById(R.id.list_layout);
		mBackground = (ImageView) rootView.findViewById(R.id.list_background_imageview);

		// Loading runs off the UI thread; each view change it causes is posted back with
		// runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Background: stop's own image, else the theme's list background
				Source backgroundSrc = TourMLManager.getInstance().getSource(mTour, mStop, "background_image");
				String backgroundUri = null;
				if (backgroundSrc != null) {
					backgroundUri = backgroundSrc.getUri();
				}
				if (backgroundUri == null) {
					backgroundUri = ThemeManager.getInstance().getAssetUri("theme_list_bg_image");
				}
				// With neither a stop image nor a theme asset, the layout's own background stays.
				if (backgroundUri != null) {
					dataPersistence.getSourceByUri(backgroundUri, new PersistenceHandler() {
						@Override
						public void onSuccessLoadSource(final SourceDB source) {
							if (source != null) {
								final Bitmap bmp = Image.createBitmapFromAssetPaht(mContext, source.getFilePath());

								if (bmp != null) {
									mParentActivity.runOnUiThread(new Runnable() {
										public void run() {
											mBackground.setImageBitmap(bmp);
										}
									});
								} else {
									Log.e("DEBUG", "bmp is null");
								}
							}
						}
					});
				}

				// Load stops to display
				if (mTour != null && mStop != null ) {
					// Zeros make fillList take the item colors from the theme.
					fillList(0, 0);
				} else {
					if (mTour == null) {
						Log.e("DEBUG", "mTour is null !!");
					}
					if (mStop == null) {
						Log.e("DEBUG", "mStop is null !! ");
					}
					if (mStop != null && mStop.getAssetRefList() == null) {
						Log.e("DEBUG", "mStop.getAssetRefList() is null !!");
					}
				}

			}
		}).start();

		
		Log.e("DEBUG","LOAD LIST TIME = "+(System.currentTimeMillis() - time)+" ms");
		
		return rootView;
	}

	/**
	 * It may run on the worker thread (first load) or the UI thread (click or back), so all view
	 * work is posted. Colors come from the stop's bg_color/text_color properties, else the
	 * arguments, else the theme when an argument is 0. For example, with arguments (0,0), a theme
	 * text color and a stop text_color of "-1", the text color ends as -1.
	 */
	public void fillList(int bgColor, int txtColor) {
		
		//Re-init
		mSpreadColor = false;
		mDisplayKeycode = false;
		mSortByKeycode = false;
		mDefaultBGColor = bgColor;
		mDefaultTextColor = txtColor;
		
		// The contains check keeps each stop in the stack at most once.
		if (!backStackStops.contains(mStop)) {
			backStackStops.add(mStop);
		}
		
		// Theme handling, unless the parent list passed its colors on
		
		if(txtColor == 0 && ThemeManager.getInstance().getProperty("theme_listitem_text_color") != null) {
			mDefaultTextColor = ThemeManager.getInstance().getProperty("theme_listitem_text_color");

		}
		
		if(bgColor == 0 && ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
			mDefaultBGColor = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");

		}

		if (mStop.getPropertySet() != null) {
			if (mStop.getPropertySet().getList() != null) {
				for (Property property : mStop.getPropertySet().getList()) {
					// Each property is parsed in its own try, so a malformed number only skips
					// that one property.
					try {

						if (property.getName().equalsIgnoreCase("list_display_keycode")) {
							mDisplayKeycode = Boolean.parseBoolean(property.getProperty());
						}

						if (property.getName().equalsIgnoreCase("list_sort_by_keycode")) {
							mSortByKeycode = Boolean.parseBoolean(property.getProperty());
						}

						if (property.getName().equalsIgnoreCase("group_spread_colors")) {
							mSpreadColor = Boolean.parseBoolean(property.getProperty());
						}

						if (property.getName().equalsIgnoreCase("bg_color")) {
							mDefaultBGColor = Integer.parseInt(property.getProperty());
						}

						if (property.getName().equalsIgnoreCase("text_color")) {
							mDefaultTextColor = Integer.parseInt(property.getProperty());
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (mSortByKeycode) {
			stops = orderStopByCode(TourMLManager.getInstance().getNextStops(mTour, mStop));
		} else {
			stops = TourMLManager.getInstance().getNextStops(mTour, mStop);
		}

		mParentActivity.runOnUiThread(new Runnable() {
			public void run() {

				// ANIMATION TO USE WHEN TRANSITION TO THE LIST
				listView.clearAnimation();

				// Animation for the listview
				AnimationSet set = new AnimationSet(true);
				// translate right to left //
				Animation transition = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
				transition.setDuration(300);
				set.addAnimation(transition);
				// Rows slide in from the right, each starting 150 ms (0.5 of 300 ms) after the one
				// before.
				LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
				listView.setLayoutAnimation(controller);

				listView.setAdapter(new ListAdapter(mContext, dataPersistence, mTour, stops, mDisplayKeycode, mDefaultBGColor, mDefaultTextColor));

				// Restore the list position saved for this stop, if any
				if (backStackStopsPositionList.get(mStop) != null) {
					listView.setSelection(backStackStopsPositionList.get(mStop));
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Stop stop = stops.get(position);
						// Stops with these views are expanded in place, and the parent's scroll
						// position is saved first; any other stop opens as its own screen through
						// MenuActivity.
						if (stop.getView().equalsIgnoreCase("List") ||
								stop.getView().equalsIgnoreCase("Group") ||
								stop.getView().equalsIgnoreCase("List Item")) {
							// if the stop is a group
							backStackStopsPositionList.put(mStop, listView.getFirstVisiblePosition());
							mStop = stop;
						
							// Passing the current colors lets the child inherit them unless its
							// own properties override them; passing 0,0 makes it take theme colors
							// again.
							if(mSpreadColor) {
								fillList(mDefaultBGColor,mDefaultTextColor);									
							} else {
								fillList(0,0);	
							}
						} else {
							((MenuActivity) mParentActivity).openStop(mTour, stop);
						}
					}
				});

				// Update the title and the back button
				updateActionBar();
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// clear has an empty body in this class.
		clear();
	}

	@Override
	public void refresh() {
		updateActionBar();
	}

	@Override
	public void clear() {
	}

	@Override
	public void onResume() {
		super.onResume();
		updateActionBar();
	}

	@Override
	public void updateActionBar() {

		// In pop-up mode, back always closes the pop-up, whatever the stack depth.
		if (isPopUp) {
			OrpheoActionBar actionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();

			// On change le titre
			TextView titleTextView = actionBar.getTitleTextView();
			if (mStop != null && mStop.getTitle() != null) {
				if (displayKeycodeBeforeTitle && keycode != null) {
					titleTextView.setText(keycode + " - " + mStop.getTitle());
				} else {
					titleTextView.setText(mStop.getTitle());
				}
			}

			actionBar.displayBack();
			actionBar.setOnClickBackListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("DEBUG", "setOnClickListener closeLastPopUpFragment from list");
					((MenuActivity) mParentActivity).closeLastPopUpFragment();
				}
			});
			
			
		} else if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {

			// Outside pop-up mode, the bar is only changed while this fragment is the current one,
			// so a fragment that is not current does not overwrite the title.
			OrpheoActionBar actionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();

			// On change le titre
			TextView titleTextView = actionBar.getTitleTextView();
			if (mStop != null && mStop.getTitle() != null) {
				if (displayKeycodeBeforeTitle && keycode != null) {
					titleTextView.setText(keycode + " - " + mStop.getTitle());
				} else {
					titleTextView.setText(mStop.getTitle());
				}
			}

			if (this.backStackStops.size() <= 1 ) {
				Log.e("DEBUG", "INIVISBLE list " + this.backStackStops.size());
				actionBar.hideBack();
			} else {
				actionBar.displayBack();
				
				actionBar.setOnClickBackListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back shows the previous stop and drops the last one, so [A,B,C] becomes
						// [A,B] with mStop B. fillList(0,0) then takes colors from the theme and
						// B's own properties rather than inherited ones, and it restores B's saved
						// scroll position.
						mStop = backStackStops.get(backStackStops.size() - 2);
						backStackStops.remove(backStackStops.get(backStackStops.size() - 1));
						fillList(0, 0);
					}
				});
			}
		}
	}

	/**
	 * Sorts by integer keycode using adjacent swaps, restarting through recursion after every
	 * swap, and returns the same list reordered in place. For example, codes 3,1,2 become 1,3,2,
	 * and the recursive call turns them into 1,2,3. When either code in a pair is not an integer,
	 * the parse throws and that pair keeps its order.
	 */
	private List<Stop> orderStopByCode(List<Stop> list) {
		for (int i = 1; i < list.size(); i++) {
			Stop current = list.get(i - 1);
			Stop next = list.get(i);

			try {
				int codeCurrent = Integer.parseInt(getCode(list.get(i - 1)));
				int codeNext = Integer.parseInt(getCode(list.get(i)));

				if (codeCurrent > codeNext) {
					// Swaps positions i-1 and i by removing and reinserting each element.
					list.remove(i - 1);
					list.add(i - 1, next);
					list.remove(i);
					list.add(i, current);
					orderStopByCode(list);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

	private String getCode(Stop stop) {
		String code = TourMLManager.getInstance().getProperty(stop, Arrays.asList(new String[] { "keycode", "poi_keycode", "poi_code" }));

		// A missing keycode becomes an empty string, which fails the integer parse in
		// orderStopByCode.
		if (code == null) {
			return "";
		}

		return code;
	}
}
