/*
 * Shows a stop's map as a tiled, zoomable image with tappable stop markers and a live
 * user-position marker. onCreateView builds a new MyTileView, and displayMap reads the map size
 * and GPS bounds on a background thread. It then fetches the map's SourceDB through the
 * persistence layer and hands it to loadMapSrc on the UI thread. loadMapSrc sets the tile size,
 * tile loader, detail levels, GPS transform and markers, then sets isMapLoaded, which
 * updateUserPosition waits for before moving the user marker. backStackStopIds records the stops
 * opened in this fragment and drives the action bar's back button.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidutils.GPS;
import com.aldenor.orpheodroidutils.IO;
import com.aldenor.orpheodroidutils.Image;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StopMapFragment extends MapFragment implements IMenuActionBar {

	private MyTileView tileView;
	/**
	 * Coefficients of the lon/lat to pixel transform: x = lon*ta + lat*tc + ttx and bottom-up y =
	 * lon*tb + lat*td + tty. recoverGPSparams fills them and applyAffineTransform reads them; they
	 * stay 0 until recoverGPSparams runs.
	 */
	private double ta,tb,tc,td,ttx,tty;

	/**
	 * Built from the stop's bounds as (longitude, latitude): bottom-left = (SW lon, SW lat),
	 * top-left = (SW lon, NE lat), bottom-right = (NE lon, SW lat).
	 */
	private GPSPosition mapCoordinatesBottomLeft;
	private GPSPosition mapCoordinatesTopLeft;
	private GPSPosition mapCoordinatesBottomRight;

	private List<Marker> mMarkers;

	private MarkerUserPosition mUserMarker;
	
	/**
	 * Stop ids opened through this fragment, with the current stop last; the back handler in
	 * updateActionBar pops the last entry and reopens the one before it.
	 */
	private List<String> backStackStopIds = new ArrayList<String>();
	
	/**
	 * Set on every touch of the tile view; updateUserPosition skips auto-centering until
	 * DO_NOT_CENTER_ON_USER_POSITION_DURING_MS has passed since this time.
	 */
	private long lastTimeScreenTouched;
	private static long DO_NOT_CENTER_ON_USER_POSITION_DURING_MS = 5000; // 5 seconds

	private int widthMap = 0, heightMap=0;
	private boolean isMapLoaded = false;
	/**
	 * Lowered by addMarker to the smallest numeric stop code among placed markers; codes that
	 * don't parse leave it unchanged.
	 */
	private int poiCodeMin = 999999;

	private boolean isGPSMap = false;

	/**
	 * Map pixels per meter along the bottom edge, passed to every marker. It stays 0 when the GPS
	 * bounds are missing, because the gps2m call then fails inside its try.
	 */
	double ratioMapPixelMeter;

	BitmapFactory.Options decoderBitmapOptions;
	
	/**
	 * Resets the scale with a post to the view, then centers on the middle of the map 500 ms later
	 * through a separate Handler, so the centering runs after the scale reset.
	 */
	private void center() {
		if(tileView != null){
			/* CENTER MAP */
			tileView.post(new Runnable() {
				@Override
				public void run() {
					tileView.setScale(0);
				}
			});

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					centerTo(widthMap / 2, heightMap / 2);
				}
			}, 500);
		}

	}

	/* Lifecycle */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		center();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		long time = System.currentTimeMillis();

		Log.e("DEBUG", "onCreateView StopMapFragment");
		Log.e("DEBUG", "frag id : "+getId());
		if(mStop == null)Log.e("DEBUG", "StopMapFragment : stop is null");


		// never null
		mContext = inflater.getContext();

		// Pushes the current stop unless it is already on top. From [A], opening A keeps [A] and
		// opening B gives [A, B]. Reopening a stop from the back handler therefore doesn't add it
		// twice.
		if(backStackStopIds.size() == 0 || (backStackStopIds.size() > 0 && !backStackStopIds.get(backStackStopIds.size()-1).equals(mStop.getId())))
			backStackStopIds.add(mStop.getId());
		

		// The fragment can be shown again with another stop, so the old tile view is released
		// before a new one takes its place.
		if(tileView != null)
			tileView.destroy();

		tileView = new MyTileView(mContext);

		// Returns at once; the tile view handed back below stays empty until the background load
		// posts loadMapSrc to the UI thread.
		displayMap();

		Log.e("DEBUG", "LOAD MAP TIME = " + (System.currentTimeMillis()-time) +" ms");

		return tileView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(tileView != null)
			tileView.resume();
		
		// Brings the action bar and the played-stop highlighting up to date each time the fragment
		// comes back.
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(tileView != null)
			tileView.pause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(tileView != null){
			tileView.destroy();
			tileView = null;
		}
	}

	@Override
	public void refresh() {
		updateActionBar();

		Log.e("DEBUG", "refresh MapView");
		if(mParentActivity == null){
			Log.e("DEBUG", "MapView mParentActivity is null");
		}

		// Marks each marker whose stop appears in the activity's list of played stops; markers
		// without a stop are skipped.
		if(mMarkers != null){

			for(Marker marker : mMarkers){

				// if the stop is already played


				List<Stop> stopsAlreadyPlayed = ((MenuActivity)mParentActivity).getStopsAlreadyPlayed();

				for (Stop stop : stopsAlreadyPlayed) {
					if(marker.stop != null && stop.getId().equals(marker.stop.getId())){

						//Marker auto
						if(marker instanceof MarkerAuto){
							((MarkerAuto)marker).setBackgroundSelected();
						}

						//Marker image 
						if(marker instanceof MarkerImage){
							((MarkerImage)marker).setAutoBitmapTouchDown();
						}
					}
				}
			}

		}
	}

	@Override
	public void clear() {
	}

	/*
	 * GESTION DE L'ActionBar
	 */
	@Override
	public void updateActionBar(){
		// In a popup, back always closes the popup, whatever backStackStopIds holds.
		if(isPopUp){ // popup -> back vers la popup precedente
			OrpheoActionBar actionBar = ((MenuActivity)mParentActivity).getOrpheoActionBar();

			TextView titleView = actionBar.getTitleTextView();
			if(mStop != null && mStop.getTitle() != null){
				if(displayKeycodeBeforeTitle && keycode != null)
					titleView.setText(keycode + " - " + mStop.getTitle());
				else
					titleView.setText(mStop.getTitle());
			}
			
			actionBar.displayBack();
			actionBar.setOnClickBackListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.e("DEBUG", "setOnClickListener closeLastPopUpFragment from map");
					((MenuActivity)mParentActivity).closeLastPopUpFragment();
				}
			});

		}
		else if(mParentActivity != null && ((MenuActivity)mParentActivity).isCurrentFragment(this)){

			OrpheoActionBar actionBar = ((MenuActivity)mParentActivity).getOrpheoActionBar();

			TextView titleView = actionBar.getTitleTextView();
			if(mStop != null && mStop.getTitle() != null){
				if(displayKeycodeBeforeTitle && keycode != null)
					titleView.setText(keycode + " - " + mStop.getTitle());
				else
					titleView.setText(mStop.getTitle());
			}

			// With one entry or none there is no earlier stop to return to, so back is hidden.
			if(backStackStopIds.size() <= 1){
				Log.e("DEBUG", "INVISBLE Map "+backStackStopIds.size());
				actionBar.hideBack();
			}
			else {
				Log.e("DEBUG", "VISIBLE Map " + backStackStopIds.size());
				actionBar.displayBack();
				// From [A, B, C], a back click reads B, trims the list to [A, B] and opens B. When
				// onCreateView runs for B, B is already on top and isn't pushed again.
				actionBar.setOnClickBackListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// stop precedent -1
						String stopID = backStackStopIds.get(backStackStopIds.size()-2);
						// retrait du stop 

						backStackStopIds.remove(backStackStopIds.size()-1);


						((IMenuActivity)mParentActivity).openStop(mTour.getId(), stopID);
					}
				});
			}

		}
	}

	private void displayMap() {
		// Reads properties and waits on persistence off the UI thread; only loadMapSrc, which
		// touches views, is posted back.
		new Thread(new Runnable() {
			public void run() {

				Source mapSource = TourMLManager.getInstance().getSource(mTour, mStop, "map");

				if(mapSource != null && mapSource.getPropertySet() != null){

					// map_width and map_height from the source are starting values; loadMapSrc
					// overwrites them if ImageProperties.xml holds WIDTH or HEIGHT digits.
					for(Property prop : mapSource.getPropertySet().getList()){
						if(prop.getName().equals("map_width"))
							widthMap = Integer.parseInt(prop.getProperty());
						if(prop.getName().equals("map_height"))
							heightMap = Integer.parseInt(prop.getProperty());
					}
				}

				String bound_north_east_latitude = null;
				String bound_north_east_longitude = null;
				String bound_south_west_latitude = null;
				String bound_south_west_longitude = null;
				
				
				// Bound names are matched ignoring case, and if a name repeats, its last value
				// wins.
				if(mStop != null && mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null){
					for(Property prop : mStop.getPropertySet().getList()){
						if(prop.getName().equalsIgnoreCase("bound_north_east_latitude"))
							bound_north_east_latitude = prop.getProperty();
						if(prop.getName().equalsIgnoreCase("bound_north_east_longitude"))
							bound_north_east_longitude = prop.getProperty();
						if(prop.getName().equalsIgnoreCase("bound_south_west_latitude"))
							bound_south_west_latitude = prop.getProperty();
						if(prop.getName().equalsIgnoreCase("bound_south_west_longitude"))
							bound_south_west_longitude = prop.getProperty();
					}
				}
				
				// All four bounds are needed. isGPSMap turns true only if all three corners parse;
				// a NumberFormatException leaves it false.
				if(bound_north_east_latitude != null && bound_north_east_longitude != null && bound_south_west_latitude != null && bound_south_west_longitude != null){
					
					try {
						mapCoordinatesBottomLeft = new GPSPosition(Double.parseDouble(bound_south_west_longitude), Double.parseDouble(bound_south_west_latitude));
						mapCoordinatesTopLeft = new GPSPosition(Double.parseDouble(bound_south_west_longitude), Double.parseDouble(bound_north_east_latitude));
						mapCoordinatesBottomRight = new GPSPosition(Double.parseDouble(bound_north_east_longitude), Double.parseDouble(bound_south_west_latitude));

						isGPSMap = true;

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				
				if(mapSource != null){
					dataPersistence.getSourceByUri(mapSource.getUri(), new PersistenceHandler(){ 
						@Override
						public void onSuccessLoadSource(final SourceDB src) {

							// loadMapSrc touches tileView and creates views, so it is posted to
							// the UI thread, where onDestroy may have dropped tileView by then.
							mParentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(tileView != null)
										loadMapSrc(src);
								}
							});
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Tiles are read from a folder derived from the source file path. For example,
	 * ".../assets/t/map.zip" becomes ".../zips/t/map/".
	 */
	private void loadMapSrc(SourceDB sourcedb){

		// chargement de la map a partir de la source db liee
		String sourceMapPath = sourcedb.getFilePath().replace("assets", "zips").replace(".zip", "")+"/";
		Log.e("DEBUG", "assetMapPath "+sourceMapPath);

		
		// recuperation des informations a propos de la source :
		// largeur et hauteur en pixel
		
		String configFile = "ImageProperties.xml";
		String xmlContent = "";

		
		try {
			xmlContent = IO.readFromFile(sourceMapPath+configFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// largeur
		Pattern pattern = Pattern.compile("WIDTH=('|\")[0-9]*('|\")");
		Matcher matcher = pattern.matcher(xmlContent);
		// If ImageProperties.xml cannot be read, no digits are found and map_width is kept.
		String widthString = matcher.find() ? matcher.group(0) : "";

		pattern = Pattern.compile("[0-9]+");
		matcher = pattern.matcher(widthString);

		while(matcher.find())
			widthMap = Integer.parseInt(matcher.group());

		// hauteur 
		Pattern heightPattern = Pattern.compile("HEIGHT=('|\")[0-9]*('|\")");
		Matcher heightMatcher = heightPattern.matcher(xmlContent);
		String heightString = heightMatcher.find() ? heightMatcher.group(0) : "";

		heightPattern = Pattern.compile("[0-9]+");
		heightMatcher = heightPattern.matcher(heightString);

		while(heightMatcher.find())
			heightMap = Integer.parseInt(heightMatcher.group());

		Log.e("DEBUG", "widthMap "+widthMap);
		Log.e("DEBUG", "heightMap "+heightMap);


		ImageView backgroundImage = new ImageView(mParentActivity);
		backgroundImage.setImageResource(R.drawable.stop_map_bg);
		// Inserted at index 0, so it sits beneath every other child of the tile view.
		tileView.addView(backgroundImage, 0);

		/* Set the size of the virtual map */
		tileView.setSize(widthMap, heightMap);
		
	     
        decoderBitmapOptions = new BitmapFactory.Options();
        decoderBitmapOptions.inPreferQualityOverSpeed = false;
        
		// Tile data holds a path template such as "<dir>3-%d-%d.jpg". For column 2 and row 5 it
		// becomes "<dir>3-2-5.jpg"; a file that fails to open or decode yields a null bitmap.
		tileView.setBitmapProvider(new BitmapProvider() {
			@Override
			public Bitmap getBitmap(Tile tile, Context context)	{

				String tileData = tile.getData().toString().replace("%d-%d",tile.getColumn()+"-"+tile.getRow());
				File f = new File(tileData);
				Bitmap b = null;

				try (FileInputStream in = new FileInputStream(f)) {
					b = BitmapFactory.decodeStream(in, null, decoderBitmapOptions);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("DEBUG", "ERROR BITMAP DECODER");
				}

				return b;
			}
		});

		// nombre de tuiles de 256 px sur le plus grand cote
		double blocCount = Math.ceil(Math.max(widthMap, heightMap) / 256f);
		int levelOfDetails = (int)Math.ceil(Math.log10(blocCount)/Math.log10(2.0));

		int scale=1;
		// The highest file index is registered at scale 1, and each lower index halves the scale.
		// With levelOfDetails 2: index 2 at 1, index 1 at 0.5, index 0 at 0.25. If both sizes are
		// 0, log10(0) is negative infinity, the cast gives Integer.MIN_VALUE and no level is
		// added.
		for(int i=levelOfDetails;i>=0;i--) {
			Log.e("DEBUG", "addDetailLevel "+sourceMapPath+i+"-%d-%d.jpg  (scale : "+1f/scale+")");
			tileView.addDetailLevel(1f/scale, sourceMapPath+i+"-%d-%d.jpg");
			scale*=2;
		}
		
		Log.e("DEBUG", "levelOfDetails "+levelOfDetails);

		tileView.setBackgroundColor(Color.WHITE);
		
		tileView.setTransitionsEnabled(false);
		
		tileView.setShouldRenderWhilePanning(true);



		/* recuperation des informations pour le GPS  */
		if(isGPSMap){
			
			
			try {
				// Must run before any marker is placed, since addMarker converts GPS positions
				// with the coefficients this sets.
				recoverGPSparams();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/* ratio en metre de la carte pour le calcul des positions des markers */
		try {
			double widthMapMetter = GPS.gps2m(mapCoordinatesBottomRight.getLatitude(), mapCoordinatesBottomRight.getLongitude(), mapCoordinatesBottomLeft.getLatitude(), mapCoordinatesBottomLeft.getLongitude());
			ratioMapPixelMeter = widthMap/widthMapMetter;
			
		} catch (Exception e) {
			e.printStackTrace();
		}





		/*
		 * MARKERS
		 */

		mMarkers = new ArrayList<Marker>();

		// Markers with a vignette are added from the persistence callback once their image loads;
		// the others are added right away as text markers.
		for (final MarkerProperties markerProperties : markersProperties) {

			if(markerProperties.vignette != null){

				dataPersistence.getSourceByUri(markerProperties.vignette, new PersistenceHandler(){ 

					@Override
					public void onSuccessLoadSource(final SourceDB source) {
						Bitmap bmp = Image.createBitmapFromAssetPaht(mContext, source.getFilePath());
						addMarker(markerProperties, bmp);
					}
				});
			}
			else{
				addMarker(markerProperties, null);
			}
		}

		Log.e("Map", "map levelOfDetails "+levelOfDetails);
		tileView.setScaleLimits(0, 2f);
		tileView.setShouldScaleToFit(true);

		Log.e("Map", "map scale "+tileView.getScale());

		center();

		/* Track changes in scaling */
		tileView.registerForScaleChanged(new MyTileView.ScaleChangedListener() {

			@Override
			public void onScaleChanged(float scale, float previous) {
				if(mMarkers != null)
					for (Marker marker : mMarkers) {
						marker.updateSize(scale);
					}

				if(mUserMarker != null)
					mUserMarker.updateSize(scale);
			}
		});


		tileView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the tile view still gets the event for panning and zooming.
				lastTimeScreenTouched = System.currentTimeMillis();
				return false;
			}
		});
		
		
		int colorMarkerUser = Color.BLUE;
	
		// A theme color replaces the default blue when the theme defines one.
		if(ThemeManager.getInstance().getProperty("theme_map_user_position_bg_color") != null){
			colorMarkerUser = ThemeManager.getInstance().getProperty("theme_map_user_position_bg_color");
		}
		// Created here but not placed; updateUserPosition adds it at the first GPS fix on a GPS
		// map.
		mUserMarker = new MarkerUserPosition(mContext, colorMarkerUser , ratioMapPixelMeter);

		// Gate read by updateUserPosition; fixes that arrive before this point are ignored.
		isMapLoaded = true;

		updateActionBar();
	}

	private void addMarker(MarkerProperties markerProperties, Bitmap bmp) {


		final Marker marker;
		// A loaded bitmap gives an image marker; otherwise the marker draws its title.
		if(bmp != null){
			marker = new MarkerImage(mContext, bmp, markerProperties.sizeAuto, ratioMapPixelMeter);
		}
		else{
			marker = new MarkerAuto(mContext, markerProperties.title, ratioMapPixelMeter);
		}

		marker.title = markerProperties.title;
		marker.stop = markerProperties.stop;
		marker.positionGPS 	= markerProperties.positionGPS;
		marker.tour = mTour;

		marker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Marker marker = (Marker)v;

				if(marker.stop != null){
					Log.e("DEBUG", "open stop "+marker.stop.getTitle());
					((MenuActivity)mParentActivity).openStop(marker.tour, marker.stop);
				}
				else{
					OrpheoApplication.displayMessage(mContext, "ERROR", "Stop is null");
				}

			}
		});

		if(marker instanceof MarkerImage){

			marker.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// For single-finger touches, the image swaps on press and is restored on
					// release. Returning false lets the click listener still open the stop.
					if(event.getPointerCount() <=1){

						if(event.getAction() == MotionEvent.ACTION_DOWN)
							((MarkerImage)v).setAutoBitmapTouchDown();
						else if(event.getAction() == MotionEvent.ACTION_UP)
							((MarkerImage)v).setOrignalBitmap();
					}
					return false;
				}
			});
		}


		double x=0,y=0;

		if(markerProperties.relativePosition != null){

			XYPosition positionRelative = markerProperties.relativePosition;

			// Relative positions are percentages counted from the bottom-left corner. On a
			// 2000x1000 map, (50, 25) gives x = 1000 and y = 1000 - 250 = 750 from the top.
			x = (positionRelative.x * widthMap) / 100.0;
			/* y est compte depuis le bas de la carte */
			y = (heightMap)-(positionRelative.y * heightMap) / 100.0;
		}
		else if(markerProperties.positionGPS != null){
			Point p = getXYPositionFromGPSposition(markerProperties.positionGPS);
			x = p.x;
			y = p.y;
		}

		// A marker with neither position stays at (0, 0) and is never placed. So is any marker
		// that lands exactly on x = 0 or y = 0.
		if(x != 0 && y != 0){



			// The -0.5 anchors shift the marker left and up by half its size at draw time.
			tileView.addMarker(marker, x-marker.getWidth()/2, y-marker.getHeight()/2, -0.5f, -0.5f);

			marker.updateSize(1);

			marker.positionAbsolute = new XYPosition(x, y);

			mMarkers.add(marker);

			// Stop codes that aren't integers are ignored by the empty catch.
			try{
				if(Integer.parseInt(markerProperties.stopCode) <= poiCodeMin)
					poiCodeMin = Integer.parseInt(markerProperties.stopCode);
			}
			catch(Exception e){}
		}
	}

	@Override
	public void updateUserPosition(final double longitude,
			final double latitude, final double altitude, final float accuracy) {
		
		// Posted to the view so the marker is moved on the UI thread, after map work already
		// queued there.
		tileView.post(new Runnable() {
			@Override
			public void run() {
				if(isMapLoaded && tileView != null){

					if(mUserMarker != null){

						if(isGPSMap){

							GPSPosition pos = new GPSPosition(longitude, latitude);
							Point posXY = getXYPositionFromGPSposition(pos);

							if(getResources().getBoolean(R.bool.gps_display_circle_accuracy))
								mUserMarker.setAccuracy(accuracy);

							// Removing and re-adding the marker is how it is moved to the new
							// pixel position.
							tileView.removeMarker(mUserMarker);
							tileView.addMarker(mUserMarker, posXY.x, posXY.y, -0.5f, -0.5f);

							mUserMarker.updateSize(1);

							mUserMarker.positionGPS = pos;
							
							Log.e("DEBUG","posXY.x "+posXY.x);
							Log.e("DEBUG","posXY.y "+posXY.y);
							// Auto-centering is held off after a touch. Touched 3 s ago: no
							// recentering; touched 6 s ago: the map recenters on the fix.
							if((System.currentTimeMillis() - lastTimeScreenTouched) >= DO_NOT_CENTER_ON_USER_POSITION_DURING_MS){ // centre la map sur la position du GPS
								

								// Only positive coordinates are centered on; fixes that map to
								// zero or negative pixels still move the marker but don't scroll.
								if(posXY.x > 0 && posXY.y > 0){
									centerTo(posXY.x, posXY.y);
								}
							}
						}
					}


				}
			}
		});

	}

	/*
	 * transformation X/Y
	 * Coin bas gauche = 0,0
	 * Coin haut gauche = 0,hauteur
	 * 
	 */

	private Point getXYPositionFromGPSposition(GPSPosition position) {

		Point p;
		if(isGPSMap){
			p = applyAffineTransform(position);
		}
		else{
			// Without GPS bounds, the two values are taken as pixel x and y directly, truncated to
			// int.
			p = new Point((int)position.getLongitude(), (int)position.getLatitude());
		}
		return p;
	}


	/*
	 * TRANSFORMATION AFFINE, UTILISABLE MEME SI LA CARTE N'EST PAS ORIENTEE NORD
	 */
	private Point applyAffineTransform(GPSPosition position){

		double latitude = position.getLatitude();
		double longitude = position.getLongitude();

		// The doubles are truncated to int pixels.
		int x = (int)((longitude*ta)+(latitude*tc)+ttx);
		int y = (int)((longitude*tb)+(latitude*td)+tty);

		// The tile view counts y from the top, so y is flipped against the map height.
		// y etant en bas a gauche 
		return new Point(x, (heightMap-y));
	}

	/**
	 * Solves the affine map that sends bottom-left to (0, 0), top-left to (0, heightMap) and
	 * bottom-right to (widthMap, 0) in bottom-up pixels. The coefficients come from the inverse of
	 * the 3x3 matrix whose rows are (lon, lat, 1) for those three corners.
	 */
	private void recoverGPSparams(){

		GPSPosition bottomLeft = mapCoordinatesBottomLeft;
		GPSPosition topLeft = mapCoordinatesTopLeft;
		GPSPosition bottomRight = mapCoordinatesBottomRight;

		if(bottomLeft != null && bottomRight != null && topLeft != null){


			// Calcul du determinant
			double det = (bottomLeft.getLongitude() * (topLeft.getLatitude() - bottomRight.getLatitude())) - (bottomLeft.getLatitude() * (topLeft.getLongitude() - bottomRight.getLongitude())) + (topLeft.getLongitude()*bottomRight.getLatitude() - bottomRight.getLongitude() * topLeft.getLatitude());

			// If the three corners are collinear, det is 0, and invDet and every coefficient
			// become infinite or NaN.
			double invDet = 1.0 / det;

			double[] invMat = new double[9];

			invMat[0] = topLeft.getLatitude() - bottomRight.getLatitude();
			invMat[1] = bottomRight.getLatitude() - bottomLeft.getLatitude();
			invMat[2] = bottomLeft.getLatitude() - topLeft.getLatitude();

			invMat[3] = bottomRight.getLongitude() - topLeft.getLongitude();
			invMat[4] = bottomLeft.getLongitude() - bottomRight.getLongitude();
			invMat[5] = topLeft.getLongitude() - bottomLeft.getLongitude();

			invMat[6] = topLeft.getLongitude() * bottomRight.getLatitude() - topLeft.getLatitude() * bottomRight.getLongitude();
			invMat[7] = bottomLeft.getLatitude() * bottomRight.getLongitude() - bottomLeft.getLongitude() * bottomRight.getLatitude();
			invMat[8] = bottomLeft.getLongitude() * topLeft.getLatitude() - bottomLeft.getLatitude() * topLeft.getLongitude();

			for(int i = 0 ; i < 9 ; i++)
				invMat[i] *= invDet;

			// Column 2 of the inverse gives the weight of bottom-right, which alone has x =
			// widthMap; column 1 gives the weight of top-left, which alone has y = heightMap. At
			// the bottom-right corner this yields x = widthMap and bottom-up y = 0, which
			// applyAffineTransform flips to heightMap.
			ta = invMat[2] * widthMap;
			tb = invMat[1] * heightMap;
			tc = invMat[5] * widthMap;
			td = invMat[4] * heightMap;
			ttx = invMat[8] * widthMap;
			tty = invMat[7] * heightMap;
		}
	}

	/**
	 * Posted so the scroll runs after work already queued on the view, such as the scale reset
	 * from center().
	 */
	private void centerTo(final double x, final double y){

		if(tileView != null){
			tileView.post(new Runnable() {
				@Override
				public void run() {
					tileView.scrollToAndCenter(x, y);
				}
			});
		}
	}

	/**
	 * Animated counterpart of centerTo, also posted to the view's queue.
	 */
	private void slideTo(final double x,final double y){
		
		if(tileView != null){
			tileView.post(new Runnable() {
				
				@Override
				public void run() {
					tileView.slideTo(x, y);
				}
			});
		}
	}



}
