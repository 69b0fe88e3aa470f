package com.aldenor.orpheodroidui.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFixture;
import com.aldenor.orpheodroidutils.viewflow.ViewFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayInputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UserManualActivityTest {

	private static final String APPLICATION = "<Application id='app' lastModified='2020-01-31T12:00:00.000'><ApplicationMetadata>"
			+ "<Config><AssetRef id='m1' usage='image'/><AssetRef id='m2' usage='image'/><PropertySet>"
			+ "<Property name='tuto_bg_color'>-16777216</Property></PropertySet></Config>"
			+ "<Language lang='" + Locale.getDefault().getLanguage() + "'><PropertySet><Property name='user_manual_title'>How to</Property>"
			+ "<Property name='user_manual_slide_0'>Swipe to go on</Property></PropertySet></Language></ApplicationMetadata>"
			+ "<Asset id='m1'><Source uri='" + StopFixture.SERVER + "files/one.png'/></Asset>"
			+ "<Asset id='m2'><Source uri='" + StopFixture.SERVER + "files/two.png'/></Asset></Application>";

	private UserManualActivity manual;

	@Before
	public void setUp() throws Exception {
		StopFixture.saveTour();
		Application application = new Persister().read(Application.class, new ByteArrayInputStream(APPLICATION.getBytes("UTF-8")), false);
		DataFilesPersistence persistence = new DataFilesPersistence(RuntimeEnvironment.getApplication());
		persistence.saveApplicationID("app");
		persistence.saveApplication(application, null);
		TranslationManager.getInstance(RuntimeEnvironment.getApplication()).init(application);
		manual = Robolectric.buildActivity(UserManualActivity.class).setup().get();
	}

	@Test
	public void showsTheSlidesOfTheApplicationWithCaptions() {
		assertEquals("How to", StopFixture.title(manual));
		ViewFlow slides = (ViewFlow) manual.findViewById(R.id.user_manual_viewflow);
		assertEquals(2, slides.getChildCount());
		assertNotNull(((ImageView) slides.getChildAt(1).findViewById(R.id.stop_all_image_item_imageview)).getDrawable());
		assertEquals("Swipe to go on", StopFixture.text(manual, R.id.user_manual_textview));
		assertEquals(Color.BLACK, ((ColorDrawable) manual.findViewById(R.id.user_manual_root_layout).getBackground()).getColor());
	}

	@Test
	public void actionBarGoesBackShowsTheDateAndTurnsRedAfterSevenTaps() {
		View bar = manual.getWindow().getDecorView().findViewById(R.id.actionbar_custom_view_title);
		View customView = (View) bar.getParent();
		assertEquals(View.GONE, customView.findViewById(R.id.actionbar_custom_view_home_icon).getVisibility());

		customView.performLongClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Last modified : "));

		for (int i = 0; i < 7; i++) {
			customView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}
		assertEquals(Color.RED, ((ColorDrawable) customView.getBackground()).getColor());

		customView.findViewById(R.id.actionbar_custom_view_back_icon).performClick();
		assertTrue(manual.isFinishing());
	}
}
