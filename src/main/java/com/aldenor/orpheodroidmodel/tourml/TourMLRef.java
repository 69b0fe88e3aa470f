package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * TourML TourMLRef: the absolute uri of a Tour document.
 */
@Root(name = "TourMLRef", strict = false)
public class TourMLRef {

    @Attribute(required = false)
    private String uri;

    public String getUri() {
        return uri;
    }
}
