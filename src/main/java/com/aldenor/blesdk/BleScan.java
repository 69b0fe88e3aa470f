/*
 * Sets up a Bluetooth beacon scan from four JSON configuration strings and hands the parsed data
 * to a bound BleScanService. The caller builds the object and then calls startScan. That call
 * checks the Bluetooth permissions, parses zones, devices, beacons and triggers into maps keyed by
 * beacon UUID, starts the compass sensors and binds the service; the connection callback then
 * pushes the data and starts the service scan. When the Ubudu flag is set, the indoor-location SDK
 * starts only after the service scan succeeds, and the caller's callback hears success only at the
 * end of that chain. stopScan undoes the binding, the sensors and the SDK, and it also runs when
 * Bluetooth turns off or the service scan fails.
 */
package com.aldenor.blesdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.aldenor.blesdk.model.BadgageTrigger;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.Dispositif;
import com.aldenor.blesdk.model.PortailTrigger;
import com.aldenor.blesdk.model.SousZoneTrigger;
import com.aldenor.blesdk.model.Triggers;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;
import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.blesdk.service.BleScanServiceCallBack;
import com.aldenor.blesdk.ubudu.LascauxIndoorLocationDelegate;
import com.ubudu.indoorlocation.UbuduIndoorLocationManager;
import com.ubudu.indoorlocation.UbuduIndoorLocationSDK;
import com.ubudu.indoorlocation.UbuduResultListener;
import com.ubudu.indoorlocation.UbuduStartCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements SensorEventListener so that it can register itself for accelerometer and magnetometer
 * updates; every sensor registration and removal in this class passes this.
 */
public class BleScan implements SensorEventListener {

    public enum ACTION {
        AREA_CHANGE,
        ENTERING_SUBAREA,
        LEAVING_SUBAREA,
        BADGING_DEVICE,
        DEBADGING_DEVICE
    }

    // the strings which contains the jsons files
    private String DISPOSITIFS = null;
    private String TRIGGERS = null;
    private String BEACONS = null;
    private String ZONES = null;

    private static String TAG = "BLeScan";
    private Context mContext;
    public static String BROADCAST_ACTION_FILTER = "LeScanService";
    public static String INTENT_EXTRA_ACTION = "INTENT_EXTRA_ACTION";
    public static String INTENT_EXTRA_ID = "INTENT_EXTRA_ID";
    public static String INTENT_EXTRA_DEBUG_MESSAGE = "INTENT_EXTRA_DEBUG_MESSAGE";
    public static String INTENT_EXTRA_DEBUG_RSSI = "INTENT_EXTRA_DEBUG_RSSI";
    public static String INTENT_EXTRA_DEBUG_ADDRESS = "INTENT_EXTRA_DEBUG_ADDRESS";
    /**
     * These start as empty lists but initConfigurationTriggering replaces them, and it sets them
     * to null when the matching JSON string is null; the same objects are then given to the
     * service in onServiceConnected.
     */
    private List<Zone> mZones = new ArrayList<>();
    private List<Dispositif> mDispositifs = new ArrayList<>();
    /**
     * Each map is keyed by the beacon UUID from a trigger's beacon config, and a later trigger
     * with the same UUID replaces the earlier entry. This class never removes entries, so a second
     * startScan adds to what the first one left.
     */
    private HashMap<String, ScanBadgage> mMappingBeaconBadgage = new HashMap<>();
    private HashMap<String, ScanPortail> mMappingBeaconPortails = new HashMap<>();
    private HashMap<String, ScanSousZone> mMappingBeaconSousZones = new HashMap<>();
    /**
     * Set only when the service connects and cleared on disconnect, so it is null until binding
     * completes.
     */
    private BleScanService bleScanService;
    /**
     * Caller's callback, stored by startScan; every path checks it for null before calling it.
     */
    private BleScanServiceCallBack mCallBack;


    private SensorManager mSensorManager;

    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    /**
     * Latest raw sensor readings. Each Set flag stays false until its sensor has reported at least
     * once, so no orientation is computed while one array still holds only zeros.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;

    /**
     * mR holds the 3x3 rotation matrix as nine floats; mOrientation receives azimuth, pitch and
     * roll in radians from SensorManager.getOrientation.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];
    /**
     * Static, so it is shared by every instance; it holds the negated azimuth in degrees and stays
     * within (-360, 0].
     */
    public static float mCurrentDegree = 0f;

    private static final String NAMESPACE = "YOUR_UBUDU_NAMESPACE";

    /**
     * Decides whether the service's start success first goes through the Ubudu startup before it
     * is reported to the caller.
     */
    private boolean useUbuduSDK = false;

    private UbuduIndoorLocationSDK mIndoorLocationSdk;
    private UbuduIndoorLocationManager mIndoorLocationManager;
    private LascauxIndoorLocationDelegate mLascauxIndoorLocationDelegate;

    // Stops scanning when Bluetooth is turned off
    private final BroadcastReceiver receiverBluetooth = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only STATE_OFF is acted on. Other states, including Bluetooth turning back on,
            // change nothing, so scanning does not restart by itself.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e(TAG, "BluetoothAdapter.STATE_OFF");
                        stopScan();
                        break;
                }
            }

        }
    };

    private ServiceConnection myConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "service ble connected");
            // The binder is cast to BleScanService.ServiceBinder, so this connection only works
            // with a service that returns that binder type.
            bleScanService = ((BleScanService.ServiceBinder) binder).getService();
            // The data is pushed before startScan so that the service scans with the parsed
            // topology and the UUID maps.
            bleScanService.setData(useUbuduSDK,mZones, mDispositifs, mMappingBeaconBadgage, mMappingBeaconPortails, mMappingBeaconSousZones);
            bleScanService.startScan(new BleScanServiceCallBack() {

                @Override
                public void onSuccessStartScan() {
                    // Only in Ubudu mode does caller success wait for two further asynchronous
                    // steps: setting the namespace and then starting the manager.
                    if(useUbuduSDK) {

                        mIndoorLocationSdk = UbuduIndoorLocationSDK.getSharedInstance(mContext);
                        mIndoorLocationManager = mIndoorLocationSdk.getIndoorLocationManager();
                        mIndoorLocationManager.setRangingScanPeriods(500, 3000);
                        mIndoorLocationManager.setRangingBetweenScanPeriods(100, 5000);
                        mLascauxIndoorLocationDelegate=new LascauxIndoorLocationDelegate(mContext);
                        mIndoorLocationManager.setIndoorLocationDelegate(mLascauxIndoorLocationDelegate);
                        mIndoorLocationManager.setAutomaticServiceRestart(true);
                        mIndoorLocationManager.setPedestrianDeadReckoningEnabled(true);
                        mIndoorLocationManager.setParticleFilteringEnabled(true);

                        // The manager is started only from the namespace success callback, so it
                        // never starts when the namespace fails; in that case the caller gets
                        // onErrorStartScan.
                        mIndoorLocationSdk.setNamespace(NAMESPACE, new UbuduResultListener() {
                            @Override
                            public void success() {
                                Log.i(TAG, "Indoor Location namespace set.");

                                mIndoorLocationManager.start(new UbuduStartCallback() {
                                    @Override
                                    public void success() {
                                        Log.i(TAG, "Ubudu Indoor Location SDK started successfully");
                                        if (mCallBack != null) mCallBack.onSuccessStartScan();
                                    }

                                    @Override
                                    public void failure() {
                                        Log.e(TAG, "Ubudu Indoor Location SDK could not be started.");
                                        if (mCallBack != null)
                                            mCallBack.onErrorStartScan("Ubudu Indoor Location SDK could not be started.");
                                    }

                                    @Override
                                    public void restartedAfterContentAutoUpdated() {
                                        Log.i(TAG, "Ubudu Indoor Location SDK maps data files have been updated.");
                                    }
                                });
                            }

                            @Override
                            public void error() {
                                Log.e(TAG, "Namespace could not be set.");
                                if (mCallBack != null)
                                    mCallBack.onErrorStartScan("Namespace could not be set.");

                            }
                        });
                    }
                    else{
                        if (mCallBack != null) mCallBack.onSuccessStartScan();
                    }
                }

                @Override
                public void onErrorStartScan(String message) {
                    // Unbinds the service and removes the sensor listeners before passing the
                    // message on, so the caller hears about the error after cleanup has run.
                    stopScan();
                    if (mCallBack != null) mCallBack.onErrorStartScan(message);
                }

                @Override
                public void onScanServiceDestroyed() {
                    if (mCallBack != null) mCallBack.onScanServiceDestroyed();
                }
            });
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "service ble disconnected");
            // Only drops the reference; the caller's callback is not told about the disconnect
            // here.
            bleScanService = null;
        }
    };

    /**
     * Stores the JSON strings unparsed, so bad input is reported later through the startScan
     * callback rather than thrown here. The Bluetooth receiver is registered right away, so
     * Bluetooth turning off calls stopScan even before any scan; if registration fails, the error
     * is only printed.
     */
    public BleScan(Context context, boolean useUbuduSDK, String zones, String dispositifs, String triggers, String beacons) {

        mContext = context;
        this.useUbuduSDK = useUbuduSDK;
        DISPOSITIFS = dispositifs;
        ZONES = zones;
        TRIGGERS = triggers;
        BEACONS = beacons;

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        try {
            context.registerReceiver(receiverBluetooth,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports problems through callBack rather than by throwing. The permission check comes first,
     * then the parsing, and the sensors and binding start only when both pass.
     */
    public void startScan(BleScanServiceCallBack callBack) {
        mCallBack = callBack;


        PackageManager pm = mContext.getPackageManager();
        int hasPermBle = pm.checkPermission(
                Manifest.permission.BLUETOOTH, mContext.getPackageName());
        int hasPermBleAmin = pm.checkPermission(
                Manifest.permission.BLUETOOTH_ADMIN, mContext.getPackageName());

        // Both permissions must be granted; if either is missing, nothing is parsed, registered or
        // bound.
        if (hasPermBle == PackageManager.PERMISSION_GRANTED &&
                hasPermBleAmin  == PackageManager.PERMISSION_GRANTED) {

            if(initConfigurationTriggering()) {
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);

                Intent intent = new Intent(mContext, BleScanService.class);
                // BIND_AUTO_CREATE creates the service if it is not running. The rest of the
                // startup continues asynchronously in onServiceConnected, after this method has
                // returned.
                mContext.bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
            }
            else if (mCallBack != null)
                callBack.onErrorStartScan("Error during parsing topology config file");
        } else {
            if (mCallBack != null)
                mCallBack.onErrorStartScan("Error BLUETOOTH and BLUETOOTH_ADMIN permissions required");
        }

    }

    /**
     * All steps share one try block and any exception is printed, so the method returns normally
     * whether or not a scan was running.
     */
    public void stopScan() {
        try {
            mContext.unbindService(myConnection);
            mSensorManager.unregisterListener(this, mAccelerometer);
            mSensorManager.unregisterListener(this, mMagnetometer);
            if(mIndoorLocationManager!=null) mIndoorLocationManager.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are matched by identity against the two sensors fetched in the constructor.
        if (event.sensor == mAccelerometer) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor == mMagnetometer) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);
            float azimuthInRadians = mOrientation[0];
            // The float cast applies to the sum before the modulo. For example, -90 degrees gives
            // 270 % 360 = 270, and 30 degrees gives 390 % 360 = 30, so the result always lands in
            // [0, 360).
            float azimuthInDegress = (float) (Math.toDegrees(azimuthInRadians) + 360) % 360;

            // Stored negated: an azimuth of 270 becomes -270.
            mCurrentDegree = -azimuthInDegress;
            // device is considered horizontal when the pitch stays under 1 radian
            float absPitch = Math.abs(mOrientation[1]);
            // Pitch is in radians, and 1 radian is about 57 degrees, so a pitch of 0.5 counts as
            // horizontal and a pitch of -1.2 does not.
            if(absPitch < 1.0f)
                isHorizontal = true;
            else
                isHorizontal = false;


        }
    }


    public static boolean isHorizontal = false;

    /**
     * Returns false only for malformed JSON; every other path, including null triggers or null
     * trigger lists, returns true and leaves the affected maps unfilled.
     */
    private boolean initConfigurationTriggering(){
        // Gson returns null for a null JSON string, so these lists can become null here.
        // Malformed JSON makes the method return false: startScan reports it as a parsing error.
        List<Beacon> beacons;
        Triggers triggers;
        try {
            mZones = new Gson().fromJson(ZONES, new TypeToken<ArrayList<Zone>>() {}.getType());
            mDispositifs = new Gson().fromJson(DISPOSITIFS, new TypeToken<ArrayList<Dispositif>>() {}.getType());

            beacons = new Gson().fromJson(BEACONS, new TypeToken<ArrayList<Beacon>>() {}.getType());
            triggers = new Gson().fromJson(TRIGGERS,Triggers.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return false;
        }

        if (triggers != null) {
            if (triggers.getBadgages() != null) {
                for (BadgageTrigger badgage : triggers.getBadgages()) {
                    if (badgage.getConfigBeacon() != null) {
                        // Each trigger object receives the whole parsed beacon list, which is null
                        // when the beacons string was null.
                        ScanBadgage b = new ScanBadgage(badgage, beacons);
                        mMappingBeaconBadgage.put(badgage.getConfigBeacon().getUuidBeacon(), b);
                    }
                }
            }
            if (triggers.getPortails() != null) {
                for (PortailTrigger portail : triggers.getPortails()) {
                    if (portail.getConfigBeacons() != null) {
                        // One ScanPortail is shared by all of the gate's beacon UUIDs. For a gate
                        // with beacons A and B, both keys point to the same object p.
                        ScanPortail p = new ScanPortail(portail, beacons);

                        for (BeaconConfig configBeacon : portail.getConfigBeacons()) {
                            mMappingBeaconPortails.put(configBeacon.getUuidBeacon(), p);
                        }

                    }
                }
            }
            if (triggers.getSousZones() != null) {
                for (SousZoneTrigger sousZone : triggers.getSousZones()) {
                    if (sousZone.getConfigBeacons() != null) {
                        // Same as for gates: one ScanSousZone instance is shared by every beacon
                        // UUID configured for that sub-zone.
                        ScanSousZone sz = new ScanSousZone(sousZone, beacons);
                        for (BeaconConfig configBeacon : sousZone.getConfigBeacons()) {
                            mMappingBeaconSousZones.put(configBeacon.getUuidBeacon(), sz);
                        }

                    }
                }
                return true;
            }

        }
        return true;
    }


    /**
     * Linear search that returns the first beacon whose UUID matches ignoring case, or null when
     * none matches; a null list throws on iteration.
     */
    private Beacon searchBeaconByUUID(List<Beacon> beacons, String uuid) {
        for (Beacon beacon : beacons) {
            if (beacon.getUuid().equalsIgnoreCase(uuid))
                return beacon;
        }
        return null;
    }


}
