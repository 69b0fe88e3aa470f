/*
 * Starts the app: sets screen brightness, applies device admin, device owner and lock-task
 * settings from resource flags and marker files, then either forwards to a loading screen or scans
 * a QR code carrying the project configuration. Every resume reruns the policy checks and
 * loadData. A stored application id and server URI skip the scan unless the launching intent sets
 * FORCE_SHOW_QRCODE. Scanning needs the camera permission; the camera starts once it is granted
 * and stops in onPause. A decoded JSON code saves its ids and server URI through the persistence
 * created in loadData, then opens the loading screen chosen by the full_download_content flag.
 */
package com.aldenor.orpheodroidui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.admin.DeviceAdmin;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BootActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Request codes that route permission and settings results back to the matching branch in
     * onRequestPermissionsResult and onActivityResult.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 684;
    private final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 685;

    private IDataPersistence dataPersistence;

    /**
     * Request code for the device admin activation screen; its result decides between rechecking
     * the policies and finishing.
     */
    private final static int ACTIVATION_REQUEST_ADMIN = 47;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName demoDeviceAdmin;

    private LinearLayout qrcodeLayout;
    private QRCodeReaderView qrCodeReaderView;

    /**
     * Filled from the FORCE_SHOW_QRCODE intent extra; when true, loadData scans even though
     * configuration is already stored.
     */
    private boolean displayQRCode;

    /**
     * Set when the camera request is refused and never cleared in this class, so later resumes of
     * this activity skip the request.
     */
    private boolean cameraPermissionDenied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /** Called when the activity is first created. */
        super.onCreate(savedInstanceState);
        // The layout provides the qrcode_layout container into which startScan later inflates the
        // scanner view.
        setContentView(R.layout.qrcode_layout);

        qrcodeLayout = (LinearLayout)findViewById(R.id.qrcode_layout);

        // From API 23 the write-settings permission is given in the system settings, not by a
        // runtime request; a kiosk build sends the user there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With write access already given, brightness is applied at once; otherwise only the
            // neo build opens the settings screen, whose return is handled in onActivityResult.
            if (Settings.System.canWrite(this)) {
                setBrightness();
            }
            else if (getResources().getBoolean(R.bool.neo)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())),
                        MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
            }
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            // Before API 23 the runtime request path is used, and its answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SETTINGS},
                    MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
        }
        else {
            setBrightness();
        }

        if(getIntent() != null){
            displayQRCode = getIntent().getBooleanExtra("FORCE_SHOW_QRCODE", false);
        }

        // Both are read by checkPermissionsAndLoadData on every resume, so they must be set here
        // before onResume runs.
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        demoDeviceAdmin = DeviceAdmin.getComponentName(this);
    }

    private void setBrightness(){
        int luminos = getResources().getInteger(R.integer.neo_brigthness);
        // Applies only in the neo build, and only when the configured level lies strictly between
        // 0 and 100.
        if (getResources().getBoolean(R.bool.neo) && luminos > 0 && luminos < 100) {
            System.out.println("luminos " + luminos);
            if (luminos > 0 && luminos <= 100) {

                // Level 40 gives 0.4 for the window and 255*40/100 = 102 for the system setting;
                // multiplying before the integer division keeps precision, so 33 gives 8415/100 =
                // 84.
                float luminosity = ((float) luminos) / 100;
                int luminosity255 = 255 * luminos / 100;
                System.out.println("luminosity255 " + luminosity255);
                System.out.println("luminosity " + luminosity);

                try {
                    // The system setting changes device brightness, and the window attribute
                    // applies the level to this window at once; an exception from either is logged
                    // and skips the remaining steps.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, luminosity255);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = luminosity;
                    getWindow().setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.e("DEBUG", "onRequestPermissionsResult requestCode : " + requestCode);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.e("DEBUG", "PERMISSION_GRANTED");
                    // A granted camera permission starts the scanner directly, without waiting for
                    // the next resume.
                    startScan();

                } else {

                    Log.e("DEBUG", "!PERMISSION_GRANTED");
                    cameraPermissionDenied = true;

                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.e("DEBUG", "PERMISSION_GRANTED");
                    // Granted write access applies the brightness level that could not be set in
                    // onCreate.
                    setBrightness();

                } else {
                    Log.e("DEBUG", "!PERMISSION_GRANTED");
                }
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground; the next resume
        // restarts it through loadData.
        stopScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DEBUG", "onResume BootActivity");

        // Reruns the whole policy and data check on every resume, including after permission and
        // settings screens close.
        checkPermissionsAndLoadData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In the neo build with the power button flag set, losing focus broadcasts a request to
        // close system dialogs, so dialogs opened over the app are dismissed.
        if (getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button)) {
            if (!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    /**
     * The lock task calls used here need Lollipop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkPermissionsAndLoadData(){

        // The resource flags are defaults; the marker files below can only turn them off.
        boolean neo_admin = getResources().getBoolean(R.bool.neo_admin);
        boolean neo_owner = getResources().getBoolean(R.bool.neo_owner);
        boolean neo_kiosk_mode = getResources().getBoolean(R.bool.neo_kiosk_mode);

        // To check if neo_admin deactivation demanded
        File removeAdmin = new File(getExternalFilesDir(null) + "/remove_admin");
        // Only the presence of the file counts; its content is never read.
        if(removeAdmin.exists()){
            neo_admin = false;
        }

        // To check if neo_owner deactivation demanded
        File removeOwner = new File(getExternalFilesDir(null) + "/remove_owner");
        if(removeOwner.exists()){
            neo_owner = false;
        }

        // To check if kiosk deactivation demanded
        File removeKiosk = new File(getExternalFilesDir(null) + "/remove_kiosk");
        if(removeKiosk.exists()){
            neo_kiosk_mode = false;
        }

        // Lock task and ownership changes are made only while this app is both an active admin and
        // the device owner.
        if (devicePolicyManager.isAdminActive(demoDeviceAdmin)){
            if (devicePolicyManager.isDeviceOwnerApp(getPackageName())) {

                // set KIOSK mode or not
                if (!neo_kiosk_mode) {
                    try { stopLockTask(); } catch (Exception e) { e.printStackTrace(); }
                } else {
                    // start lock task mode
                    String[] packages = {getPackageName()};
                    // Allows only this package into lock task mode before starting it.
                    devicePolicyManager.setLockTaskPackages(demoDeviceAdmin, packages);
                    startLockTask();
                }

                // set DeviceOwner or not
                if (!neo_owner) {
                    // Giving up device ownership also leaves lock task mode; any exception from
                    // stopLockTask is logged and ignored.
                    devicePolicyManager.clearDeviceOwnerApp(getPackageName());
                    try {
                        stopLockTask();
                    }catch (Exception e){e.printStackTrace(); }
                }
            }
        }

        // set DeviceAdmin or not
        if(neo_admin){
            // An inactive admin opens the activation screen instead; data loads only after
            // onActivityResult reruns this check.
            if(!devicePolicyManager.isAdminActive(demoDeviceAdmin)){
                activatePolicyAdministration();
            }else{
                loadData();
            }
        }else{
            // Leaves lock task mode before removing admin rights, then loads data in either case.
            if (devicePolicyManager.isAdminActive(demoDeviceAdmin)){
                try {
                    stopLockTask();
                }catch (Exception e){e.printStackTrace(); }
                devicePolicyManager.removeActiveAdmin(demoDeviceAdmin);
            }
            loadData();
        }
    }

    private void loadData(){

        // Created anew on each call; onQRCodeRead writes through it, and scanning can only start
        // after this line has run.
        dataPersistence = new DataFilesPersistence(this);

        String applicationID = dataPersistence.getApplicationId();
        String serverURI = dataPersistence.getServerURI();

        Log.e("DEBUG", "applicationID " + applicationID);
        Log.e("DEBUG", "serverURI " + serverURI);


        // The scanner is skipped only when both stored values are present and no forced scan was
        // requested.
        if((applicationID != null && serverURI != null) && !displayQRCode)
        {
            Log.e("", "startNextActivity");

            startNextActivity();
        }
        else
        {
            Log.e("DEBUG", "ask camera permissions");

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Once refused, the resume that follows the dialog does not ask again.
                if (!cameraPermissionDenied) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }
            else {
                startScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DEBUG", "requestCode " + requestCode);
        Log.d("DEBUG", "resultCode " + resultCode);

        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            // The result code is not used; canWrite is checked again to learn whether access was
            // given.
            if (Settings.System.canWrite(this)) {
                setBrightness();
            }
            return;
        }

        if (requestCode == ACTIVATION_REQUEST_ADMIN) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("DEBUG", "Administration enabled!");
                // Rerunning the check now finds the admin active, so it goes on to the lock task
                // settings and loadData.
                checkPermissionsAndLoadData();
            } else {
                Log.d("DEBUG", "Administration enable FAILED!");
                // Refusing admin rights closes this screen.
                finish();
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void activatePolicyAdministration() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, demoDeviceAdmin);
        // Explanation text shown to the user on the activation screen.
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Admin right permission");
        intent.putExtra("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME", getPackageName());
        startActivityForResult(intent, ACTIVATION_REQUEST_ADMIN);
    }

    private void startNextActivity(){
        // The full_download_content flag picks FullLoadingActivity over LoadingActivity; in both
        // cases the task flags and finish() keep this screen out of the back stack.
        if (getResources().getBoolean(R.bool.full_download_content)) {
            Intent intent = new Intent(this, FullLoadingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else {
            Intent intent = new Intent(this, LoadingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    //*****************************************************************************************************
    // QR CODE
    //*****************************************************************************************************

    @Override
    public void onQRCodeRead(String contents, PointF[] points) {

        // Each key is optional, and only keys present overwrite stored values, so a code carrying
        // just serverURI keeps the stored application id.
        if(contents != null) {

            Log.e("DEBUG", "contents = " + contents);

            try {
                // Content that is not a JSON object throws here, before anything is saved.
                JSONObject json = new JSONObject(contents);

                if(json.has("publicationUUID")) {
                    String publicationUUID = json.getString("publicationUUID");
                    dataPersistence.saveVersionID(publicationUUID);
                }

                if(json.has("projectUUID")) {
                    String projectUUID = json.getString("projectUUID");
                    dataPersistence.saveApplicationID(projectUUID);
                }

                if(json.has("serverURI")) {
                    String serverURI = json.getString("serverURI");
                    dataPersistence.saveServerURI(serverURI);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Not a project code: the reader goes on scanning.
                return;
            }

            // Later frames of the same code start nothing more.
            qrCodeReaderView.setQRDecodingEnabled(false);
            // A valid JSON object with none of the three keys still reaches this call.
            startNextActivity();

        }
    }

    private void startScan(){

        // The scanner view is inflated into qrcodeLayout only once; later calls, such as after
        // onPause stopped the camera, just restart it.
        if(qrCodeReaderView == null){

            View view = getLayoutInflater().inflate(R.layout.qrcode_view, qrcodeLayout, true);
            qrCodeReaderView = (QRCodeReaderView) view.findViewById(R.id.qrcode_qrdecoderview);
            qrCodeReaderView.setOnQRCodeReadListener(this);
            qrCodeReaderView.setQRDecodingEnabled(true);
            // Refocuses every 2000 ms and uses the back camera.
            qrCodeReaderView.setAutofocusInterval(2000L);
            qrCodeReaderView.setBackCamera();
        }

        qrCodeReaderView.startCamera();
    }

    private void stopScan(){
        // Guards against onPause running before any scan was ever started.
        if(qrCodeReaderView != null){
            qrCodeReaderView.stopCamera();
        }
    }

}
