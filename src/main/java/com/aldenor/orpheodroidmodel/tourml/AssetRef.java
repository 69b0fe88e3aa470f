package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * TourML AssetRef: points a Stop (or a Config) at an Asset for a usage ("image", "audio", ...).
 */
@Root(name = "AssetRef", strict = false)
public class AssetRef {

    @Attribute(required = false)
    private String id;

    @Attribute(required = false)
    private String usage;

    public String getId() {
        return id;
    }

    public String getUsage() {
        return usage;
    }
}
