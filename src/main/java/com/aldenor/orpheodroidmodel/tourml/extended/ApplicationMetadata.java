/*
 * Maps ApplicationMetadata to its Config and Language children, each read as an inline list
 * directly under the element; unknown children are ignored, and either getter returns null when no
 * such child exists.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Metadata of an Application: its configs and languages.
 */
@Root(name = "ApplicationMetadata", strict = false)
public class ApplicationMetadata {

    @ElementList(entry = "Config", inline = true, required = false)
    private List<Config> configList;

    @ElementList(entry = "Language", inline = true, required = false)
    private List<Language> languageList;

    public List<Config> getConfigList() {
        return configList;
    }

    public List<Language> getLanguageList() {
        return languageList;
    }
}
