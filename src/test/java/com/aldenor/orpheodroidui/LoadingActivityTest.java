package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.aldenor.orpheodroidui.languages.LanguagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private StartFixture fixture;

    @Before
    public void setUp() throws Exception {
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
        assertTrue(fixture.persistence.isSourceSaved(fixture.server.getUri() + "media/bg.png"));
    }

    @Test
    public void downloadFailureAsksForAnotherProject() throws Exception {
        fixture.server.stop();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        StartFixture.run(1000);
        Popup popup = (Popup) ShadowDialog.getLatestDialog();
        assertEquals("Download failed", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        popup.findViewById(R.id.popup_ok).performClick();
        Intent intent = StartFixture.nextStarted();
        assertEquals(BootActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("FORCE_SHOW_QRCODE", false));
    }

    @Test
    public void fullLoadingDownloadsEveryTour() throws Exception {
        Robolectric.buildActivity(FullLoadingActivity.class).setup();
        assertEquals(LanguagesActivity.class.getName(), StartFixture.nextStarted().getComponent().getClassName());
        assertTrue(fixture.persistence.isTourSaved("tour_en"));
        assertTrue(fixture.persistence.isTourSaved("tour_fr"));
        assertTrue(fixture.persistence.isSourceSaved(fixture.server.getUri() + "media/video.mp4"));
    }

    @Test
    public void lottiePlaysThenLanguages() throws Exception {
        String animation = "{\"v\":\"4.8.0\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":10,\"h\":10,\"layers\":[]}";
        Robolectric.buildActivity(LottieActivity.class, new Intent(RuntimeEnvironment.getApplication(), LottieActivity.class)
                .putExtra("LOTTIE_JSON", animation)).setup();
        assertEquals(LanguagesActivity.class.getName(), StartFixture.nextStarted().getComponent().getClassName());
    }
}
