/*
 * Tests DataDownloadTourML against a ContentServer that serves the directory stubs/content over
 * HTTP on a free port. setUp starts that server, saves its URI in DataFilesPersistence and
 * registers and checks it with the ServerManager singleton before any download runs. Each download
 * reports to a Recorder, a DownloadHandler that logs every callback, and await polls by sleeping
 * and idling the main looper until a callback arrives or about 20 s have passed. The tests cover
 * application, tour, asset and tour set downloads, failures, stopping a paused asset task, and
 * server selection.
 */
package com.aldenor.orpheodroidcontroller.download.tourml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.stubs.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * DataDownloadTourML against the stand-in content server serving stubs/content.
 */
@RunWith(RobolectricTestRunner.class)
public class DataDownloadTourMLTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DataFilesPersistence persistence = new DataFilesPersistence(context);
    private final DataDownloadTourML download = new DataDownloadTourML();
    private ContentServer server;
    private String uri;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Logs each callback by name, with failures logged together with their message; progress keeps
     * every array it receives.
     */
    private static class Recorder extends DownloadHandler {
        final List<String> events = new ArrayList<>();
        final List<Integer[]> progress = new ArrayList<>();

        @Override
        public void onDownloadedApplication() { events.add("application"); }

        @Override
        public void onDownloadedTour() { events.add("tour"); }

        @Override
        public void onDownloadedTourSet() { events.add("tourset"); }

        @Override
        public void onDownloadedAssetsTask() { events.add("assets"); }

        @Override
        public void onCancelDownloadAssetsTask() { events.add("cancel"); }

        @Override
        public void onProgressDownloadAssetsTask(Integer... values) { progress.add(values); }

        @Override
        public void onFailure(Throwable error) { events.add("failure: " + error.getMessage()); }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; getUri gives the base that download URLs are
        // built on.
        server = new ContentServer(0, new File("stubs/content")).start();
        uri = server.getUri();
        // The URI is saved before the server check, so persistence and ServerManager agree on the
        // server.
        persistence.saveServerURI(uri);
        checkServers(uri);
    }

    /** Adds a server of each URI (on this machine), checks them all and gives the checked one. */
    private static Server checkServers(String... uris) throws InterruptedException {
        for (String serverUri : uris) {
            Server s = new Server();
            s.setUri(serverUri);
            s.setIp("127.0.0.1");
            ServerManager.getInstance().addServer(s);
        }
        // A one-element array lets the lambda hand the checked server back out.
        final Server[] checked = new Server[1];
        ServerManager.getInstance().checkServers(server -> checked[0] = server);
        await(() -> checked[0] != null);
        return checked[0];
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 20 ms, idling the main looper each time so posted callbacks run;
        // the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private Tour downloadTour(String id) throws Exception {
        Recorder h = new Recorder();
        download.downloadTour(context, uri + "tours/" + id + ".xml", persistence, h);
        // Only the "tour" callback may have fired; the Tour is then read back from persistence,
        // and stays null unless onSuccessLoadTour runs before the return.
        await(() -> !h.events.isEmpty());
        assertEquals("[tour]", h.events.toString());
        final Tour[] tour = new Tour[1];
        persistence.getTourById(id, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour t) { tour[0] = t; }
        });
        return tour[0];
    }

    @Test
    public void downloadsApplicationTourAndAssets() throws Exception {
        Recorder app = new Recorder();
        download.downloadApplication(context, uri + "app/sample?versionID=1", persistence, app);
        await(() -> !app.events.isEmpty());
        assertEquals("[application]", app.events.toString());
        assertTrue(persistence.isApplicationSaved("sample"));

        Recorder assets = new Recorder();
        download.downloadAssetsTour(context, downloadTour("tour_en"), persistence, assets);
        // Right after the call the task is still running, so it is not marked as downloaded yet.
        assertFalse(download.isAssetsTaskDownloaded("tour_en"));
        await(() -> !assets.events.isEmpty());
        assertEquals("[assets]", assets.events.toString());
        assertTrue(download.isAssetsTaskDownloaded("tour_en"));
        assertTrue(persistence.isSourceSaved(uri + "media/audio.wav"));
        String zips = download.getPathDownloadZips(context);
        // Zip assets are expected to be unpacked into map, pano and krpano directories under the
        // zips path.
        assertTrue(new File(zips + "map/ImageProperties.xml").isFile());
        assertTrue(new File(zips + "pano/360.html").isFile());
        assertTrue(new File(zips + "krpano/360.html").isFile());
        // the web stop's image, found in its HTML
        assertTrue(new File(download.getPathDownloadAssets(context) + "web.png").isFile());
        // The last progress report is expected to have its first value above 90 and its third
        // above 0.
        Integer[] last = assets.progress.get(assets.progress.size() - 1);
        assertTrue(last[0] > 90 && last[2] > 0);
    }

    @Test
    public void failuresEndInOnFailure() throws Exception {
        // Opening and then closing a socket yields a local port with nothing listening on it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Recorder unreachable = new Recorder();
        download.downloadApplication(context, "http://localhost:" + closed.getLocalPort() + "/app/sample", persistence, unreachable);
        Recorder missingTour = new Recorder();
        download.downloadTour(context, uri + "tours/missing.xml", persistence, missingTour);
        // A one-stop tour whose only source does not exist on the server, read non-strictly.
        Tour tour = new Persister().read(Tour.class, "<Tour id='t'><Stop id='s' view='Poi AUDIO'/><Asset id='a'>"
                + "<Source uri='" + uri + "media/missing.png' format='image/png' filesize='10'/></Asset></Tour>", false);
        Recorder missingSource = new Recorder();
        download.downloadAssetsTour(context, tour, persistence, missingSource);
        // All three downloads run at once; the wait lasts until each has reported.
        await(() -> !unreachable.events.isEmpty() && !missingTour.events.isEmpty() && !missingSource.events.isEmpty());
        assertEquals("[failure: Unknown Error]", unreachable.events.toString());
        assertEquals("[failure: " + uri + "tours/missing.xml : file not found on remote server]", missingTour.events.toString());
        assertEquals("[failure: Some assets have failed to download]", missingSource.events.toString());
    }

    @Test
    public void stopReleasesAPausedDownload() throws Exception {
        Tour tour = downloadTour("tour_fr");
        CountDownLatch hold = new CountDownLatch(1);
        // A blocking job on AsyncTask's serial executor queues the asset task behind it, so the
        // pause takes effect before the task can start.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { hold.await(); } catch (InterruptedException e) { }
        });
        Recorder h = new Recorder();
        download.downloadAssetsTour(context, tour, persistence, h);
        download.pauseDownloadAssetsTask("tour_fr");
        // Releases the queue; 300 ms later the paused task is stopped and must end in the cancel
        // callback.
        hold.countDown();
        Thread.sleep(300);
        download.stopDownloadAssetsTask("tour_fr");
        await(() -> !h.events.isEmpty());
        assertEquals("[cancel]", h.events.toString());
        assertFalse(download.isAssetsTaskDownloaded("tour_fr"));
    }

    @Test
    public void tourSetEndsInOnFailureWhenOneOfItsToursFails() throws Exception {
        // A TourSet document referring to tours by URI; ok.xml names two existing tours, bad.xml
        // names one existing tour and one missing tour.
        String ref = "<TourMLRef uri='" + uri + "tours/%s.xml'/>";
        Files.write(folder.newFile("ok.xml").toPath(), ("<TourSet>" + String.format(ref, "tour_en") + String.format(ref, "tour_fr") + "</TourSet>").getBytes(StandardCharsets.UTF_8));
        Files.write(folder.newFile("bad.xml").toPath(), ("<TourSet>" + String.format(ref, "tour_en") + String.format(ref, "missing") + "</TourSet>").getBytes(StandardCharsets.UTF_8));
        // A second server serves the temporary folder, while the tours themselves still come from
        // the main server.
        ContentServer sets = new ContentServer(0, folder.getRoot()).start();
        Recorder ok = new Recorder();
        download.downloadTourSet(context, sets.getUri() + "ok.xml", persistence, ok);
        Recorder bad = new Recorder();
        download.downloadTourSet(context, sets.getUri() + "bad.xml", persistence, bad);
        await(() -> !ok.events.isEmpty() && !bad.events.isEmpty());
        sets.stop();
        assertEquals("[tourset]", ok.events.toString());
        assertEquals("[failure: " + uri + "tours/missing.xml : file not found on remote server]", bad.events.toString());
    }

    @Test
    public void serverCheckSkipsAServerAnsweringAnError() throws Exception {
        // The server is restarted so that the check starts from a fresh server.
        server.stop();
        server = new ContentServer(0, new File("stubs/content")).start();
        // The first URI answers with an error, so the check is expected to settle on the second,
        // which also becomes ServerManager's checked server.
        assertEquals(server.getUri(), checkServers(server.getUri() + "missing/", server.getUri()).getUri());
        assertEquals(server.getUri(), ServerManager.getInstance().getCheckedServer().getUri());
    }
}
