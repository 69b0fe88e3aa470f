/*
 * Derives each file's name from its id or uri in file(), then writes through save() or reads
 * through read() while holding the shared lock. The three id strings go to shared preferences
 * instead. Save errors are logged and sent to onFailure, and only saveTour also reports success.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Keeps the model objects as XML files in the app's files ("data" folder, one file per application,
 * tour and source, named from its id or uri) and the ids in the "data" shared preferences.
 * All instances share one lock, so calls from any thread are safe.
 */
public class DataFilesPersistence implements IDataPersistence {

    private static final String TAG = "DataFilesPersistence";

    /**
     * Static, so instances built from different contexts still guard the same files against each
     * other.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;
    private final File dir;
    private final Serializer serializer = new Persister();

    public DataFilesPersistence(Context context) {
        preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Only the path is built here; save() creates the folder with mkdirs, so loads before any
        // save find no file.
        dir = new File(context.getFilesDir(), "data");
    }

    @Override
    public String getApplicationId() {
        return preferences.getString("application_id", null);
    }

    @Override
    public void saveApplicationID(String applicationId) {
        // commit() stores synchronously and blocks the caller; its boolean result is ignored.
        preferences.edit().putString("application_id", applicationId).commit();
    }

    @Override
    public String getServerURI() {
        return preferences.getString("server_uri", null);
    }

    @Override
    public void saveServerURI(String serverURI) {
        preferences.edit().putString("server_uri", serverURI).commit();
    }

    @Override
    public String getVersionId() {
        return preferences.getString("version_id", null);
    }

    @Override
    public void saveVersionID(String versionId) {
        preferences.edit().putString("version_id", versionId).commit();
    }

    @Override
    public void saveApplication(Application application, PersistenceHandler handler) {
        save(file("application", application.getId()), application, handler);
    }

    @Override
    public boolean isApplicationSaved(String id) {
        return file("application", id).exists();
    }

    @Override
    public void getApplicationById(String id, PersistenceHandler handler) {
        Application application;
        try {
            // read gives null for a missing file, so an unsaved id reaches
            // onSuccessLoadApplication with null, not onFailure. The handler must be non-null.
            application = read(Application.class, file("application", id));
        } catch (Exception e) {
            handler.onFailure(e);
            return;
        }
        handler.onSuccessLoadApplication(application);
    }

    @Override
    public void saveTour(Tour tour, PersistenceHandler handler) {
        // The handler is null-checked because save also accepts a null one, and in that case only
        // logs the error.
        if (save(file("tour", tour.getId()), tour, handler) && handler != null)
            handler.onSuccessSaveTour(tour);
    }

    @Override
    public boolean isTourSaved(String id) {
        return file("tour", id).exists();
    }

    @Override
    public void getTourById(String id, PersistenceHandler handler) {
        Tour tour;
        try {
            tour = read(Tour.class, file("tour", id));
        } catch (Exception e) {
            handler.onFailure(e);
            return;
        }
        handler.onSuccessLoadTour(tour);
    }

    @Override
    public void saveTourSet(TourSet tourSet, PersistenceHandler handler) {
        // One fixed file, so each tour set saved replaces the last one.
        save(new File(dir, "tourset.xml"), tourSet, handler);
    }

    @Override
    public void saveSource(SourceDB source, PersistenceHandler handler) {
        save(file("source", source.getUri()), source, handler);
    }

    @Override
    public boolean isSourceSaved(String uri) {
        return file("source", uri).exists();
    }

    @Override
    public void getSourceByUri(String uri, PersistenceHandler handler) {
        SourceDB source;
        try {
            source = read(SourceDB.class, file("source", uri));
        } catch (Exception e) {
            handler.onFailure(e);
            return;
        }
        handler.onSuccessLoadSource(source);
    }

    private File file(String type, String key) {
        // nameUUIDFromBytes builds a stable name-based UUID from the key's UTF-8 bytes. One key
        // therefore always maps to one file, and any uri, slashes included, becomes a valid name
        // such as source_<uuid>.xml. A null key becomes the text "null" first.
        return new File(dir, type + "_" + UUID.nameUUIDFromBytes(String.valueOf(key).getBytes(Charset.forName("UTF-8"))) + ".xml");
    }

    private boolean save(File file, Object object, PersistenceHandler handler) {
        try {
            // Only the disk work is locked; logging and callbacks run after the lock is released.
            synchronized (LOCK) {
                // Its result is ignored; it is also false when the folder already exists.
                dir.mkdirs();
                serializer.write(object, file);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "save " + file, e);
            if (handler != null)
                handler.onFailure(e);
            return false;
        }
    }

    private <T> T read(Class<T> type, File file) throws Exception {
        synchronized (LOCK) {
            // The false argument turns strict mode off, so elements and attributes the class does
            // not declare are skipped.
            return file.exists() ? serializer.read(type, file, false) : null;
        }
    }
}
