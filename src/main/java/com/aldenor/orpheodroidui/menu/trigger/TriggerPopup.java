package com.aldenor.orpheodroidui.menu.trigger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.WindowManager;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.Popup;

/**
 * Asks whether to open a triggered stop. It is drawn over other apps (overlay window), so it also
 * shows while a stop screen or another app is in front. OK and Cancel go to the listener.
 */
public class TriggerPopup {

	private Context mContext;

	public TriggerPopup(Context context) {
		mContext = context;
	}

	public void show(Tour tour, Stop stop, final Popup.IPopupButtonListener listener) {
		TranslationManager translations = TranslationManager.getInstance(mContext);
		AlertDialog dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
				.setTitle(tour.getTourMetaData().getTitle())
				.setMessage(stop.getTitle())
				.setPositiveButton(translations.getTranslationForDefaultLocale("ui_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onOk();
					}
				})
				.setNegativeButton(translations.getTranslationForDefaultLocale("ui_cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.create();
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
		dialog.show();
	}
}
