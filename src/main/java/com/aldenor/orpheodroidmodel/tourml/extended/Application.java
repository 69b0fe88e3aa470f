package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.Asset;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The application document (an extension of TourML, served at &lt;server_uri&gt;app/&lt;id&gt;):
 * <pre>
 * &lt;Application id="sample" lastModified="2024-01-01T10:00:00.000"&gt;
 *   &lt;ApplicationMetadata&gt;
 *     &lt;Config&gt;                                 (theme: see ThemeManager; servers, user manual)
 *       &lt;PropertySet&gt;
 *         &lt;Property name="theme_nav_bar_bg_color"&gt;#336699&lt;/Property&gt;
 *         &lt;Property name="server_local_ip"&gt;127.0.0.1&lt;/Property&gt;
 *         &lt;Property name="server_local_uri"&gt;http://localhost:8080/&lt;/Property&gt;
 *       &lt;/PropertySet&gt;
 *       &lt;AssetRef id="asset-bg" usage="theme_html_bg_image"/&gt;
 *       &lt;AssetRef id="asset-manual-1" usage="image"/&gt;
 *     &lt;/Config&gt;
 *     &lt;Language lang="fr" value="Français" uri="http://localhost:8080/files/flag_fr.png"&gt;
 *       &lt;PropertySet&gt;&lt;Property name="key"&gt;texte&lt;/Property&gt;&lt;/PropertySet&gt;   (see TranslationManager)
 *     &lt;/Language&gt;
 *   &lt;/ApplicationMetadata&gt;
 *   &lt;TourRef id="tour-fr" lang="fr" path="tours/tour-fr" title="Visite" image="http://..." description="..."/&gt;
 *   &lt;Asset id="asset-bg"&gt;&lt;Source uri="http://localhost:8080/files/bg.png" format="image/png" filesize="1234"/&gt;&lt;/Asset&gt;
 * &lt;/Application&gt;
 * </pre>
 * Config, Language, TourRef and Asset repeat. TourRef path is relative to the server uri and gives a
 * Tour document whose id is the TourRef id (see Tour for its shape).
 */
@Root(name = "Application", strict = false)
public class Application {

    @Attribute(required = false)
    private String id;

    @Attribute(required = false)
    private String lastModified;

    @Element(name = "ApplicationMetadata", required = false)
    private ApplicationMetadata applicationMetadata;

    @ElementList(entry = "TourRef", inline = true, required = false)
    private List<TourRef> tourRefList;

    @ElementList(entry = "Asset", inline = true, required = false)
    private List<Asset> assetList;

    public String getId() {
        return id;
    }

    public String getLastModified() {
        return lastModified;
    }

    public ApplicationMetadata getApplicationMetadata() {
        return applicationMetadata;
    }

    public List<TourRef> getTourRefList() {
        return tourRefList;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }
}
