/*
 * Read-only Simple XML mapping of a Connection. Both stop ids are optional attributes, so either
 * getter returns null when the document leaves it out.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * TourML Connection between two stops.
 */
@Root(name = "Connection", strict = false)
public class Connection {

    @Attribute(required = false)
    private String srcId;

    @Attribute(required = false)
    private String destId;

    public String getSrcId() {
        return srcId;
    }

    public String getDestId() {
        return destId;
    }
}
