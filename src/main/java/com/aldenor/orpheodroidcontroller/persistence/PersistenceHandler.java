/*
 * Each method has an empty body, so any answer a subclass leaves alone, onFailure included, is
 * dropped without trace. DataFilesPersistence reports load errors only through onFailure.
 */
package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Answers of IDataPersistence; override the ones needed.
 */
public class PersistenceHandler {

    public void onSuccessSaveTour(Tour tour) {
    }

    public void onSuccessLoadApplication(Application application) {
    }

    public void onSuccessLoadTour(Tour tour) {
    }

    public void onSuccessLoadSource(SourceDB source) {
    }

    public void onFailure(Throwable error) {
    }
}
