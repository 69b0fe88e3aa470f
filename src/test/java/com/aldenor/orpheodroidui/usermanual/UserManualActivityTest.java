package com.aldenor.orpheodroidui.usermanual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFixture;
import com.aldenor.orpheodroidutils.viewflow.ViewFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserManualActivityTest {

	private UserManualActivity manual;

	@Before
	public void setUp() throws Exception {
		StopFixture.saveTour();
		manual = Robolectric.buildActivity(UserManualActivity.class).setup().get();
	}

	@Test
	public void showsTheSlidesOfTheApplicationWithCaptions() {
		assertEquals("User manual", StopFixture.title(manual));
		ViewFlow slides = (ViewFlow) manual.findViewById(R.id.user_manual_viewflow);
		assertEquals(1, slides.getChildCount());
		assertNotNull(((ImageView) slides.getChildAt(0).findViewById(R.id.stop_all_image_item_imageview)).getDrawable());
		assertEquals("Pick a tour, then a stop.", StopFixture.text(manual, R.id.user_manual_textview));
	}

	@Test
	public void actionBarGoesBackShowsTheDateAndTurnsRedAfterSevenTaps() {
		View customView = (View) manual.getWindow().getDecorView().findViewById(R.id.actionbar_custom_view_title).getParent();
		assertEquals(View.GONE, customView.findViewById(R.id.actionbar_custom_view_home_icon).getVisibility());

		customView.performLongClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Last modified : 2024-01-01"));

		for (int i = 0; i < 7; i++) {
			customView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}
		assertEquals(Color.RED, ((ColorDrawable) customView.getBackground()).getColor());

		customView.findViewById(R.id.actionbar_custom_view_back_icon).performClick();
		assertTrue(manual.isFinishing());
	}
}
