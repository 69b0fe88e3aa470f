/*
 * Maps one Config element of an application to its property set and to the AssetRef elements
 * listed directly under it. Both parts are optional, and a Config without one of them yields null
 * from the matching getter.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A Config of an Application: named properties and references to the application's assets.
 */
@Root(name = "Config", strict = false)
public class Config {

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    /**
     * Inline, so repeated AssetRef elements sit straight under Config with no wrapper element.
     */
    @ElementList(entry = "AssetRef", inline = true, required = false)
    private List<AssetRef> assetRefList;

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }
}
