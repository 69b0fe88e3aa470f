/*
 * Turns location fixes, Bluetooth beacon readings and infrared events into stop triggers for the
 * active tour, and leaves the reaction to subclasses through the abstract trigger methods.
 * initTriggers builds three trigger lists from each stop's properties; until it runs, the check
 * methods find null lists and do nothing. Fixes pass through onLocationChanged to checkGPSTrigger,
 * whether real, forced, or replayed from the raw gps resource by FakeUserPositions. Platform BLE
 * scan results go to checkBleTrigger, and infrared events are matched by keycode. Each sensor is
 * enabled by a boolean resource, started in onCreate or after a permission grant, and stopped in
 * onDestroy.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.service.BleScanServiceCallBack;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.Popup.IPopupButtonListener;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.GPSPosition;
import com.aldenor.orpheodroidutils.GPS;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Activity which manages triggers (GPS, BLE, infrared) depending on active tour
 * 
 */
public abstract class TriggerActivity extends ActionBarActivity implements LocationListener
{  
	/* BROADCAST PARAMS */
	public static String BROADCAST_ACTION_LOCATION = "location_service";
	/**
	 * Extra keys of the BROADCAST_ACTION_LOCATION intent sent by onLocationChanged. Latitude,
	 * altitude and longitude carry doubles, accuracy carries a float and provider carries a
	 * String.
	 */
	public static String BROADCAST_ACTION_LOCATION_LATITUDE = "location_service_latitude";
	public static String BROADCAST_ACTION_LOCATION_ALTITUDE = "location_service_altitude";
	public static String BROADCAST_ACTION_LOCATION_LONGITUDE = "location_service_longitude";
	public static String BROADCAST_ACTION_LOCATION_ACCURACY = "location_service_accuracy";
	public static String BROADCAST_ACTION_LOCATION_PROVIDER = "location_service_provider";

	/**
	 * Action of the intent that every platform scan result is rebroadcast with; it carries the
	 * device address and the RSSI under the two keys below.
	 */
	public static String BROADCAST_ACTION_BLE = "ble_service";
	public static String BROADCAST_ACTION_BLE_RSSI = "ble_service_rssi";
	public static String BROADCAST_ACTION_BLE_MAC_ADDRESS = "ble_service_mac_address";

	public static String BROADCAST_ACTION_INFRARED = "infrared_service";


	/********
	 * GPS 
	 ********/
	/** The perm int request access fine location. */
	private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 654;

	/** TriggerPopup property */
	private TriggerPopup popupDialog;

	/** GPS trigger property */
	protected List<GPSTrigger> mGPSTriggers;

	/** BLE trigger property */
	private final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 655;
	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
	 * They must stay distinct from 654 and 657 so the switch there can tell the results apart.
	 */
	private final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 656;	
	/**
	 * Built by initTriggers, with one entry per beacon address of each stop that has ble_address
	 * and both RSSI thresholds. It stays null until then, and checkBleTrigger treats null as
	 * having no triggers.
	 */
	protected List<BleTrigger> mBleTriggers;
	/** The callback for API 18+ */
	private BluetoothAdapter.LeScanCallback mScanCallback;
	/** The callback for API 21+ */
	private ScanCallback mLeScanCallback;
	/** Gesture of the toast */
	Toast mDebugToast;
	/** Bluetooth adapter */
	private BluetoothAdapter mBluetoothAdapter;
	/** Bluetooth manager */
	private BluetoothManager mBluetoothManager;

	/** Infrared trigger property */
	protected List<InfraredTrigger> mInfraredTriggers;

	/** Location property */
	private LocationManager mLocationManager;

	/** When simulation GPS mode, we want read a fake file which simulate user position. */
	private FakeUserPositions fakeUserPositionsProcess; 
	/**
	 * Request code of the overlay settings screen that onCreate opens through
	 * startActivityForResult.
	 */
	private final int MY_PERMISSIONS_REQUEST_MANAGE_OVERLAY_PERMISSION = 657;

	/** LOG FILE property */
	private File logFile;

	/** Alert property */
	private boolean alertBoxGPSDisabledDisplayed = false;
	/**
	 * Set once GPS updates have been requested, either by startGPS or by the provider-change
	 * receiver. onResume and onPause only switch accuracy while it is true, and the receiver
	 * checks it so that only the first provider change starts updates.
	 */
	private boolean isGPSSet = false;
	/**
	 * Limits the Bluetooth-disabled popup to one showing per activity instance, as
	 * alertBoxGPSDisabledDisplayed does for GPS.
	 */
	private boolean alertBoxBleDisabledDisplayed = false;

	/** BROADCAST INFO PROPERTY */
	private BroadcastReceiver receiverGPSStatus = new BroadcastReceiver()
	{
		// Registered in onCreate for provider changes. The first broadcast while the gps resource
		// is on marks GPS as set and requests high-accuracy updates, so a user who turns location
		// on after the popup still gets updates. Later broadcasts only log.
		// startLocationHighAccuracy does nothing while mLocationManager is still null, that is,
		// before startGPS has run.
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.e("DEBUG","onReceive receiverGPSStatus TriggerActivity");

			if(getResources().getBoolean(R.bool.gps_debug)){
				Toast.makeText(TriggerActivity.this, "onReceive receiverGPSStatus TriggerActivity", Toast.LENGTH_LONG).show();
			}

			if(getResources().getBoolean(R.bool.gps) && !isGPSSet){
				Log.e("DEBUG","GPS is set,request location");
				isGPSSet = true;
				startLocationHighAccuracy();
				if(((TriggerActivity.this).getApplicationContext()).getResources().getBoolean(R.bool.gps_force_location)){
					// With gps_force_location on, a blank Location is passed to onLocationChanged
					// three seconds later, where the forced coordinates replace its own. Triggers
					// can therefore fire before any real fix arrives.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							onLocationChanged(new Location(""));
						}
					}, 3000);
				}

			}else{
				Log.e("DEBUG","GPS is not set");
			}
		} 
	};

	/** Execute a process which reads a xml and sets a new user position after each position's duration. */
	private class FakeUserPositions extends AsyncTask<Void, Integer, Void> {

		/**
		 * Index of the position being replayed; it runs from 0 to size-1 and then wraps.
		 */
		int indexLocation = 0;
		/**
		 * Filled by XMLHandler on the background thread during parsing, before the replay loop
		 * reads it.
		 */
		List<FakePosition> userPositions = new ArrayList<FakePosition>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Parses the whole file first, then replays the positions; it returns only when the loop
		 * below ends.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handler matches localName, which the parser fills only when namespace-aware.
			factory.setNamespaceAware(true);
			try {
				SAXParser parseur = factory.newSAXParser();

				// If parsing fails partway, the exception is caught below, and userPositions keeps
				// every dict that closed before the failure.
				InputStream is =  TriggerActivity.this.getResources().openRawResource(R.raw.gps);
				DefaultHandler handler = new XMLHandler();

				if(is != null){
					parseur.parse(is, handler);
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

			// Cycles through the positions forever, wrapping to the first after the last. The loop
			// ends only when sleep throws, which cancel(true) in onDestroy causes by interrupting
			// the thread. It never starts when the file gave no position.
			boolean infinity = !userPositions.isEmpty();
			while(infinity){
				// A new Location is built for each step because the runnable posted to the UI
				// thread reads it later, possibly while this thread is already building the next
				// one.
				final Location loc = new Location("");
				loc.setLatitude(0);
				loc.setLongitude(0);

				loc.setLatitude(userPositions.get(indexLocation).latitude);
				loc.setLongitude(userPositions.get(indexLocation).longitude);

				// onLocationChanged shows toasts and sends broadcasts, so it is run on the UI
				// thread rather than on this background thread.
				TriggerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onLocationChanged(loc);
					}
				});


				try{
					Log.e("DEBUG","Wait fake location "+userPositions.get(indexLocation).duration+" sec");
					// duration is in seconds, so a position with duration 5 is held for 5000 ms
					// before the next one is sent. A position whose duration key is missing keeps
					// 0 and is followed at once by the next.
					Thread.sleep(userPositions.get(indexLocation).duration*1000);
				}catch (Exception e) {
					infinity = false;
					e.printStackTrace();
				}

				// With three positions, the index runs 0, 1, 2 and then back to 0.
				indexLocation ++;
				if(indexLocation == userPositions.size())
					indexLocation = 0;
			}

			return null;
		}




		/**
		 * Reads a layout of keys, arrays and dicts. A key named SITE_USER_POSITIONS switches on
		 * position mode, and each dict inside the following array becomes one FakePosition. Inside
		 * a dict, a key named duration, latitude or longitude marks which field the next integer
		 * or real element fills. Text is collected only while buffer is non-null, which is between
		 * the start and end of a key, integer or real element.
		 */
		private class XMLHandler extends DefaultHandler {

			private StringBuffer buffer;
			private FakePosition position;
			boolean isPosition = false, isDuration = false, isLongitude = false, isLatitude = false;

			@Override
			public void processingInstruction(String target, String data)
					throws SAXException {
				super.processingInstruction(target, data);
			}

			@Override
			public void startDocument() throws SAXException {
				super.startDocument();
			}

			@Override
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				if (localName.equalsIgnoreCase("array")) {

				}
				// Only a dict opened while position mode is on starts a new FakePosition; any
				// dict's end still clears the buffer.
				if (localName.equalsIgnoreCase("dict") && isPosition) {
					buffer = new StringBuffer();
					position = new FakePosition();
				}
				if (localName.equalsIgnoreCase("key")) {
					buffer = new StringBuffer();
				}
				if (localName.equalsIgnoreCase("integer") || localName.equalsIgnoreCase("real")) {
					buffer = new StringBuffer();
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
					throws SAXException {
				// Closing the array ends position mode, so dicts that come later are not taken as
				// positions.
				if (localName.equalsIgnoreCase("array")) {
					isPosition = false;
				}
				if (localName.equalsIgnoreCase("dict")) {
					buffer = null;
					if(isPosition){
						userPositions.add(position);
						position = null;
					}
				}
				if (localName.equalsIgnoreCase("key")) {
					// Key names are compared case-insensitively. Each field flag stays raised
					// until the next integer or real element consumes it.
					if(buffer.toString().equalsIgnoreCase("SITE_USER_POSITIONS")){
						isPosition = true;
					}
					if(buffer.toString().equalsIgnoreCase("duration")){
						isDuration = true;
					}
					if(buffer.toString().equalsIgnoreCase("latitude")){
						isLatitude = true;
					}
					if(buffer.toString().equalsIgnoreCase("longitude")){
						isLongitude = true;
					}
					buffer = null;
				}
				if (localName.equalsIgnoreCase("integer") || localName.equalsIgnoreCase("real")) {

					if(isDuration){
						// duration must be written as a whole number. A decimal makes parseInt
						// throw, which aborts the whole parse and is caught in doInBackground.
						position.duration = Integer.parseInt(buffer.toString());
						isDuration = false;
					}
					if(isLatitude){
						position.latitude = Float.parseFloat(buffer.toString());
						isLatitude = false;
					}
					if(isLongitude){
						position.longitude = Float.parseFloat(buffer.toString());
						isLongitude = false;
					}

					buffer = null;
				}

			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				// characters can deliver the text of one element in several chunks, so each chunk
				// is appended rather than assigned.
				if (buffer != null)
					buffer.append(ch, start, length);
			}
		}

		/**
		 * One replay step: coordinates in degrees and the number of seconds to hold them.
		 */
		public class FakePosition{
			public float latitude;
			public float longitude;
			public int duration;
		}
	}


	/** this constructor can be only used by the subclass */
	public TriggerActivity(){
		super();
	}

	/**
	 * Creates the popup lazily with the application context on first use and returns the same
	 * instance on every later call.
	 */
	protected TriggerPopup getTriggerDisplayPopup() {
		if(popupDialog == null){
			popupDialog = new TriggerPopup(getApplicationContext());
		}
		return popupDialog;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**********
		 * GPS 
		 **********/
		if(getResources().getBoolean(R.bool.gps)){
			// Listens for provider changes so GPS can still start if it was off when startGPS ran.
			registerReceiver(receiverGPSStatus, new IntentFilter("android.location.PROVIDERS_CHANGED"));

			// If fine-location permission is missing, it is requested here and startGPS runs from
			// onRequestPermissionsResult once it is granted. Otherwise startGPS runs at once.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
			}else{
				startGPS();
			}

			// The replay task runs alongside real GPS, and both feed onLocationChanged.
			if(getResources().getBoolean(R.bool.gps_force_use_fake_location_raw_gps)){
				fakeUserPositionsProcess = new FakeUserPositions();
				fakeUserPositionsProcess.execute();
			}

			if(getResources().getBoolean(R.bool.gps_debug)){
				// The log lives in the app's external files folder. An existing file is deleted
				// and recreated empty so each run starts a new log. A missing file is created by
				// the appending FileWriter in onLocationChanged.
				logFile = new File(this.getExternalFilesDir(null)+"/log_gps.txt");
				if(logFile.exists()){
					logFile.delete();
					try {
						logFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}


		/*******
		 * BLE
		 *******/
		if(getResources().getBoolean(R.bool.ble)){
			// Only one callback is built, for the scan API the device level supports. startBleScan
			// and stopBleScan pick the same branch with the same version test.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mLeScanCallback = new ScanCallback(){
					@SuppressLint("NewApi")
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						final int rssi = result.getRssi();
						final String address = result.getDevice().getAddress();
						Log.d("TriggerActivity", "onScanResult "+address+" / "+rssi);

						checkBleTrigger(address,rssi);

						Intent intent = new Intent(BROADCAST_ACTION_BLE);
						intent.putExtra(BROADCAST_ACTION_BLE_MAC_ADDRESS, address);
						intent.putExtra(BROADCAST_ACTION_BLE_RSSI, rssi);
						sendBroadcast(intent);
					}
				};
			}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mScanCallback = new BluetoothAdapter.LeScanCallback() {
					@Override
					@SuppressWarnings("deprecation")
					public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
						final String address = device.getAddress();
						Log.d("TriggerActivity", "onScanResult "+address+" / "+rssi);

						checkBleTrigger(address,rssi);

						Intent intent = new Intent(BROADCAST_ACTION_BLE);
						intent.putExtra(BROADCAST_ACTION_BLE_MAC_ADDRESS, address);
						intent.putExtra(BROADCAST_ACTION_BLE_RSSI, rssi);
						sendBroadcast(intent);
					}
				};
			}

			// Each missing permission is requested separately. The results come back to
			// onRequestPermissionsResult, which retries startBleScan once checkBlePermissions
			// passes.
			if(ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.BLUETOOTH},MY_PERMISSIONS_REQUEST_BLUETOOTH);
			}

			if(ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.BLUETOOTH},MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN);
			}

			if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
			}

			// The scan starts here only if every permission checkBlePermissions needs is already
			// held.
			if(checkBlePermissions()){
				startBleScan();
			}
		}


		/*******
		 * INFRARED
		 *******/
		if(getResources().getBoolean(R.bool.neo_infrared))
			startIRThread();


		// From Android M on, drawing over other apps needs a grant the user makes on a settings
		// screen, and that screen is opened when the grant is missing.
		if(getResources().getBoolean(R.bool.trigger_display_popup)){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!Settings.canDrawOverlays(this)) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, MY_PERMISSIONS_REQUEST_MANAGE_OVERLAY_PERMISSION);
				}
			}
		}

	}

	/**
	 * Implemented in the infrared native library that the static block below loads.
	 */
	public native void startIRThread();
	public native void stopIRThread();

	/**
	 * Every infrared trigger whose keycode equals poicode gets the timecode and the current time
	 * stamped on it before triggerInfrared is called. If several stops share a keycode, all of
	 * them fire.
	 */
	public void onNewIRSynchro(int poicode, int timecode) {
		Log.d("TriggerAcitity", "onNewIRSynchro "+poicode+" / "+timecode);
		if(mInfraredTriggers!=null){
			for(InfraredTrigger t : mInfraredTriggers){
				if(t.keycode==poicode){
					t.timecode = timecode;
					t.timestamp = System.currentTimeMillis();
					triggerInfrared(t);
				}
			}
		}
	}

	/**
	 * Matches keycodes the same way as onNewIRSynchro but leaves timecode and timestamp unchanged.
	 */
	public void onNewIRTrigger(int poicode) {
		Log.d("TriggerAcitity", "onNewIRTrigger "+poicode);
		if(mInfraredTriggers!=null){
			for(InfraredTrigger t : mInfraredTriggers){
				if(t.keycode==poicode){
					triggerInfrared(t);
				}
			}
		}
	}


	static {
		// Loaded when the class is initialised, before any instance can call the native methods;
		// if the library cannot be found, class initialisation fails.
		System.loadLibrary("infrared");
	}

	/*******************
	 * Location listener
	 *******************/
	/*
	 * on location changed
	 */ 
	@Override
	public void onLocationChanged(final Location loc){

		((OrpheoApplication)getApplicationContext()).setLocation(loc);

		// With gps_force_location on, the coordinates come from the translation strings
		// gps_force_latitude and gps_force_longitude, and accuracy is set to 20 m, overwriting
		// whatever fix arrived. A non-numeric string makes parseFloat throw out of this callback.
		if((TriggerActivity.this.getApplicationContext()).getResources().getBoolean(R.bool.gps_force_location)){
			loc.setLatitude(Float.parseFloat(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("gps_force_latitude")));
			loc.setLongitude(Float.parseFloat(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("gps_force_longitude")));
			loc.setAccuracy(20);
		}

		if((TriggerActivity.this.getApplicationContext()).getResources().getBoolean(R.bool.gps_debug)){
			Toast.makeText(TriggerActivity.this.getApplicationContext(), "OnLocationChanged lat: "+loc.getLatitude()+" / long: "+loc.getLongitude(), Toast.LENGTH_SHORT).show();

			try {
				// The file is opened in append mode and closed after each line, so every fix adds
				// one dated line to the log.
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
				DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
				String date = df.format(Calendar.getInstance().getTime());
				buf.append(date+" => NEW LOCATION RECEIVED : lat = "+loc.getLatitude()+"  long = "+loc.getLongitude()); 
				buf.newLine();
				buf.close();
			}catch (Exception e) {
				e.printStackTrace();
			}

		}

		// GPSPosition takes longitude first, then latitude.
		GPSPosition pos = new GPSPosition(loc.getLongitude(), loc.getLatitude());
		checkGPSTrigger(pos);

		// The broadcast is sent after the trigger check, so other components receive every fix,
		// forced and replayed ones included.
		Intent intent = new Intent(BROADCAST_ACTION_LOCATION);
		intent.putExtra(BROADCAST_ACTION_LOCATION_LATITUDE, loc.getLatitude());
		intent.putExtra(BROADCAST_ACTION_LOCATION_ALTITUDE, loc.getAltitude());
		intent.putExtra(BROADCAST_ACTION_LOCATION_LONGITUDE, loc.getLongitude());
		intent.putExtra(BROADCAST_ACTION_LOCATION_ACCURACY, loc.getAccuracy());
		intent.putExtra(BROADCAST_ACTION_LOCATION_PROVIDER, loc.getProvider());
		sendBroadcast(intent);
	}
	/**
	 * on status changed
	 */ 
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	/**
	 * on provider enabled
	 */ 
	@Override
	public void onProviderEnabled(String provider) {
	}
	/**
	 * on provider disabled
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}



	/*******************
	 * Activity Events 
	 *******************/
	@Override
	protected void onStart() {
		super.onStart();
	}


	/**
	 * Restores the high-accuracy request that onPause lowered; requesting again with the same
	 * listener replaces the earlier request.
	 */
	@Override
	public void onResume(){
		super.onResume();

		if(getResources().getBoolean(R.bool.gps)){
			if(isGPSSet){
				startLocationHighAccuracy();
			}
		}
	}

	/**
	 * Keeps GPS updates running while the activity is hidden, but with the low-accuracy time and
	 * distance resources.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(getResources().getBoolean(R.bool.gps)){
			if(isGPSSet){
				startLocationLowAccuracy();
			}
		}
	}

	/**
	 * Releases what onCreate started, under the same resource flags. cancel(true) interrupts the
	 * replay thread's sleep so its loop ends, then the receiver is unregistered, location updates
	 * are removed, the scan is stopped and the infrared thread is stopped.
	 */
	@Override
	protected void onDestroy() {
		if(getResources().getBoolean(R.bool.gps)){

			if(fakeUserPositionsProcess != null){
				Log.e("DEBUG","cancel fakeUserPositionsProcess");
				fakeUserPositionsProcess.cancel(true);
			}

			unregisterReceiver(receiverGPSStatus);
			stopLocation();
		}

		if(getResources().getBoolean(R.bool.ble)){
			stopBleScan();
		}


		if(getResources().getBoolean(R.bool.neo_infrared)){
			stopIRThread();
		}

		super.onDestroy();
	}

	/**
	 * Each case reruns the start step its permission was blocking. The fine-location case starts
	 * GPS and, once all BLE permissions are held, also the scan, because checkBlePermissions
	 * requires fine location too.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if(getResources().getBoolean(R.bool.gps)) {
					startGPS();
				}

				if(checkBlePermissions()) {
					startBleScan();
				}
			}
			break;
		}

		case MY_PERMISSIONS_REQUEST_MANAGE_OVERLAY_PERMISSION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			}
			break;
		}

		case MY_PERMISSIONS_REQUEST_BLUETOOTH: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if(checkBlePermissions()) {
					// We need this permission to launch the bluetooth scan
					startBleScan();
				}
			}
			break;
		}

		case MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if(checkBlePermissions()) {
					// We need this permission to launch the bluetooth scan
					startBleScan();
				}
			}
			break;
		}
		}
	}

	/**
	 * In the neo build with the power-button option, losing window focus sends
	 * ACTION_CLOSE_SYSTEM_DIALOGS, which dismisses the system dialogs that took focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(getResources().getBoolean(R.bool.neo)){
			if(getResources().getBoolean(R.bool.neo_disable_power_button)){
				if(!hasFocus){
					Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					sendBroadcast(closeDialog);
				}
			}
		}
	}


	/**************************
	 * Bluetooth Low Energy  
	 **************************/
	/** 
	 * Check ble permissions.
	 */
	private boolean checkBlePermissions() {
		// Requires the ble resource flag and all three permissions. Callers use it as the single
		// gate before startBleScan.
		return (getResources().getBoolean(R.bool.ble) 
				&& (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) 
				&& (ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED));
	}

	/** 
	 * Start gps.
	 */
	private void startGPS(){
		// Stores the manager that the accuracy and stop methods use; each of them does nothing
		// while it is still null.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (mLocationManager != null){
			// If the GPS provider is off, a popup offers the location settings, but only once.
			// After the user turns GPS on, the provider-change receiver starts the updates.
			if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				isGPSSet = true;
				startLocationHighAccuracy();
				if((TriggerActivity.this.getApplicationContext()).getResources().getBoolean(R.bool.gps_force_location)){
					new Handler().postDelayed(new Runnable() {
						public void run() {
							onLocationChanged(new Location(""));
						}
					}, 3000);
				}

			}else if(!alertBoxGPSDisabledDisplayed){
				alertBoxGPSDisabledDisplayed = true;
				/* Display popup gps disabled */
				displayPopupGPSDisabled();
			}
		}
	}

	/** 
	 * Start ble scan.
	 */
	public void startBleScan(){ 
		// When the theme defines ble_beacons, scanning is handed to BleScan with the four theme
		// strings, and this class's scan callbacks are not used. Otherwise the platform scanner is
		// used with the callback built in onCreate.
		if(ThemeManager.getInstance().getPropertyString("ble_beacons") != null){
			BleScan bleScan = new BleScan(this,false, ThemeManager.getInstance().getPropertyString("ble_zones"), 
					ThemeManager.getInstance().getPropertyString("ble_dispositif"),
					ThemeManager.getInstance().getPropertyString("ble_triggers"),
					ThemeManager.getInstance().getPropertyString("ble_beacons"));

			bleScan.startScan(new BleScanServiceCallBack() {

				@Override
				public void onSuccessStartScan() {
					Log.d("DEBUG", "OK ! mBleScan startScan OK");
				}

				@Override
				public void onErrorStartScan(String message) {
					// A failure to start is shown to the user with its reason in a popup that has
					// only an OK button.
					message = "ERROR ! unable to start scan : " + message;
					Log.e("DEBUG",message);

					Popup popup = new Popup(TriggerActivity.this);
					popup.setOKText(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("ui_ok"));
					popup.show(null,message, new IPopupButtonListener() {
						@Override
						public void onOk() {
						}
						@Override
						public void onCancel() {
						}					
					});
					popup.hideCancelButton();
				}

				@Override
				public void onScanServiceDestroyed() {
					Log.w("DEBUG","WARNING ! service is finished, please restart a new one");
				}
			});

		}else{

			// The manager is fetched once and kept; without it no scan can start.
			if (mBluetoothManager == null) {
				mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (mBluetoothManager == null) {
					Log.e("DEBUG","Unable to initialize BluetoothManager.");
					return;
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mBluetoothAdapter = mBluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					Log.e("DEBUG","Unable to obtain BluetoothAdapter.");
				} else if (mBluetoothAdapter.isEnabled()){
					// Low-latency mode scans most often, so RSSI samples for the in and out
					// counters arrive quickly. The null filter list means every advertising device
					// is reported, and checkBleTrigger picks out the known addresses.
					ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
					mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, mLeScanCallback);
				}else if(!alertBoxBleDisabledDisplayed){
					alertBoxBleDisabledDisplayed = true;
					/* Display popup ble disabled */
					displayPopupBleDisabled();
				}

			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				mBluetoothAdapter = mBluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					Log.e("DEBUG","Unable to obtain BluetoothAdapter.");
				} else if (mBluetoothAdapter.isEnabled()) {
					// The pre-Lollipop API takes the LeScanCallback built in onCreate.
					mBluetoothAdapter.startLeScan(mScanCallback);
				}else if(!alertBoxBleDisabledDisplayed){
					alertBoxBleDisabledDisplayed = true;
					/* Display popup ble disabled */
					displayPopupBleDisabled();
				}
			}
		}
	}

	/** 
	 * Start location with high accuracy
	 */
	public void startLocationHighAccuracy(){
		// The intervals come from integer resources: the minimum time in milliseconds and the
		// minimum distance in metres between updates. A SecurityException, which is thrown when
		// location permission is missing, is only logged.
		if(mLocationManager != null){

			try {
				Log.e("DEBUG","startLocationHighAccuracy");
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_min_time_high_accuracy), getResources().getInteger(R.integer.gps_min_distance_high_accuracy), this);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/** 
	 * Start location with low accuracy
	 */
	public void startLocationLowAccuracy(){
		if(mLocationManager != null){

			try {
				Log.e("DEBUG","startLocationLowAccuracy");
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_min_time_low_accuracy), getResources().getInteger(R.integer.gps_min_distance_low_accuracy), this);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/** 
	 * Stop location
	 */
	public void stopLocation(){
		// Removes this activity as listener, which ends the high-accuracy and low-accuracy
		// requests alike.
		if(mLocationManager != null){

			try {
				Log.e("DEBUG","stopLocation");
				mLocationManager.removeUpdates(this);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/** 
	 * Stop ble scan.
	 */
	public void stopBleScan(){
		// Stops the platform scan with the same callback object it was started with, because the
		// scan API matches scans by that object.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null)
				mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if(mBluetoothAdapter != null)
				mBluetoothAdapter.stopLeScan(mScanCallback);
		}
	}

	/** 
	 * Display popup gps disabled
	 */
	private void displayPopupGPSDisabled(){
		// The OK button opens the system location settings; the cancel button only closes the
		// popup.
		String message = TranslationManager.getInstance(TriggerActivity.this).getTranslationForDefaultLocale("ui_gps_disabled");

		final Popup popup = new Popup(TriggerActivity.this);
		popup.setOKText(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("ui_yes"));
		popup.setCancelText(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("ui_no"));
		popup.show(null,message, new IPopupButtonListener() {
			@Override
			public void onOk() {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
			@Override
			public void onCancel() {
			}					
		});

	}

	/** 
	 * Display popup ble disabled
	 */
	private void displayPopupBleDisabled(){
		// The OK button opens the system Bluetooth settings; the cancel button only closes the
		// popup.
		String message = TranslationManager.getInstance(TriggerActivity.this).getTranslationForDefaultLocale("ui_ble_disabled");

		final Popup popup = new Popup(TriggerActivity.this);
		popup.setOKText(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("ui_yes"));
		popup.setCancelText(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("ui_no"));
		popup.show(null,message, new IPopupButtonListener() {
			@Override
			public void onOk() {
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			}
			@Override
			public void onCancel() {
			}					
		});

	}


	/*******************
	 * Triggers methods
	 *******************/
	/** 
	 * initTrigger. Create GPS, BLE and infrared triggers.
	 */
	protected void initTriggers(Tour tour){
		// Resets the last played keycode so that GPS chaining, which accepts any trigger while
		// this is -1, starts over for the new tour.
		OrpheoApplication.lastKeycodePlayed = -1;

		/* GPS TRIGGER */
		mGPSTriggers = new ArrayList<GPSTrigger>();
		if(tour.getStopList() != null){
			for(Stop stop : tour.getStopList()){
				if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
					// The radii default to the gps_inner_radius and gps_outer_radius resources
					// unless the stop overrides them, and keycode stays -1 when the stop has none.
					double gps_latitude = 0.0;
					double gps_longitude  = 0.0;
					double gps_inner_radius  = getResources().getInteger(R.integer.gps_inner_radius);
					double gps_outer_radius  = getResources().getInteger(R.integer.gps_outer_radius);
					int keycode = -1;

					/* Search latitude/longitude properties */
					for (Property property : stop.getPropertySet().getList()) {
						// A property that fails to parse keeps the default for its field, and the
						// remaining properties of the stop are still read.
						try{
							if (property.getName().equals("geoposition_latitude"))
								gps_latitude = Double.parseDouble(property.getProperty());

							if (property.getName().equals("geoposition_longitude"))
								gps_longitude = Double.parseDouble(property.getProperty());

							/* We check if there is spefific radius for this poi */
							if (property.getName().equals("geoposition_inner_radius")){
								gps_inner_radius = Double.parseDouble(property.getProperty());
							}

							if (property.getName().equals("geoposition_outer_radius")){
								gps_outer_radius = Double.parseDouble(property.getProperty());
							}
							if (property.getName().equals("keycode"))
								keycode = Integer.parseInt(property.getProperty());

						}catch(Exception e){ e.printStackTrace(); }
					}
					// A stop needs both coordinates non-zero to become a GPS trigger, so a stop
					// lying at exactly 0 latitude or 0 longitude never becomes one.
					if(gps_longitude != 0.0 && gps_latitude != 0.0){
						GPSTrigger triggerGPS = new GPSTrigger();
						triggerGPS.position = new GPSPosition(gps_longitude,gps_latitude);
						triggerGPS.innerRadius = gps_inner_radius;
						triggerGPS.outerRadius = gps_outer_radius;
						triggerGPS.stop = stop;
						triggerGPS.keycode = keycode;
						Log.e("DEBUG", "add triggerGPS stop "+triggerGPS.stop.getTitle());
						mGPSTriggers.add(triggerGPS);
					}
				}
			}
		}

		/* BLE TRIGGER */
		mBleTriggers = new ArrayList<BleTrigger>();
		if(tour.getStopList() != null){
			for(Stop stop : tour.getStopList()){
				if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
					String ble_address = null;
					// -1 marks a threshold as missing, and a stop becomes a BLE trigger only with
					// an address and both thresholds. Both counts default to 2 consecutive
					// readings.
					int ble_rssi_in = -1;
					int ble_rssi_out = -1;
					int ble_rssi_in_count = 2;
					int ble_rssi_out_count = 2;
					int keycode = -1;
					/* Search ble_address/ble_rssi property */
					for (Property property : stop.getPropertySet().getList()) {
						try{
							if (property.getName().equals("ble_address"))
								ble_address = property.getProperty();

							if (property.getName().equals("ble_rssi_in"))
								ble_rssi_in = Integer.parseInt(property.getProperty());

							if (property.getName().equals("ble_rssi_out"))
								ble_rssi_out = Integer.parseInt(property.getProperty());

							if(property.getName().equals("ble_rssi_in_count"))
								ble_rssi_in_count = Integer.parseInt(property.getProperty());

							if(property.getName().equals("ble_rssi_out_count"))
								ble_rssi_out_count = Integer.parseInt(property.getProperty());

							if (property.getName().equals("keycode"))
								keycode = Integer.parseInt(property.getProperty());
						}catch(Exception e){ e.printStackTrace(); }
					}
					if(ble_address != null && ble_rssi_in != -1 && ble_rssi_out != -1){
						/* In order to have multiple triggers ble for only one stop, we have
						 * to be able to enter multiple beacon address.
						 * The addresses are separated by ';'.
						 */
						String[] delimitedBleAddresses = ble_address.split(";");

						/* We have now to create a BleTrigger for each address */
						for(int i=0; i < delimitedBleAddresses.length; i++){
							BleTrigger triggerBle = new BleTrigger();
							triggerBle.stop = stop;
							triggerBle.keycode = keycode;
							triggerBle.macAddress = delimitedBleAddresses[i].trim();
							triggerBle.rssiIn = ble_rssi_in;
							triggerBle.rssiOut = ble_rssi_out;
							triggerBle.rssiInCount = ble_rssi_in_count;
							triggerBle.rssiOutCount = ble_rssi_out_count;
							mBleTriggers.add(triggerBle);
						}
					}  
				}
			}
		}

		/* INFRARED TRIGGER */
		mInfraredTriggers = new ArrayList<InfraredTrigger>();
		if(tour.getStopList() != null){
			for(Stop stop : tour.getStopList()){// Browsing all pois
				if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
					int keycode = -1;
					/* Search keycode property */
					for (Property property : stop.getPropertySet().getList()) {
						try{
							if (property.getName().equals("keycode"))
								keycode = Integer.parseInt(property.getProperty());
						}catch(Exception e){ e.printStackTrace(); }
					}

					// Every stop with a parseable keycode gets an infrared trigger, whether or not
					// it also has GPS or BLE data.
					if(keycode != -1) {
						//create new Trigger infrared from keycode
						InfraredTrigger triggerInfrared = new InfraredTrigger();
						triggerInfrared.keycode = keycode;
						triggerInfrared.stop = stop;
						mInfraredTriggers.add(triggerInfrared);
					}
				}
			}
		}

	}

	/**
	 * Check GPS trigger
	 */
	private void checkGPSTrigger(GPSPosition position){
		// Uses two radii. Inside innerRadius a trigger fires once, and it is re-armed only when
		// GPS.gps2m gives a distance at or beyond outerRadius. With inner 10 and outer 30: 8
		// fires, 20 changes nothing, 35 re-arms, and the next approach within 10 fires again.
		// isAlreadyTriggered is never set here, so the subclass's triggerGPS decides whether a
		// trigger fires once or on every fix inside the radius.
		if(mGPSTriggers != null && position != null){
			for(GPSTrigger t : mGPSTriggers){
				/* Compute Geo distance */
				double distance = GPS.gps2m(t.position.getLatitude(), t.position.getLongitude(), position.getLatitude(), position.getLongitude());
				if (distance <= t.innerRadius){
					if(!t.isAlreadyTriggered){
						/* We check if there is a theme properties theme_gps_chaining_triggering_by_keycode
						 * If so, we check the last played keycode is from the previous poi */
						if(ThemeManager.getInstance().isProperty("theme_gps_chaining_triggering_by_keycode")){
							if(t.keycode != -1) {
								int keyCodePreviousPoi = t.keycode -1;
								if(OrpheoApplication.lastKeycodePlayed == -1 || 
										(OrpheoApplication.lastKeycodePlayed != -1 && OrpheoApplication.lastKeycodePlayed == keyCodePreviousPoi)){
									triggerGPS(t);
								}else{
									if((TriggerActivity.this.getApplicationContext()).getResources().getBoolean(R.bool.gps_debug)){
										Toast.makeText(getApplicationContext(), "Trigger "+t.keycode+" but previous poi is not the last played", Toast.LENGTH_SHORT).show();
									}
								}
							}
						}else
							triggerGPS(t);
					}
				}else{
					// Between the two radii the state is kept, so small movements near the inner
					// edge do not fire again.
					if(t.isAlreadyTriggered){
						if(distance >= t.outerRadius){
							t.isAlreadyTriggered = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Simple gps trigger
	 */
	protected abstract void triggerGPS(GPSTrigger t);

	/**
	 * Check BLE trigger
	 */
	private void checkBleTrigger(String address,int rssi){
		// Counts consecutive readings per trigger. An RSSI at or above rssiIn raises the in
		// counter and clears the out counter, an RSSI at or below rssiOut does the reverse, and a
		// reading between the two changes neither. With rssiIn -60, rssiOut -80 and both counts 2:
		// -55 and then -58 fire, -70 keeps both counters, and -85 and then -90 re-arm.
		if(mBleTriggers != null  && address != null){

			for(BleTrigger t : mBleTriggers){
				if(t.macAddress != null && t.macAddress.equalsIgnoreCase(address)){
					// The previous debug toast is cancelled before the next one is shown, so fast
					// scan results do not queue up toasts.
					if(getResources().getBoolean(R.bool.ble_debug)){
						if(mDebugToast != null)
							mDebugToast.cancel();

						mDebugToast = Toast.makeText(this, "beacon "+address+" : "+rssi, Toast.LENGTH_SHORT);
						mDebugToast.show();
					}
					// The in counter keeps growing while the beacon stays strong, and only
					// isAlreadyTriggered, which the subclass's triggerBle may set, stops repeated
					// triggerBle calls.
					if(rssi >= t.rssiIn){
						t.rssiOutCountStack = 0;
						t.rssiInCountStack ++;
						if(t.rssiInCountStack >= t.rssiInCount ){
							if(!t.isAlreadyTriggered){
								triggerBle(t);
							}
						}
					}else if(rssi <= t.rssiOut){
						t.rssiInCountStack = 0;
						t.rssiOutCountStack ++;
						if(t.rssiOutCountStack >= t.rssiOutCount ){
							if(t.isAlreadyTriggered){
								t.isAlreadyTriggered = false;

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Simple trigger ble
	 */
	protected abstract void triggerBle(BleTrigger t);

	/**
	 * Simple infrared trigger
	 */
	protected abstract void triggerInfrared(InfraredTrigger t);

	/*
	 * Display a popup for the given stop.
	 */
	protected abstract void displayTriggerPopup(Stop stop);

}
