/*
 * Checks the picture-based stop screens: the flip pair, the captioned slide show, the AR context
 * page, and the full-screen gallery. Each test opens a stop of the tour saved in setUp, or of a
 * copy missing one file, and reads the views the screen built. The AR context test idles the main
 * looper before checking, so posted loading has run. Screens that hand over to another activity
 * are followed through the intent they started.
 */
package com.aldenor.orpheodroidui.stop.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFixture;
import com.aldenor.orpheodroidui.stop.ar.StopARActivity;
import com.aldenor.orpheodroidui.stop.ar.StopARContextActivity;
import com.aldenor.orpheodroidui.stop.flip.FlipAnimator;
import com.aldenor.orpheodroidui.stop.flip.OnSwipeTouchListener;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.orpheodroidutils.viewflow.ViewFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StopImagesActivityTest {

	@Before
	public void setUp() throws Exception {
		StopFixture.saveTour();
	}

	@Test
	public void flipShowsTwoPicturesAndFlipsOnASwipe() throws Exception {
		StopFlipImagesActivity flip = StopFixture.open(StopFlipImagesActivity.class, 5);
		ImageView first = (ImageView) flip.findViewById(R.id.stop_flip_images_image_1);
		assertNotNull(first.getDrawable());
		assertNotNull(((ImageView) flip.findViewById(R.id.stop_flip_images_image_2)).getDrawable());
		((OnSwipeTouchListener) shadowOf(first).getOnTouchListener()).onSwipeLeft();
		// A left swipe must set a FlipAnimator on the layout that holds both pictures.
		assertTrue(flip.findViewById(R.id.stop_flip_images_animation_layout).getAnimation() instanceof FlipAnimator);
	}

	@Test
	public void slideShowPagesPicturesWithCaptions() throws Exception {
		StopSlideShowActivity slides = StopFixture.open(StopSlideShowActivity.class, 4);
		ViewFlow flow = (ViewFlow) slides.findViewById(R.id.stop_slideshow_viewflow);
		// One ViewFlow page per picture of the stop, two in the sample.
		assertEquals(2, flow.getChildCount());
		// The caption joins title, description and the third line with newlines; after
		// setSelection(1) it must follow the second picture.
		assertEquals("Blue\nA blue square\nSample", StopFixture.text(slides, R.id.stop_slideshow_textview));
		assertEquals(View.VISIBLE, slides.findViewById(R.id.stop_slideshow_indicator).getVisibility());
		flow.setSelection(1);
		assertEquals("Red\nA red square\nSample", StopFixture.text(slides, R.id.stop_slideshow_textview));
	}

	@Test
	public void arContextShowsItsTextAudioAndPicturesThenGoesOn() throws Exception {
		StopARContextActivity context = StopFixture.open(StopARContextActivity.class, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Look around you.", StopFixture.text(context, R.id.stop_ar_context_header_textview).trim());
		assertNotNull(((ImageView) context.findViewById(R.id.stop_ar_context_header_vignette)).getDrawable());
		// The play control is visible only when the stop's sound was found.
		assertEquals(View.VISIBLE, context.findViewById(R.id.stop_ar_context_player_play).getVisibility());
		assertEquals(2, ((ViewFlow) context.findViewById(R.id.stop_ar_context_viewflow)).getChildCount());

		// A click on the footer goes on to the AR stop, built from the intent the context screen
		// started.
		context.findViewById(R.id.stop_ar_context_footer_layout).performClick();
		StopARActivity ar = StopFixture.started(context, StopARActivity.class);
		assertEquals("Augmented reality", StopFixture.title(ar));
	}

	/** The sound file gone from the device: the screen shows its text and pictures, silent. */
	@Test
	public void arContextWithoutItsSoundFileShowsItsTextAndPictures() throws Exception {
		// Deleting the sound after the tour is saved leaves the stop's XML unchanged but its file
		// missing on the device.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets/audio.wav").delete();
		StopARContextActivity context = StopFixture.open(StopARContextActivity.class, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Look around you.", StopFixture.text(context, R.id.stop_ar_context_header_textview).trim());
		assertEquals(2, ((ViewFlow) context.findViewById(R.id.stop_ar_context_viewflow)).getChildCount());
	}

	@Test
	public void fullScreenPagesThePicturesOfOneUsage() {
		// Built from extras alone: tour id, stop id and the image usage whose pictures are paged,
		// here images_context with two pictures.
		StopImageFullScreenActivity full = Robolectric.buildActivity(StopImageFullScreenActivity.class, new Intent()
				.putExtra("tour", "tour_en").putExtra("stop", "ar").putExtra("images_type", "images_context")).setup().get();
		ViewFlow flow = (ViewFlow) full.findViewById(R.id.stop_image_full_screen_viewflow);
		assertEquals(2, flow.getChildCount());
		assertNotNull(((ImageView) flow.getChildAt(0).findViewById(R.id.stop_image_full_screen_item_imageview)).getDrawable());
		assertEquals(View.VISIBLE, full.findViewById(R.id.stop_image_full_screen_indicator).getVisibility());
	}

	@Test
	public void fullScreenPagesThePicturesOfAStopWhoseBackgroundIsNotDownloaded() throws Exception {
		// The tour is saved without bg.png; paging the context pictures must not depend on the
		// stop's background file.
		StopFixture.saveTourWithout("bg.png");
		StopImageFullScreenActivity full = Robolectric.buildActivity(StopImageFullScreenActivity.class, new Intent()
				.putExtra("tour", "tour_en").putExtra("stop", "ar").putExtra("images_type", "images_context")).setup().get();
		assertEquals(2, ((ViewFlow) full.findViewById(R.id.stop_image_full_screen_viewflow)).getChildCount());
	}
}
