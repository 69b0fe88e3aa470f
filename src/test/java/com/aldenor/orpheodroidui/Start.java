package com.aldenor.orpheodroidui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.stop.StopFixture;
import com.aldenor.stubs.server.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start, as Android would run it (the host's part): the stand-in content server serves the
 * sample project on localhost:8080, the application is created, its launcher activity is started,
 * and each activity that the app starts is launched in turn, printing the screen reached and its
 * visible text, until the app waits for the user. Run: mvn -q -B test -Dtest=Start
 * With -Dtaps=text1,text2 the user's taps are played in turn, each on the view that shows that text.
 * The media player plays any source (60 s), and a screen's surfaces are created once it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** How long a screen may stay without starting another before it counts as waiting. */
    private static final long QUIET_MS = 5000;

    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(8080, new File("stubs/content")).start();
        try {
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            Context app = RuntimeEnvironment.getApplication();
            Deque<Intent> started = new ArrayDeque<>();
            started.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            ActivityController<? extends Activity> screen = null;
            Deque<String> taps = new ArrayDeque<>(List.of(System.getProperty("taps", "").split(",")));
            taps.remove("");
            while (!started.isEmpty() || (screen != null && !taps.isEmpty() && tap(screen.get(), taps.poll(), started))) {
                if (started.isEmpty()) {
                    continue;
                }
                Intent intent = started.poll();
                if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    // the system's screens (e.g. the permission request) are not the app's
                    System.out.println("(system: " + intent.getAction() + ")");
                    continue;
                }
                ActivityController<? extends Activity> next = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                if (screen != null) {
                    screen.pause();
                }
                next.setup();
                if (screen != null) {
                    screen.stop();
                    if (screen.get().isFinishing()) {
                        screen.destroy();
                    }
                }
                screen = next;
                createSurfaces(screen.get().getWindow().getDecorView());
                settle(started);
                print(screen.get());
            }
            System.out.println("(waits for the user)");
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper and its clock until the app starts activities (added in order), or QUIET_MS pass. */
    private static void settle(Deque<Intent> started) throws InterruptedException {
        long end = System.currentTimeMillis() + QUIET_MS;
        while (started.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.addFirst(i);
            }
            Thread.sleep(20);
        }
    }

    /** The user taps the view showing this text (an item of a list, or a clickable view or its parent). */
    private static boolean tap(Activity activity, String text, Deque<Intent> started) throws InterruptedException {
        System.out.println("(user taps: " + text + ")");
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view = found.isEmpty() ? null : found.get(0); view != null && view.getParent() instanceof View; view = (View) view.getParent()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else if (!view.isClickable()) {
                continue;
            } else {
                view.performClick();
            }
            settle(started);
            return true;
        }
        return false;
    }

    /** Runs the surfaceCreated callbacks of the surfaces under this view, as Android does once the window shows. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            StopFixture.createSurface((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            collect(dialog.getWindow().getDecorView(), text.append(" [popup]"));
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ":" + text);
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
