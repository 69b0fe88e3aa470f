package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Store of the downloaded data. Handlers are called on the calling thread before the method
 * returns; what was never saved is answered as null.
 */
public interface IDataPersistence {

    String getApplicationId();

    void saveApplicationID(String applicationId);

    String getServerURI();

    void saveServerURI(String serverURI);

    String getVersionId();

    void saveVersionID(String versionId);

    void saveApplication(Application application, PersistenceHandler handler);

    boolean isApplicationSaved(String id);

    void getApplicationById(String id, PersistenceHandler handler);

    void saveTour(Tour tour, PersistenceHandler handler);

    boolean isTourSaved(String id);

    void getTourById(String id, PersistenceHandler handler);

    void saveTourSet(TourSet tourSet, PersistenceHandler handler);

    /**
     * Sources are keyed by their original uri (SourceDB.getUri()).
     */
    void saveSource(SourceDB source, PersistenceHandler handler);

    boolean isSourceSaved(String uri);

    void getSourceByUri(String uri, PersistenceHandler handler);
}
