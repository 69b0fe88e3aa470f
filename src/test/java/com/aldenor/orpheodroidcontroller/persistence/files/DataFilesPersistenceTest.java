/*
 * Exercises DataFilesPersistence under Robolectric with a plain Android Application. It saves
 * simple values (server URI, application id) and Application, Tour and SourceDB records, then
 * reads them back through direct getters and through PersistenceHandler callbacks. The handler
 * appends every loaded object to loaded, null included. The assertions read loaded right after the
 * get calls, so they rely on each callback having run by the time its call returns, and the order
 * of the calls fixes the indices checked.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.DLState;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataFilesPersistenceTest {

    /**
     * One config holding a property and an asset ref, one language, and a tour reference to t1,
     * the id of the tour in TourMLManagerTest.TOUR.
     */
    private static final String APPLICATION = "<Application id='sample' lastModified='2024-01-01'>"
            + "<ApplicationMetadata><Config><PropertySet><Property name='server_local_ip'>127.0.0.1</Property></PropertySet>"
            + "<AssetRef id='a1' usage='image'/></Config><Language lang='fr' value='Français' uri='http://localhost:8080/fr.png'/></ApplicationMetadata>"
            + "<TourRef id='t1' lang='fr' path='tours/t1' title='Visite'/></Application>";

    /**
     * Built on the Robolectric application context, which Robolectric recreates for each test, so
     * no saved value carries over between tests.
     */
    private final DataFilesPersistence persistence = new DataFilesPersistence(RuntimeEnvironment.getApplication());
    /**
     * Receives objects in callback order: application, tour, source, then the two lookups that
     * find nothing.
     */
    private final List<Object> loaded = new ArrayList<>();
    private final PersistenceHandler handler = new PersistenceHandler() {
        @Override
        public void onSuccessLoadApplication(Application application) {
            loaded.add(application);
        }

        @Override
        public void onSuccessLoadTour(Tour tour) {
            loaded.add(tour);
        }

        @Override
        public void onSuccessLoadSource(SourceDB source) {
            loaded.add(source);
        }
    };

    @Test
    public void readsBackWhatWasSavedAndNullForTheRest() throws Exception {
        // Nothing has been saved yet in this fresh environment, so the server URI is null.
        assertNull(persistence.getServerURI());
        persistence.saveServerURI("http://localhost:8080/");
        persistence.saveApplicationID("sample");
        // A second instance reads the value saved through the first, so values are kept in the
        // app's storage rather than in the object.
        assertEquals("http://localhost:8080/", new DataFilesPersistence(RuntimeEnvironment.getApplication()).getServerURI());
        assertEquals("sample", persistence.getApplicationId());
        // The version id is never saved here, so it stays null even though the application id was
        // set.
        assertNull(persistence.getVersionId());

        // Saves are given a null handler; whether they took effect is checked only through the
        // isSaved methods and later reads.
        persistence.saveApplication(new Persister().read(Application.class, new ByteArrayInputStream(APPLICATION.getBytes("UTF-8")), false), null);
        persistence.saveTour(new Persister().read(Tour.class, new ByteArrayInputStream(
                com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManagerTest.TOUR.getBytes("UTF-8")), false), null);
        // The arguments are the source URI with a query, the file name, the local path, the size
        // 2048 and the DOWNLOADED state.
        persistence.saveSource(new SourceDB("http://localhost:8080/hall.jpg?x=1", "hall.jpg", "/files/assets//hall.jpg", 2048, DLState.DOWNLOADED), null);
        assertTrue(persistence.isApplicationSaved("sample") && persistence.isTourSaved("t1"));
        assertTrue(persistence.isSourceSaved("http://localhost:8080/hall.jpg?x=1"));
        // Sources are keyed by the whole URI, query string included, so the same address without
        // ?x=1 is not found.
        assertFalse(persistence.isSourceSaved("http://localhost:8080/hall.jpg"));

        persistence.getApplicationById("sample", handler);
        persistence.getTourById("t1", handler);
        persistence.getSourceByUri("http://localhost:8080/hall.jpg?x=1", handler);
        // Unknown ids still produce a callback, with null, which fills loaded entries 3 and 4
        // instead of leaving them out.
        persistence.getTourById("t2", handler);
        persistence.getSourceByUri("http://localhost:8080/other.jpg", handler);

        Application application = (Application) loaded.get(0);
        assertEquals("2024-01-01", application.getLastModified());
        // Reaches the property through metadata, the first config, its PropertySet and the first
        // property, proving the nesting survives a save and reload.
        assertEquals("127.0.0.1", application.getApplicationMetadata().getConfigList().get(0).getPropertySet().getList().get(0).getProperty());
        assertEquals("Français", application.getApplicationMetadata().getLanguageList().get(0).getValue());
        assertEquals("tours/t1", application.getTourRefList().get(0).getPath());
        Tour tour = (Tour) loaded.get(1);
        assertEquals("s1", tour.getTourMetaData().getRootStopRef().getId());
        // The CDATA markup from the tour is stored and read back unchanged.
        assertEquals("<b>Hall</b>", tour.getAssetList().get(0).getContentList().get(0).getData());
        assertEquals("12", tour.getStopList().get(0).getPropertySet().getList().get(0).getProperty());
        assertEquals("/files/assets//hall.jpg", ((SourceDB) loaded.get(2)).getFilePath());
        assertNull(loaded.get(3));
        assertNull(loaded.get(4));
    }
}
