/*
 * Simple XML mapping of one Source element, with every attribute optional. Defaults differ by
 * field: a missing format keeps its initial value, a missing filesize stays 0, and the other
 * fields stay null.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * TourML Source: a file of an Asset, fetched from its uri. filesize (bytes) is an extension.
 */
@Root(name = "Source", strict = false)
public class Source {

    @Attribute(required = false)
    private String uri;

    @Attribute(required = false)
    private String format = "";

    @Attribute(required = false)
    private String part;

    @Attribute(required = false)
    private long filesize;

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getUri() {
        return uri;
    }

    /**
     * Changes the address in place on this object; nothing is copied.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getFormat() {
        return format;
    }

    public String getPart() {
        return part;
    }

    public long getFilesize() {
        return filesize;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
