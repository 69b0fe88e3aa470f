/*
 * Simple XML mapping of one Stop. id and view come from attributes, title from the text of a Title
 * child, plus a nested PropertySet and AssetRef children read inline into a list. Every part is
 * optional and stays null when absent.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * TourML Stop; view tells which screen shows it.
 */
@Root(name = "Stop", strict = false)
public class Stop {

    @Attribute(required = false)
    private String id;

    @Attribute(required = false)
    private String view;

    @Element(name = "Title", required = false)
    private String title;

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    /**
     * Null, not an empty list, when the stop has no AssetRef.
     */
    @ElementList(entry = "AssetRef", inline = true, required = false)
    private List<AssetRef> assetRefList;

    public String getId() {
        return id;
    }

    public String getView() {
        return view;
    }

    public String getTitle() {
        return title;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }
}
