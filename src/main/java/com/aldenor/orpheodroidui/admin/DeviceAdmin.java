package com.aldenor.orpheodroidui.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * Device admin of kiosk builds: the app has to be an active admin (and device owner) to pin
 * itself with lock task mode. Declared in the manifest with res/xml/device_admin.
 */
public class DeviceAdmin extends DeviceAdminReceiver {

	public static ComponentName getComponentName(Context context) {
		return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
	}
}
