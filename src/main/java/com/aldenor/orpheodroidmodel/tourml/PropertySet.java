/*
 * Each Property child is read inline into list, which stays null, not empty, when the set has no
 * Property element.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * TourML PropertySet: a list of named values.
 */
@Root(name = "PropertySet", strict = false)
public class PropertySet {

    @ElementList(entry = "Property", inline = true, required = false)
    private List<Property> list;

    public List<Property> getList() {
        return list;
    }
}
