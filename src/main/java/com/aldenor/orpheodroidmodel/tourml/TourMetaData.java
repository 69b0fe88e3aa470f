/*
 * Holds a tour's metadata as Simple XML reads it from a TourMetadata element: a title, a root stop
 * reference, app resources and a property set. Unknown children are skipped, and every field is
 * optional, so each getter returns null when its element is absent.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * TourML TourMetadata element of a Tour.
 */
@Root(name = "TourMetadata", strict = false)
public class TourMetaData {

    @Element(name = "Title", required = false)
    private String title;

    @Element(name = "RootStopRef", required = false)
    private RootStopRef rootStopRef;

    /**
     * Inline, so each AppResource is a direct child of TourMetadata with no wrapping list element.
     */
    @ElementList(entry = "AppResource", inline = true, required = false)
    private List<AppResource> appResourceList;

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getTitle() {
        return title;
    }

    public RootStopRef getRootStopRef() {
        return rootStopRef;
    }

    public List<AppResource> getAppResourceList() {
        return appResourceList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
