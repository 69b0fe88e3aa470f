package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * TourML RootStopRef: the first stop of a tour.
 */
@Root(name = "RootStopRef", strict = false)
public class RootStopRef {

    @Attribute(required = false)
    private String id;

    public String getId() {
        return id;
    }
}
