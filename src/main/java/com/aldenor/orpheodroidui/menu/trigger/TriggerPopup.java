package com.aldenor.orpheodroidui.menu.trigger;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.Popup;

/**
 * Asks whether to open a triggered stop (tour title, stop title, OK / Cancel). It is drawn over
 * other apps (overlay window), so it also shows while a stop screen is in front.
 */
public class TriggerPopup {

	private Context mContext;

	public TriggerPopup(Context context) {
		mContext = context;
	}

	public void show(Tour tour, Stop stop, Popup.IPopupButtonListener listener) {
		TranslationManager translations = TranslationManager.getInstance(mContext);
		Popup popup = new Popup(mContext);
		popup.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
		popup.setOKText(translations.getTranslationForDefaultLocale("ui_ok"));
		popup.setCancelText(translations.getTranslationForDefaultLocale("ui_cancel"));
		popup.show(tour.getTourMetaData().getTitle(), stop.getTitle(), listener);
	}
}
