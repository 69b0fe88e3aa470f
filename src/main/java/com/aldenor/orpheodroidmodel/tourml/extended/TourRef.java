/*
 * Maps a TourRef element whose data sits only in six optional attributes, with no child elements
 * read. Any attribute absent from the XML leaves its getter returning null. Attributes not listed
 * here are ignored because the root is not strict.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A tour offered by an Application; path is relative to the server uri.
 */
@Root(name = "TourRef", strict = false)
public class TourRef {

    @Attribute(required = false)
    private String id;

    @Attribute(required = false)
    private String path;

    @Attribute(required = false)
    private String lang;

    @Attribute(required = false)
    private String title;

    @Attribute(required = false)
    private String image;

    @Attribute(required = false)
    private String description;

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getLang() {
        return lang;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }
}
