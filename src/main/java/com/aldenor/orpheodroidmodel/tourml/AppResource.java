package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * TourML AppResource: an Asset of the tour used by the app itself (e.g. usage "tourThumbnail").
 */
@Root(name = "AppResource", strict = false)
public class AppResource {

    @Attribute(required = false)
    private String id;

    @Attribute(required = false)
    private String usage;

    public String getId() {
        return id;
    }

    public String getUsage() {
        return usage;
    }
}
