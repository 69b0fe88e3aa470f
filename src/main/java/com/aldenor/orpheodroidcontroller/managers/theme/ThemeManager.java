package com.aldenor.orpheodroidcontroller.managers.theme;

import android.content.Context;
import android.graphics.Color;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme of the app, taken by init(Application) from every Config of the application's
 * ApplicationMetadata (a later Config overrides an earlier one):
 * <pre>
 * &lt;Config&gt;
 *   &lt;PropertySet&gt;
 *     &lt;Property name="theme_nav_bar_bg_color"&gt;#336699&lt;/Property&gt;   getProperty: colour #RRGGBB / #AARRGGBB
 *     &lt;Property name="theme_intro_poi"&gt;1&lt;/Property&gt;                 getProperty: integer
 *     &lt;Property name="theme_loading_animation"&gt;...&lt;/Property&gt;     getPropertyString, isProperty
 *   &lt;/PropertySet&gt;
 *   &lt;AssetRef id="asset-bg" usage="theme_html_bg_image"/&gt;      getAssetUri: uri of the first Source
 * &lt;/Config&gt;                                                  of the application's Asset "asset-bg"
 * </pre>
 * Keys not given answer null (false for isProperty).
 */
public class ThemeManager {

    private static ThemeManager instance;

    private Map<String, String> properties = new HashMap<>();
    private Map<String, String> assetUris = new HashMap<>();

    public static ThemeManager getInstance(Context context) {
        return getInstance();
    }

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    private ThemeManager() {
    }

    public synchronized void init(Application application) {
        properties = new HashMap<>();
        assetUris = new HashMap<>();
        if (application.getApplicationMetadata() == null || application.getApplicationMetadata().getConfigList() == null)
            return;
        for (Config config : application.getApplicationMetadata().getConfigList()) {
            if (config.getPropertySet() != null && config.getPropertySet().getList() != null) {
                for (Property p : config.getPropertySet().getList()) {
                    properties.put(p.getName(), p.getProperty());
                }
            }
            if (config.getAssetRefList() != null && application.getAssetList() != null) {
                for (AssetRef ref : config.getAssetRefList()) {
                    for (Asset a : application.getAssetList()) {
                        if (a.getId().equals(ref.getId()) && a.getSourceList() != null && !a.getSourceList().isEmpty()) {
                            assetUris.put(ref.getUsage(), a.getSourceList().get(0).getUri());
                        }
                    }
                }
            }
        }
    }

    /**
     * A colour ("#RRGGBB", "#AARRGGBB") or an integer; null when absent or neither.
     */
    public synchronized Integer getProperty(String key) {
        String value = properties.get(key);
        if (value == null)
            return null;
        try {
            return value.trim().startsWith("#") ? Color.parseColor(value.trim()) : Integer.valueOf(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public synchronized String getPropertyString(String key) {
        return properties.get(key);
    }

    public synchronized boolean isProperty(String key) {
        return properties.containsKey(key);
    }

    /**
     * Uri of the image the theme gives for this usage: a key for IDataPersistence.getSourceByUri.
     */
    public synchronized String getAssetUri(String key) {
        return assetUris.get(key);
    }
}
