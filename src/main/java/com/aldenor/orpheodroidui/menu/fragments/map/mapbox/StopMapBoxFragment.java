/*
 * Map fragment that shows the tour's stops as numbered markers on a Mapbox map. It prepares two
 * icons per stop: a normal one tinted by the theme colour, and a gray one for played or clicked
 * stops. Both are keyed by stop UUID. Once the map loads asynchronously, it sets the style URL,
 * adds one marker per positioned stop and eases the camera to fit them. A marker's title holds its
 * stop UUID, which the click handler uses to open the stop. Lifecycle calls are forwarded to the
 * MapView.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapFragment;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StopMapBoxFragment extends MapFragment implements IMenuActionBar {
	private MapView mapView;
	private MapboxMap mapboxMap;
	private List<Marker> markers = new ArrayList<>();
	private Context mContext;
	/**
	 * Both maps are keyed by stop UUID, the same string later used as each marker's title; a
	 * duplicate UUID keeps only the last icon.
	 */
	private HashMap<String,Icon> markersIcon = new HashMap<>();
	private HashMap<String,Icon> markersIconPressed = new HashMap<>();

	@Override
	public void updateUserPosition(double longitude, double latitude, double altitude, float accuracy) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContext=inflater.getContext();

		final View layout = inflater.inflate(R.layout.stop_mapbox, container, false);
		mapView = (MapView) layout.findViewById(R.id.mapview);
		// The MapView must receive onCreate with the saved state before the lifecycle calls
		// forwarded further down.
		mapView.onCreate(savedInstanceState);

		for (Stop stop : ((MenuActivity)mParentActivity).getStopsAlreadyPlayed()){

			if (mStop.getId() != null && stop.getId().equals(mStop.getId())) { //FIXME finished stops

			}
		}

		// customize markers

		IconFactory iconFactory = IconFactory.getInstance(mContext);
		Drawable iconDrawable = getResources().getDrawable(R.drawable.mapbox_marker);
		// Assumes the drawable's current state is a GradientDrawable, or this cast throws.
		GradientDrawable shape = (GradientDrawable)iconDrawable.getCurrent();
		//background color
		if(ThemeManager.getInstance().getProperty("theme_map_marker_bg_color")!=null){

			shape.setColor(ThemeManager.getInstance().getProperty("theme_map_marker_bg_color"));
		}
		Bitmap iconBitmap = Image.drawableToBitmap(iconDrawable);
		for (MapFragment.MarkerProperties p : markersProperties) {
			// Each stop gets its own mutable copy, because writeOnDrawable paints onto the bitmap
			// it is given; without copies every code would pile up on one shared bitmap.
			BitmapDrawable iconDrawableCustomized = writeOnDrawable(iconBitmap.copy(Bitmap.Config.ARGB_8888, true), p.stopCode);
			Icon icon = iconFactory.fromDrawable(iconDrawableCustomized);
			markersIcon.put(p.stopUUID,icon);
		}


		// customize select markers

		iconDrawable = getResources().getDrawable(R.drawable.mapbox_marker).mutate();
		((GradientDrawable)iconDrawable.getCurrent()).setColor(Color.GRAY); //background color
		// The drawable was mutated before the gray fill, so the gray stays on this instance
		// instead of the state shared with the normal icons.
		iconBitmap = Image.drawableToBitmap(iconDrawable);
		for (MapFragment.MarkerProperties p : markersProperties) {
			BitmapDrawable iconDrawableCustomized = writeOnDrawable(iconBitmap.copy(Bitmap.Config.ARGB_8888, true), p.stopCode);
			Icon icon = iconFactory.fromDrawable(iconDrawableCustomized);
			markersIconPressed.put(p.stopUUID,icon);
		}


		// mapboxMap stays null until this callback runs, so displayMap and the click handler may
		// only run from here.
		mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMapReady) {
                mapboxMap = mapboxMapReady;

				mapboxMap.getUiSettings().setLogoEnabled(false);
				mapboxMap.getUiSettings().setAttributionEnabled(false);

				// The user's location is shown only when the gps boolean resource is true.
				if(getResources().getBoolean(R.bool.gps)) {
					mapboxMap.setMyLocationEnabled(true);
				}

				String accountName = getResources().getString(R.string.mapbox_account_name);
				String value = ThemeManager.getInstance().getPropertyString("settings_mapbox_account_name");
				if (value != null){
					accountName = value;
				}
				String styleUUID = getResources().getString(R.string.mapbox_default_style);
				value = TourMLManager.getInstance().getProperty(mStop, Arrays.asList("map_mapbox_ID","mapbox_uuid"));
				if (value != null){
					styleUUID = value;
				}
				final String url = "mapbox://styles/"+accountName+"/"+styleUUID;
				Log.e("DEBUG","mapbox url "+url);
				mapboxMap.setStyleUrl(url);

                mapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {
						// The title is the stop UUID, so this swaps in the gray icon and opens
						// that stop. Returning true consumes the click, so the map's default
						// marker handling does not run.
						marker.setIcon( markersIconPressed.get( marker.getTitle() ) );
                        ((IMenuActivity)mParentActivity).openStop(mTour.getId(), marker.getTitle());
                        return true;
                    }
                });

                displayMap();
            }
        });

		return layout;
	}

	private void displayMap() {

        // The list is rebuilt from scratch on each call.
        markers = new ArrayList<>();
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        for (MarkerProperties markerProperties : markersProperties) {

            // Stops without a GPS position get no marker and take no part in the camera bounds.
            if (markerProperties.positionGPS != null) {
                double lat = markerProperties.positionGPS.getLatitude();
                double lon = markerProperties.positionGPS.getLongitude();
                LatLng latlng = new LatLng(lat, lon);

				boolean isPlayed = false;
				// Every played stop is scanned; a stop counts as played when its id equals this
				// marker's UUID.
				for (Stop stop : ((MenuActivity)mParentActivity).getStopsAlreadyPlayed()){

					if (markerProperties.stopUUID != null && stop.getId().equals(markerProperties.stopUUID))
						isPlayed = true;
				}

				Icon icon = isPlayed ? markersIconPressed.get(markerProperties.stopUUID) : markersIcon.get(markerProperties.stopUUID) ;
				// The title carries the stop UUID so the click listener can map a marker back to
				// its stop and pressed icon.
				markers.add(mapboxMap.addMarker(new MarkerOptions().position(latlng).icon(icon).setTitle(markerProperties.stopUUID)));
                latLngBoundsBuilder.include(latlng);
            }
        }

        // After a 333 ms delay, the camera eases over 1000 ms to the bounds of all added markers,
        // with 200 px of padding. Any exception is swallowed, which leaves the camera where it
        // was.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                	// building the bounds fails when no marker has a position
                	mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), 200), 1000);
                }
                catch (Exception e) {
                }
			}
        }, 333);

    }



	/* Mapbox callbacks */

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle callback forwards to the MapView after the fragment's own handling.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

	@Override
	public void refresh() {
		// A refresh only resets the action bar; the markers stay as they are.
		updateActionBar();
	}

	@Override
	public void clear() {

	}

	@Override
	public void updateActionBar() {

		//TODO REFACTOR
		if (isPopUp){

			OrpheoActionBar actionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
			TextView titleTextView = actionBar.getTitleTextView();
			// The else belongs to the inner if. With displayKeycodeBeforeTitle, keycode "12" and
			// title "Nave", the bar shows "12 - Nave". A null stop or title leaves the text
			// unchanged.
			if (mStop != null && mStop.getTitle() != null)
				if (displayKeycodeBeforeTitle && keycode != null )
					titleTextView.setText(keycode + " - " + mStop.getTitle());
				else
					titleTextView.setText(mStop.getTitle());

			// In popup mode, the back button closes the most recent popup fragment.
			actionBar.displayBack();
			actionBar.setOnClickBackListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("DEBUG","setOnClickListener closeLastPopUpFragment from map");
					((MenuActivity) mParentActivity).closeLastPopUpFragment();
				}
			});

		} else {

			// Outside popup mode, the bar is touched only while this fragment is the current one,
			// and the back button is hidden.
			if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {

				OrpheoActionBar actionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
				TextView titleTextView = actionBar.getTitleTextView();
				if (mStop != null && mStop.getTitle() != null)
					if (displayKeycodeBeforeTitle && keycode != null)
						titleTextView.setText(keycode + " - " + mStop.getTitle());
					else
						titleTextView.setText(mStop.getTitle());

				actionBar.hideBack();
			}
		}
	}

	/**
	 * Draws the marker code in white at the centre of the bitmap and wraps it in a BitmapDrawable
	 */
	public BitmapDrawable writeOnDrawable(Bitmap bitmap, String markerCode) {

		// The text is drawn straight onto the given bitmap, so callers must pass a mutable bitmap.
		// The result wraps that same bitmap.
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTextSize(Image.convertDpToPixel(mParentActivity,45));
		paint.setTextAlign(Paint.Align.CENTER);
		// drawText takes the baseline as y, so the text is pushed 15 dp below the centre to sit
		// roughly centred. For a 100 px tall bitmap at density 1, the baseline lands at 50 + 15 =
		// 65.
		float height = Image.convertDpToPixel(mParentActivity,15);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(markerCode, bitmap.getWidth() / 2, (bitmap.getHeight() / 2) + height, paint);


		return new BitmapDrawable(bitmap);
	}
}
