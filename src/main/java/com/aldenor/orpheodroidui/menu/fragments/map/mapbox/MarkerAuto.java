/*
 * Marker view that carries its own title, a drawable resource id and a selected flag. The flag
 * starts false, and this class can only set it to true. The marker adapter reads all three when it
 * builds or recycles the marker's view.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;

/**
 * Marker useful to put on the logo of the stop
 */
public class MarkerAuto extends MarkerView {

    // Keep a reference to title
    private String title;
    private int resource;
    private boolean backgroundSelected = false;

    public MarkerAuto(BaseMarkerViewOptions baseMarkerViewOptions,String title, int resource) {
        super(baseMarkerViewOptions);
        this.title = title;
        this.resource = resource;
    }

    /**
     * Returns the title given to the constructor rather than any title held by the parent marker
     * view.
     */
    @Override
    public String getTitle() {
        return title;
    }

    public int getResource() {
        return resource;
    }

    /**
     * One-way switch: nothing in this class clears the flag once it is set.
     */
    public void setBackgroundSelected(){
        backgroundSelected = true;
    }

    public boolean isBackgroundSelected(){
        return backgroundSelected;
    }


}
