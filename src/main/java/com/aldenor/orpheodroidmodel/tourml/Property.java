/*
 * Simple XML mapping in which name is the attribute and property holds the element's text body
 * through @Text. Both are optional and null when absent.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * TourML Property: &lt;Property name="x"&gt;value&lt;/Property&gt;
 */
@Root(name = "Property", strict = false)
public class Property {

    @Attribute(required = false)
    private String name;

    @Text(required = false)
    private String property;

    public String getName() {
        return name;
    }

    public String getProperty() {
        return property;
    }
}
