/*
 * Drives BootActivity under Robolectric. A plain start keeps the built-in project and goes on to
 * LoadingActivity; a scanned code holding project, publication and server fields replaces the
 * stored values; an unreadable code changes nothing; a refused camera permission is not asked
 * again on resume; and starting without extras leaves a device admin inactive. Each test reads
 * storage through its own DataFilesPersistence on the same application as the activity, and
 * StartFixture.nextStarted advances the main looper until the activity starts the next screen.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.admin.DeviceAdmin;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DataFilesPersistence persistence = new DataFilesPersistence(app);

    @Test
    public void startStoresBuiltInProjectAndGoesToLoading() throws Exception {
        // Before any activity runs, storage already answers with the built-in sample project and
        // its local server.
        assertEquals("sample", persistence.getApplicationId());
        assertEquals("http://localhost:8080/", persistence.getServerURI());
        Robolectric.buildActivity(BootActivity.class).setup();
        assertEquals(LoadingActivity.class.getName(), StartFixture.nextStarted().getComponent().getClassName());
    }

    /**
     * Grants the camera first, so the activity opened with FORCE_SHOW_QRCODE shows the reader
     * instead of asking for the permission; the view is returned so tests can feed text straight
     * to decode.
     */
    private QRCodeReaderView scan() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class,
                new Intent(app, BootActivity.class).putExtra("FORCE_SHOW_QRCODE", true)).setup().get();
        return (QRCodeReaderView) boot.findViewById(R.id.qrcode_qrdecoderview);
    }

    @Test
    public void qrCodeActivatesProject() throws Exception {
        // projectUUID, publicationUUID and serverURI become the application id, the version id and
        // the server URI.
        scan().decode("{\"projectUUID\":\"p1\",\"publicationUUID\":\"v1\",\"serverURI\":\"http://localhost:9/\"}");
        assertEquals("p1", persistence.getApplicationId());
        assertEquals("v1", persistence.getVersionId());
        assertEquals("http://localhost:9/", persistence.getServerURI());
        assertEquals(LoadingActivity.class.getName(), StartFixture.nextStarted().getComponent().getClassName());
    }

    @Test
    public void invalidQrCodeKeepsProject() throws Exception {
        // Text that is not a project leaves all stored values as they were and starts no screen.
        scan().decode("not a project");
        assertEquals("sample", persistence.getApplicationId());
        assertEquals("http://localhost:8080/", persistence.getServerURI());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedCameraIsNotAskedAgainOnResume() throws Exception {
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class,
                new Intent(app, BootActivity.class).putExtra("FORCE_SHOW_QRCODE", true)).setup();
        // Without the camera granted, setup starts the system's permission request, which is the
        // first started intent.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        // Answers that request with the camera denied, as the user refusing it would.
        shadowOf(boot.get()).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // Coming back to the screen must not ask again, so no new activity is started after
        // resume.
        boot.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void kioskOffReleasesDeviceAdmin() throws Exception {
        ComponentName admin = DeviceAdmin.getComponentName(app);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin is active before setup; after an ordinary start without extras it must no
        // longer be active.
        shadowOf(dpm).setActiveAdmin(admin);
        Robolectric.buildActivity(BootActivity.class).setup();
        assertFalse(dpm.isAdminActive(admin));
    }
}
