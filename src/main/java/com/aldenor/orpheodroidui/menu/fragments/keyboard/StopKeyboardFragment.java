/*
 * Shows a numeric keypad on which the user types a stop code to open the matching stop of the
 * current tour. onCreateView inflates the layout, refreshes the action bar and passes the view to
 * initLayout, which binds the display field, the digit, erase and OK keys, and applies the theme
 * colors and background. All three key listeners read and write the shared display TextView, so
 * initLayout must bind it before any key is tapped. On OK, the typed digits go to playCode, which
 * searches the tour's stops by their keycode property and either opens a stop or shows an error
 * popup.
 */
package com.aldenor.orpheodroidui.menu.fragments.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.Image;

public class StopKeyboardFragment extends MenuFragment implements IMenuActionBar{


	/**
	 * Digit entry field; every initLayout call rebinds it, so after recreateLandscape it points to
	 * the new layout's TextView.
	 */
	private TextView mDisplayTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.stop_keyboard, container, false);

        updateActionBar();
        view = initLayout(view);

        return view;

	}

	@Override
	public void updateActionBar() {
		// Only the fragment that the MenuActivity currently shows may change the shared action
		// bar; otherwise nothing happens. With the keycode flag set and a keycode of 12, the title
		// reads "12 - " followed by the stop title; with no stop or no title, the existing title
		// text is left as it is.
		if(mParentActivity != null && ((MenuActivity)mParentActivity).isCurrentFragment(this)){
			OrpheoActionBar actionBar = ((MenuActivity)mParentActivity).getOrpheoActionBar();
			TextView titleTextView = actionBar.getTitleTextView();
			if (mStop != null && mStop.getTitle() != null) {
				if (displayKeycodeBeforeTitle && keycode != null) {
					titleTextView.setText(keycode + " - " + mStop.getTitle());
				} else {
					titleTextView.setText(mStop.getTitle());
				}
			}
			Log.e("DEBUG","INVISIBLE keyboard");
			actionBar.hideBack();
		}
		
	}

	
	
	/**
	 * Wires one inflated keypad layout and returns the same view; calling it again on a fresh
	 * layout resets the display to empty, so digits typed earlier are lost.
	 */
	public View initLayout(View view) {
		mDisplayTextView = (TextView) view.findViewById(R.id.stop_keyboard_layout_text);
		String currentDisplay = "";
		mDisplayTextView.setText(currentDisplay);

		// If the digit font asset cannot be loaded, the exception is swallowed and the display
		// keeps its default typeface.
		try {
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/digit.ttf");
			mDisplayTextView.setTypeface(tf);
		} catch (Exception e) {

		}

		// One shared listener serves all ten digit keys and appends whatever text the tapped key
		// shows.
		AppendListener appendListener = new AppendListener();
		TextView key0 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_0);
		TextView key1 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_1);
		TextView key2 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_2);
		TextView key3 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_3);
		TextView key4 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_4);
		TextView key5 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_5);
		TextView key6 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_6);
		TextView key7 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_7);
		TextView key8 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_8);
		TextView key9 = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_9);

		key0.setOnClickListener(appendListener);
		key1.setOnClickListener(appendListener);
		key2.setOnClickListener(appendListener);
		key3.setOnClickListener(appendListener);
		key4.setOnClickListener(appendListener);
		key5.setOnClickListener(appendListener);
		key6.setOnClickListener(appendListener);
		key7.setOnClickListener(appendListener);
		key8.setOnClickListener(appendListener);
		key9.setOnClickListener(appendListener);

		TextView cancel = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_c);
		cancel.setOnClickListener(new EraseListener());

		TextView play = (TextView) view.findViewById(R.id.stop_keyboard_layout_keycode_ok);
		play.setOnClickListener(new PlayListener());

		// The background image arrives through the persistence callback, so it may appear after
		// this method returns; with no such theme asset, or a null source or bitmap, the layout's
		// own background stays.
		final ImageView backgroundImage = (ImageView) view.findViewById(R.id.stop_keyboard_background_imageview);
		DataFilesPersistence dataPersistence = new DataFilesPersistence(mContext);
		if(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image")!=null)
		{
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image"), new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if (source != null){
						Bitmap bmp = Image.createBitmapFromAssetPaht(mContext, source.getFilePath());
						if (bmp != null) backgroundImage.setImageBitmap(bmp);
						else Log.e("DEBUG","bmp is null");
					}
				}
			});
		}

		LinearLayout layoutKeycodes = (LinearLayout)view.findViewById(R.id.stop_keyboard_layout_keycodes);
		// The theme color is written into the keypad area's existing background, which must be a
		// GradientDrawable or the cast throws.
		if (ThemeManager.getInstance().getProperty("theme_keyboard_bg_color") != null) {
			GradientDrawable bgShape = (GradientDrawable)layoutKeycodes.getBackground();
			bgShape.setColor(ThemeManager.getInstance().getProperty("theme_keyboard_bg_color"));
		}
		if (ThemeManager.getInstance().getProperty("theme_keyboard_text_color") != null) {
			mDisplayTextView.setTextColor(ThemeManager.getInstance().getProperty("theme_keyboard_text_color"));
		}


		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		recreateLandscape();
	}

	/**
	 * Inflates a new keypad with no parent and makes it the only child of the fragment's current
	 * root view, which must be a ViewGroup; the old children and the digits they showed are
	 * discarded.
	 */
	protected void recreateLandscape() {
		// Get the view to draw
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View newView = layoutInflater.inflate(R.layout.stop_keyboard, null);
		newView = initLayout(newView);

		// Replace the content of the root view with the new view
		ViewGroup rootView = (ViewGroup) this.getView();
		rootView.removeAllViews();
		rootView.addView(newView);
	}


	private class PlayListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// An empty display is ignored. Since AppendListener caps input at 18 characters, a
			// string of digits always fits in a long (eighteen nines is below Long.MAX_VALUE,
			// which has 19 digits); a NumberFormatException is only printed and leaves the display
			// unchanged.
			String text = mDisplayTextView.getText().toString();
			int length = text.length();

			try {
				if (length > 0) {
					long poiCode = Long.parseLong(text);
					// Special code that closes the application
					if (poiCode == 159357) {
						if (getResources().getBoolean(R.bool.neo)) {
							try {
								Log.d("DEBUG","Re enable status bar");
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
						System.exit(1);
					} else {
						playCode(poiCode);
						// The display is cleared after each lookup, whether a stop was opened or
						// the error popup was shown.
						mDisplayTextView.setText("");
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}		
	}

	private class EraseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Removes the last character, so "123" becomes "12"; an empty display stays empty.
			String text = mDisplayTextView.getText().toString();

			if (text.length() > 0) {
				mDisplayTextView.setText(text.substring(0, text.length() - 1));
			}
		}
	}

	private class AppendListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Input stops at 18 characters so that Long.parseLong in PlayListener can still parse
			// the text.
			if (mDisplayTextView.getText().toString().length() < 18) {
				TextView textView = (TextView) view;
				String typed = mDisplayTextView.getText().toString();
				String digit = textView.getText().toString();
				mDisplayTextView.setText(typed + digit);
			}
		}
	}

	@Override
	public void refresh() {
		updateActionBar();
		
	}

	@Override
	public void clear() {
		
	}


	/**
	 * Returns true in every case; the result is either opening the stop through the parent
	 * MenuActivity or showing an error popup.
	 */
	public boolean playCode(long poiCode) {
		Stop stopToPlay = null;
		// Linear search for the first stop whose keycode property parses to the typed number. The
		// comparison is numeric, so a typed 7 matches a keycode of "007"; if two stops share a
		// code, the earlier one in the list wins. A null stop list goes straight to the popup.
		if (mTour.getStopList() != null) {
			for (Stop stop : mTour.getStopList()) {
				String keycodeProperty = TourMLManager.getInstance().getProperty(stop, "keycode");
				if (keycodeProperty != null) {
					// A keycode property that is not a whole number is skipped.
					long keycode;
					try {
						keycode = Long.parseLong(keycodeProperty);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						continue;
					}
					if (keycode == poiCode) {
						stopToPlay = stop;
						break;
					}
				}
			}
		}

		if (stopToPlay != null) {
			((MenuActivity)mParentActivity).openStop(mTour, stopToPlay);
		} else {
			// No stop matched: the title and message are looked up by key for the default locale,
			// the cancel button is hidden, and both button handlers are empty.
			String title = TranslationManager.getInstance(mContext).getTranslationForDefaultLocale("stop_keyboard_invalid_title");
			String message = TranslationManager.getInstance(mContext).getTranslationForDefaultLocale("stop_keyboard_invalid_message");

			Popup popup = new Popup(mContext);
			popup.hideCancelButton();
			popup.show(title, message, new Popup.IPopupButtonListener(){

				@Override
				public void onOk() {}

				@Override
				public void onCancel() {}

			});
		}
		return true;
	}




}
