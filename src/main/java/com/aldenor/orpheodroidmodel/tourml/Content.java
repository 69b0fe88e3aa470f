/*
 * Simple XML mapping of one Content element. part comes from an attribute and data from the text
 * of the nested Data element, which data = true writes back as a CDATA section.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * TourML Content: a text of an Asset, &lt;Content part="x"&gt;&lt;Data&gt;text&lt;/Data&gt;&lt;/Content&gt;
 */
@Root(name = "Content", strict = false)
public class Content {

    @Attribute(required = false)
    private String part;

    @Element(name = "Data", required = false, data = true)
    private String data;

    public String getPart() {
        return part;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
