/*
 * Subclass of the Mapbox marker that only passes its build options to the parent constructor.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import com.mapbox.mapboxsdk.annotations.BaseMarkerOptions;
import com.mapbox.mapboxsdk.annotations.Marker;

public class MapboxMarker extends Marker {

    public MapboxMarker(BaseMarkerOptions baseMarkerOptions) {
        super(baseMarkerOptions);
    }


}
