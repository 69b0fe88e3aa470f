package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import java.net.InetAddress;

/**
 * Network and power state checks.
 */
public class Connection {

	/**
	 * The host that {@link #isPinging()} checks: the system property "ping.host", by default
	 * 8.8.8.8.
	 */
	private static final String PING_HOST_PROPERTY = "ping.host";

	private static final int PING_TIMEOUT_MS = 3000;

	/**
	 * @return true when the network check host answers
	 */
	public static boolean isPinging() {
		return isPingingIP(System.getProperty(PING_HOST_PROPERTY, "8.8.8.8"));
	}

	/**
	 * @return true when the given host answers within the timeout
	 */
	public static boolean isPingingIP(String ip) {
		try {
			return ip != null && InetAddress.getByName(ip).isReachable(PING_TIMEOUT_MS);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * @return true when the device has a connected network
	 */
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return true when the device is plugged to a charger (AC, USB or wireless)
	 */
	public static boolean isPluggedPower(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
	}
}
