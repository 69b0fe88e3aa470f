/*
 * Simple XML mapping of one Asset element. Repeated Source and Content children are read inline,
 * directly under Asset with no wrapper element. Each list stays null rather than empty when no
 * such child appears, so callers test for null before iterating.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * TourML Asset: its files (Source) and texts (Content).
 */
@Root(name = "Asset", strict = false)
public class Asset {

    @Attribute(required = false)
    private String id;

    @ElementList(entry = "Source", inline = true, required = false)
    private List<Source> sourceList;

    @ElementList(entry = "Content", inline = true, required = false)
    private List<Content> contentList;

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getId() {
        return id;
    }

    public List<Source> getSourceList() {
        return sourceList;
    }

    /**
     * Replaces the list reference itself; nothing is copied.
     */
    public void setSourceList(List<Source> sourceList) {
        this.sourceList = sourceList;
    }

    public List<Content> getContentList() {
        return contentList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
