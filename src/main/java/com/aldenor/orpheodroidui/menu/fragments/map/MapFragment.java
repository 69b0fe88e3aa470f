package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.menu.trigger.TriggerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the map pages. Each time its view is made it re-reads the STOP_ID argument (MenuActivity
 * points a map page at another "Map" stop by changing the argument and re-attaching it) and builds
 * one MarkerProperties per next stop of the map stop. While resumed it hands the positions that
 * TriggerActivity broadcasts to updateUserPosition.
 *
 * A marker stop reads: keycode|poi_keycode, geoposition_latitude/geoposition_longitude (as the GPS
 * triggers do), map_position_x/map_position_y (percents of the map, y counted from the bottom),
 * map_marker_size_auto (false draws the marker image at map scale), and its asset of usage
 * map_marker (the marker image).
 */
public abstract class MapFragment extends MenuFragment {

	public static class MarkerProperties {
		public String title;
		public Stop stop;
		public GPSPosition positionGPS;
		public XYPosition relativePosition;
		public String vignette;
		public boolean sizeAuto;
		public String stopCode;
		public String stopUUID;
	}

	protected List<MarkerProperties> markersProperties = new ArrayList<MarkerProperties>();

	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUserPosition(intent.getDoubleExtra(TriggerActivity.BROADCAST_ACTION_LOCATION_LONGITUDE, 0),
					intent.getDoubleExtra(TriggerActivity.BROADCAST_ACTION_LOCATION_LATITUDE, 0),
					intent.getDoubleExtra(TriggerActivity.BROADCAST_ACTION_LOCATION_ALTITUDE, 0),
					intent.getFloatExtra(TriggerActivity.BROADCAST_ACTION_LOCATION_ACCURACY, 0));
		}
	};

	public abstract void updateUserPosition(double longitude, double latitude, double altitude, float accuracy);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		TourMLManager manager = TourMLManager.getInstance();
		String stopId = getArguments() != null ? getArguments().getString("STOP_ID") : null;
		if (mTour != null && stopId != null && (mStop == null || !stopId.equals(mStop.getId()))) {
			for (Stop stop : mTour.getStopList()) {
				if (stop.getId().equals(stopId))
					mStop = stop;
			}
			keycode = manager.getProperty(mStop, Arrays.asList("keycode", "poi_keycode"));
			displayKeycodeBeforeTitle = manager.getProperty(mStop, "poi_display_keycode") != null;
		}

		markersProperties = new ArrayList<MarkerProperties>();
		for (Stop stop : manager.getNextStops(mTour, mStop)) {
			MarkerProperties properties = new MarkerProperties();
			properties.title = stop.getTitle();
			properties.stop = stop;
			properties.stopUUID = stop.getId();
			String code = manager.getProperty(stop, Arrays.asList("keycode", "poi_keycode"));
			properties.stopCode = code != null ? code : "";
			// a missing or unreadable coordinate leaves the position null
			try {
				properties.positionGPS = new GPSPosition(Double.parseDouble(manager.getProperty(stop, "geoposition_longitude")),
						Double.parseDouble(manager.getProperty(stop, "geoposition_latitude")));
			} catch (Exception e) {
			}
			try {
				properties.relativePosition = new XYPosition(Double.parseDouble(manager.getProperty(stop, "map_position_x")),
						Double.parseDouble(manager.getProperty(stop, "map_position_y")));
			} catch (Exception e) {
			}
			properties.sizeAuto = !"false".equalsIgnoreCase(manager.getProperty(stop, "map_marker_size_auto"));
			Source image = manager.getSource(mTour, stop, "map_marker");
			if (image != null)
				properties.vignette = image.getUri();
			markersProperties.add(properties);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(locationReceiver, new IntentFilter(TriggerActivity.BROADCAST_ACTION_LOCATION));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(locationReceiver);
	}
}
