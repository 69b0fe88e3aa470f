/*
 * Checks the text and image quiz screens and the answer screen they open. Each test opens a quiz
 * stop and runs answersWrongThenRight, which touches a wrong choice, advances the looper past the
 * flash, then touches the right one. A touch returns the choice's flash colour. The right answer
 * finishes the quiz and starts StopQuizzAnswerActivity, which the caller then inspects. Audio is
 * followed by recording every data source given to ShadowMediaPlayer.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopQuizzActivityTest {

	@Before
	public void setUp() throws Exception {
		StopFixture.saveTour();
	}

	/**
	 * Sends a single ACTION_DOWN at (1,1) and returns the background colour right after it, the
	 * flash shown for that choice; a background that isn't a ColorDrawable fails the cast.
	 */
	private static int touch(View choice) {
		choice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		return ((ColorDrawable) choice.getBackground()).getColor();
	}

	/**
	 * 1300 ms of looper time must cover the flash and the delayed step that follows it.
	 */
	private static void after1300ms() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
	}

	/**
	 * A wrong choice flashes red and may be tried again; the right one flashes green, then the
	 * answer screen (given) opens on the same stop and the quiz closes.
	 */
	private static StopQuizzAnswerActivity answersWrongThenRight(Activity quiz, View wrong, View right) {
		assertEquals(0xFFC62828, touch(wrong));
		after1300ms();
		// After the wrong flash, the background is back to transparent and no activity has
		// started, so the quiz can be tried again.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) wrong.getBackground()).getColor());
		assertNull(shadowOf(quiz).getNextStartedActivity());

		assertEquals(0xFF2E7D32, touch(right));
		after1300ms();
		assertTrue(quiz.isFinishing());
		return StopFixture.started(quiz, StopQuizzAnswerActivity.class);
	}

	@Test
	public void textQuizJudgesAnswersThenShowsTheAnswer() throws Exception {
		StopQuizzTextsActivity quiz = StopFixture.open(StopQuizzTextsActivity.class, 7);
		assertEquals("Text quiz", StopFixture.title(quiz));
		assertEquals("Which colour is the sky?", StopFixture.text(quiz, R.id.stop_quizz_texts_question));
		assertEquals("Blue", StopFixture.text(quiz, R.id.stop_quizz_texts_text2));
		assertNotNull(((ImageView) quiz.findViewById(R.id.stop_quizz_texts_question_image)).getDrawable());
		StopQuizzAnswerActivity answer = answersWrongThenRight(quiz, quiz.findViewById(R.id.stop_quizz_texts_text1), quiz.findViewById(R.id.stop_quizz_texts_text2));
		assertEquals("Right!", StopFixture.text(answer, R.id.stop_quizz_answer_message));
		assertEquals("The sky is blue.", StopFixture.text(answer, R.id.stop_quizz_answer_text));
		assertEquals(View.VISIBLE, answer.findViewById(R.id.stop_quizz_answer_image).getVisibility());
	}

	/** The question plays its audio, the answer screen its own. */
	@Test
	public void answerScreenPlaysTheAnswerAudio() throws Exception {
		// Adds an answer audio ref, using the video_mp4 asset, after the answer image ref, so the
		// answer screen has a sound of its own.
		StopFixture.saveTour(StopFixture.sampleTour().replace("<AssetRef id=\"img_1\" usage=\"quizz_answer_image\"/>",
				"<AssetRef id=\"img_1\" usage=\"quizz_answer_image\"/><AssetRef id=\"video_mp4\" usage=\"quizz_answer_audio\"/>"));
		final List<DataSource> played = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			played.add(dataSource);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		StopQuizzTextsActivity quiz = StopFixture.open(StopQuizzTextsActivity.class, 7);
		answersWrongThenRight(quiz, quiz.findViewById(R.id.stop_quizz_texts_text1), quiz.findViewById(R.id.stop_quizz_texts_text2));
		File assets = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets");
		assertTrue(played.contains(DataSource.toDataSource(new File(assets, "audio.wav").getPath())));
		// The last source played is video.mp4: the answer's sound starts after the question's
		// audio.wav.
		assertEquals(DataSource.toDataSource(new File(assets, "video.mp4").getPath()), played.get(played.size() - 1));
	}

	@Test
	public void imageQuizShowsPicturesAndJudgesAnswers() throws Exception {
		StopQuizzImagesActivity quiz = StopFixture.open(StopQuizzImagesActivity.class, 8);
		assertEquals("Which image is blue?", StopFixture.text(quiz, R.id.stop_quizz_images_question));
		// image1 is the right (blue) choice and image2 the wrong one.
		ImageView right = (ImageView) quiz.findViewById(R.id.stop_quizz_images_image1);
		assertNotNull(right.getDrawable());
		answersWrongThenRight(quiz, quiz.findViewById(R.id.stop_quizz_images_image2), right);
	}
}
