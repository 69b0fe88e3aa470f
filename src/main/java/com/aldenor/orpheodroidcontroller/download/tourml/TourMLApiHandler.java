package com.aldenor.orpheodroidcontroller.download.tourml;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.List;

/**
 * Callbacks of {@link TourMLApi}. Every method does nothing by default, so a caller overrides only
 * the ones it needs.
 */
public class TourMLApiHandler {

    public void onGetApplication(Application application) {
    }

    public void onGetTourSet(TourSet tourset) {
    }

    public void onGetTour(Tour tour) {
    }

    public void onGetTours(List<Tour> tours) {
    }

    public void onFailure(Throwable error) {
    }
}
