package com.aldenor.orpheodroidui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.stubs.server.ContentServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * The stand-in content server with the sample project (stubs/content), stored as the app's server,
 * and the main looper run while the app works.
 */
public class StartFixture {

    public final ContentServer server;
    public final DataFilesPersistence persistence = new DataFilesPersistence(RuntimeEnvironment.getApplication());

    public StartFixture() throws IOException {
        server = new ContentServer(0, new File("stubs/content")).start();
        persistence.saveServerURI(server.getUri());
    }

    /** Runs the main looper and its clock until the app starts an activity (its intent), or null after 20 s. */
    public static Intent nextStarted() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Intent started = null;
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        return started;
    }

    /** Runs the main looper and its clock for the given real time. */
    public static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
