/*
 * Maps one Language element to three optional attributes (lang, value, uri) and an optional
 * PropertySet child. A missing attribute or an absent PropertySet leaves its field null, so
 * callers must check each getter's result before using it.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A language offered by an Application: code, shown name, flag image uri, and its translations.
 */
@Root(name = "Language", strict = false)
public class Language {

    @Attribute(required = false)
    private String lang;

    @Attribute(required = false)
    private String value;

    @Attribute(required = false)
    private String uri;

    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getLang() {
        return lang;
    }

    public String getValue() {
        return value;
    }

    public String getUri() {
        return uri;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
