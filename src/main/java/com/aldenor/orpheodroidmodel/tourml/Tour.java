package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A tour, read with Simple XML from a TourML 1.0 document (namespace prefixes such as "tourml:" may
 * be present or not; unknown elements and attributes are skipped). Shape of the items the app reads:
 * <pre>
 * &lt;Tour id="tour-fr"&gt;                          (id = the TourRef id of the Application)
 *   &lt;TourMetadata&gt;
 *     &lt;Title&gt;Visit&lt;/Title&gt;
 *     &lt;RootStopRef id="stop-1"/&gt;
 *     &lt;AppResource id="asset-thumb" usage="tourThumbnail"/&gt;
 *     &lt;PropertySet&gt;&lt;Property name="tour_xxx"&gt;value&lt;/Property&gt;&lt;/PropertySet&gt;
 *   &lt;/TourMetadata&gt;
 *   &lt;Stop id="stop-1" view="list_stop"&gt;
 *     &lt;Title&gt;Hall&lt;/Title&gt;
 *     &lt;PropertySet&gt;&lt;Property name="code"&gt;1&lt;/Property&gt;&lt;/PropertySet&gt;
 *     &lt;AssetRef id="asset-1" usage="image"/&gt;
 *   &lt;/Stop&gt;
 *   &lt;Asset id="asset-1"&gt;
 *     &lt;Source uri="http://localhost:8080/files/hall.jpg" format="image/jpeg" part="image" filesize="12345"/&gt;
 *     &lt;Content part="title_field" format="text/plain"&gt;&lt;Data&gt;text or html&lt;/Data&gt;&lt;/Content&gt;
 *     &lt;PropertySet&gt;...&lt;/PropertySet&gt;
 *   &lt;/Asset&gt;
 *   &lt;Connection srcId="stop-1" destId="stop-2"/&gt;
 * &lt;/Tour&gt;
 * </pre>
 * Stop, Asset, Connection, AssetRef and AppResource repeat; every list and element may be left out.
 * filesize (bytes) is an extension of TourML. The Application document: see extended.Application.
 */
@Root(name = "Tour", strict = false)
public class Tour {

    @Attribute(required = false)
    private String id;

    @Element(name = "TourMetadata", required = false)
    private TourMetaData tourMetaData;

    @ElementList(entry = "Stop", inline = true, required = false)
    private List<Stop> stopList;

    @ElementList(entry = "Asset", inline = true, required = false)
    private List<Asset> assetList;

    @ElementList(entry = "Connection", inline = true, required = false)
    private List<Connection> connectionList;

    public String getId() {
        return id;
    }

    public TourMetaData getTourMetaData() {
        return tourMetaData;
    }

    public List<Stop> getStopList() {
        return stopList;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }

    public List<Connection> getConnectionList() {
        return connectionList;
    }
}
