/*
 * Runs LoadingActivity and FullLoadingActivity against the content server that StartFixture starts
 * on a free port and stores as the app's server. Each test builds a screen, then waits with
 * StartFixture.nextStarted or run, which advance the main looper while the downloads progress, and
 * checks the next screen and what storage holds. tearDown stops that server after every test, even
 * one that stopped it already.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.stubs.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private StartFixture fixture;

    @Before
    public void setUp() throws Exception {
        // A new fixture per test, whose server on port 0 gets a free port, so tests do not share a
        // server or a stored URI.
        fixture = new StartFixture();
    }

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    @Test
    public void loadingDownloadsApplicationThenLanguages() throws Exception {
        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertEquals(LanguagesActivity.class.getName(), StartFixture.nextStarted().getComponent().getClassName());
        assertTrue(fixture.persistence.isApplicationSaved("sample"));
        // Source keys are the server URI followed by the media path, matching how sources are
        // saved.
        assertTrue(fixture.persistence.isSourceSaved(fixture.server.getUri() + "media/bg.png"));
    }

    @Test
    public void loadingRunsOnceWhenTheScreenResumesAgain() throws Exception {
        // Loading must run only once across pause and resume: after LanguagesActivity starts, two
        // more seconds bring no further screen.
        Robolectric.buildActivity(LoadingActivity.class).setup().pause().resume();
        assertEquals(LanguagesActivity.class.getName(), StartFixture.nextStarted().getComponent().getClassName());
        StartFixture.run(2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void downloadFailureAsksForAnotherProject() throws Exception {
        // With the server stopped before the screen starts, the download fails and the failure
        // popup shows.
        fixture.server.stop();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        StartFixture.run(1000);
        Popup popup = (Popup) ShadowDialog.getLatestDialog();
        assertEquals("Download failed", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        // Confirming the popup returns to BootActivity with FORCE_SHOW_QRCODE set, so another
        // project can be scanned.
        popup.findViewById(R.id.popup_ok).performClick();
        Intent intent = StartFixture.nextStarted();
        assertEquals(BootActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("FORCE_SHOW_QRCODE", false));
    }

    @Test
    public void fullLoadingDownloadsEveryTour() throws Exception {
        // Holding the TranslationManager class lock during setup keeps any code that synchronizes
        // on that class waiting until setup returns.
        synchronized (TranslationManager.class) { // the loading thread reaches its text once the screen shows
            Robolectric.buildActivity(FullLoadingActivity.class).setup();
        }
        assertEquals(LanguagesActivity.class.getName(), StartFixture.nextStarted().getComponent().getClassName());
        // Full loading saves every tour, both tour_en and tour_fr, and their media, not just the
        // application.
        assertTrue(fixture.persistence.isTourSaved("tour_en"));
        assertTrue(fixture.persistence.isTourSaved("tour_fr"));
        assertTrue(fixture.persistence.isSourceSaved(fixture.server.getUri() + "media/video.mp4"));
    }

    @Test
    public void themeAnimationPlaysThenLanguages() throws Exception {
        // A second server with the theme content replaces the fixture's server URI, so loading
        // finds the animation.
        ContentServer server = new ContentServer(0, new File("src/test/resources/lottie")).start();
        fixture.persistence.saveServerURI(server.getUri());
        Robolectric.buildActivity(LoadingActivity.class).setup();
        Intent lottie = StartFixture.nextStarted();
        // The server is stopped once the intent for LottieActivity is known; the animation screen
        // is then built from that intent and must still go on to LanguagesActivity.
        server.stop();
        assertEquals(LottieActivity.class.getName(), lottie.getComponent().getClassName());
        Robolectric.buildActivity(LottieActivity.class, lottie).setup();
        assertEquals(LanguagesActivity.class.getName(), StartFixture.nextStarted().getComponent().getClassName());
    }
}
