/*
 * Tests LanguagesActivity as the app reaches it: setUp loads the sample project through
 * LoadingActivity and builds the languages screen from the intent that loading starts. One test
 * picks a language from the list and checks where the choice is stored and which screen opens; the
 * other leaves kiosk lock-task mode through a hidden sequence of taps on the action bar and a
 * password dialog.
 */
package com.aldenor.orpheodroidui.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.LoadingActivity;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.StartFixture;
import com.aldenor.orpheodroidui.admin.DeviceAdmin;
import com.aldenor.orpheodroidui.tours.ToursActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguagesActivityTest {

    private StartFixture fixture;
    private LanguagesActivity activity;

    @Before
    public void setUp() throws Exception {
        fixture = new StartFixture();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // The intent comes from LoadingActivity, so the screen gets the same extras it gets in the
        // app.
        activity = Robolectric.buildActivity(LanguagesActivity.class, StartFixture.nextStarted()).setup().get();
    }

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    @Test
    public void tapOnLanguageSetsItAndOpensTours() throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.languages_list);
        // The sample project has two languages, and the second row shows French.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Français", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.languages_item_text)).getText().toString());
        // Tapping row 1 sets that language as the application's language and as the default
        // Locale.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("fr", ((OrpheoApplication) activity.getApplication()).getLanguage().getLang());
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals(ToursActivity.class.getName(), StartFixture.nextStarted().getComponent().getClassName());
        // The screen finishes itself once ToursActivity is started, so back does not return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionBarUnlocksKioskAfterSevenTapsAndThePassword() throws Exception {
        View bar = activity.getSupportActionBar().getCustomView();
        ComponentName admin = DeviceAdmin.getComponentName(activity);
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Making the component both active admin and device owner lets startLockTask put the
        // activity in lock task mode.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        activity.startLockTask();
        // Seven touch-down events on the bar's custom view reveal the home icon that leads to the
        // password.
        for (int i = 0; i < 7; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        View home = bar.findViewById(R.id.actionbar_custom_view_home_icon);
        assertEquals(View.VISIBLE, home.getVisibility());
        home.performClick();
        // The latest alert dialog is the password prompt opened by the home icon; the password is
        // typed into its view.
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("3838");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, so lock task has ended before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity).isLockTask());
    }
}
