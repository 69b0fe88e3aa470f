package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.DLState;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuTour;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The sample project of the stand-in content server (stubs/content) as a download leaves it: the
 * application (theme and translations set up from it) and the English tour saved, each source's
 * file copied into the app's files.
 */
public class StopFixture {

	public static final String SERVER = "http://localhost:8080/";
	private static final File CONTENT = new File("stubs/content");

	public static String sampleTour() throws Exception {
		return new String(Files.readAllBytes(new File(CONTENT, "tours/tour_en.xml").toPath()), "UTF-8");
	}

	public static void saveTour() throws Exception {
		saveTour(sampleTour());
	}

	/**
	 * Saves the sample application and the given tour, and lets the MediaPlayer play any file
	 * for 60 s.
	 */
	public static void saveTour(String tourXml) throws Exception {
		DataFilesPersistence persistence = new DataFilesPersistence(RuntimeEnvironment.getApplication());
		persistence.saveServerURI(SERVER);
		Application application = sampleApplication();
		persistence.saveApplicationID(application.getId());
		persistence.saveApplication(application, null);
		saveSources(persistence, application.getAssetList());

		Tour tour = new Persister().read(Tour.class, tourXml, false);
		persistence.saveTour(tour, null);
		saveSources(persistence, tour.getAssetList());
		// the map zip unpacked where a download leaves it
		File zips = new File(RuntimeEnvironment.getApplication().getFilesDir(), "zips/map");
		zips.mkdirs();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(CONTENT, "media/map.zip").toPath()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
				Files.copy(zip, new File(zips, entry.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The sample tour saved again, this media of it not downloaded (no source of it saved). */
	public static void saveTourWithout(String media) throws Exception {
		new DataFilesPersistence(RuntimeEnvironment.getApplication()).saveTour(new Persister().read(Tour.class,
				sampleTour().replace("media/" + media, "media/not_downloaded_" + media), false), null);
	}

	/** The sample application, theme and translations set up from it. */
	public static Application sampleApplication() throws Exception {
		Application application = new Persister().read(Application.class, new File(CONTENT, "app/sample.xml"), false);
		ThemeManager.getInstance().init(application);
		TranslationManager.getInstance(RuntimeEnvironment.getApplication()).init(application);
		return application;
	}

	private static void saveSources(DataFilesPersistence persistence, List<Asset> assets) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (Asset asset : assets) {
			if (asset.getSourceList() == null) {
				continue;
			}
			for (Source source : asset.getSourceList()) {
				String name = source.getUri().substring(source.getUri().lastIndexOf('/') + 1);
				File file = new File(context.getFilesDir(), "assets/" + name);
				file.getParentFile().mkdirs();
				Files.copy(new File(CONTENT, "media/" + name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				persistence.saveSource(new SourceDB(source.getUri(), name, file.getPath(), file.length(), DLState.DOWNLOADED), null);
			}
		}
	}

	/** The last screen opened, for its lifecycle. */
	public static ActivityController<? extends Activity> controller;

	/** Opens the menu on the saved sample tour and the stop of this keycode, a screen of the given class. */
	public static <T extends Activity> T open(Class<T> screen, int keycode) throws Exception {
		MenuActivity menu = MenuTour.open("tour_en");
		assertTrue(menu.openStop(keycode));
		return started(menu, screen);
	}

	/** The screen the given one started last, of the given class, built from its intent. */
	public static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
		controller = started;
		return started.get();
	}

	/** Runs the surface's surfaceCreated callbacks, as Android does once the window shows. */
	public static void createSurface(SurfaceView surface) {
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
	}

	public static String title(Activity screen) {
		return ((TextView) screen.getWindow().getDecorView().findViewById(R.id.actionbar_custom_view_title)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
