/*
 * Checks TourMLManager's lookups against one tour parsed from TOUR with Simple XML: properties of
 * stops and of the tour, sources and assets by usage, and next stops through connections. setUp
 * parses a fresh Tour before each test and keeps its first stop as hall. The manager is one shared
 * instance, and each call is passed the tour or stop it should search. TOUR is public so that
 * DataFilesPersistenceTest can save the same document.
 */
package com.aldenor.orpheodroidcontroller.managers.tourml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.junit.Before;
import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

public class TourMLManagerTest {

    // TourML 1.0 as published (namespace prefix, xml:lang), with the filesize extension
    public static final String TOUR = "<tourml:Tour xmlns:tourml='http://tapintomuseums.org/TourML' tourml:id='t1'>"
            + "<tourml:TourMetadata><tourml:Title xml:lang='en'>Visit</tourml:Title><tourml:RootStopRef tourml:id='s1'/>"
            + "<tourml:AppResource tourml:id='a2' tourml:usage='tourThumbnail'/>"
            + "<tourml:PropertySet><tourml:Property tourml:name='tour_color'>#ff0000</tourml:Property></tourml:PropertySet></tourml:TourMetadata>"
            + "<tourml:Stop tourml:id='s1' tourml:view='audio_stop'><tourml:Title>Hall</tourml:Title>"
            + "<tourml:PropertySet><tourml:Property tourml:name='Code'>12</tourml:Property></tourml:PropertySet>"
            + "<tourml:AssetRef tourml:id='a1' tourml:usage='image'/></tourml:Stop>"
            + "<tourml:Stop tourml:id='s2' tourml:view='image_stop'/><tourml:Stop tourml:id='s3' tourml:view='image_stop'/>"
            + "<tourml:Asset tourml:id='a1'><tourml:Source tourml:uri='http://localhost:8080/hall.jpg' tourml:format='image/jpeg' tourml:filesize='2048'/>"
            + "<tourml:Content tourml:part='title_field'><tourml:Data><![CDATA[<b>Hall</b>]]></tourml:Data></tourml:Content></tourml:Asset>"
            + "<tourml:Asset tourml:id='a2'><tourml:Source tourml:uri='http://localhost:8080/thumb.jpg'/></tourml:Asset>"
            + "<tourml:Connection tourml:srcId='s1' tourml:destId='s3'/><tourml:Connection tourml:srcId='s2' tourml:destId='s1'/>"
            + "</tourml:Tour>";

    private Tour tour;
    private Stop hall;
    /**
     * Obtained through getInstance, so every test here uses the same manager object.
     */
    private final TourMLManager manager = TourMLManager.getInstance();

    /**
     * The false argument reads in non-strict mode, so elements or attributes that the model does
     * not map are skipped instead of failing the read. The method is package-visible and static so
     * other tests can parse with the same settings.
     */
    static Tour parse(String xml) throws Exception {
        return new Persister().read(Tour.class, new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
    }

    @Before
    public void setUp() throws Exception {
        tour = parse(TOUR);
        // Stops keep document order, so index 0 is s1: it has the property Code=12 and an AssetRef
        // to a1 with usage image.
        hall = tour.getStopList().get(0);
    }

    @Test
    public void answersPropertiesOfStopsAndTours() {
        assertEquals("Visit", tour.getTourMetaData().getTitle());
        // The name is matched without regard to case, since "code" finds the property named Code.
        assertEquals("12", manager.getProperty(hall, "code"));
        // With a list of names, keycode is absent from hall, so the result comes from CODE
        // matching Code.
        assertEquals("12", manager.getProperty(hall, Arrays.asList("keycode", "CODE")));
        assertEquals("#ff0000", manager.getProperty(tour, "tour_color"));
        assertNull(manager.getProperty(hall, "missing"));
        // s2 has no PropertySet at all, and the lookup answers null rather than throwing.
        assertNull(manager.getProperty(tour.getStopList().get(1), "code"));
    }

    @Test
    public void answersSourcesByUsage() {
        // The source is found by following hall's AssetRef with usage image to asset a1, then
        // taking that asset's Source; the value 2048 below comes from its filesize attribute.
        assertEquals("http://localhost:8080/hall.jpg", manager.getSource(tour, hall, "image").getUri());
        assertEquals(2048, manager.getSource(tour, hall, "image").getFilesize());
        // The CDATA section keeps the markup as literal text, so the data is the tags themselves.
        assertEquals("<b>Hall</b>", manager.getAsset(tour, hall, "image").getContentList().get(0).getData());
        // The tour-level overload resolves the AppResource with usage tourThumbnail in the
        // metadata, here a2.
        assertEquals("http://localhost:8080/thumb.jpg", manager.getSource(tour, "tourThumbnail").getUri());
        // Hall has no AssetRef with usage audio, so the answer is null.
        assertNull(manager.getSource(tour, hall, "audio"));
    }

    @Test
    public void answersNextStopsThroughConnections() {
        // The connections are s1 to s3 and s2 to s1. Only s3 counts, because s1 is the srcId of
        // that connection alone; s2 points at hall and so is not one of hall's next stops.
        List<Stop> next = manager.getNextStops(tour, hall);
        assertEquals(1, next.size());
        assertEquals("s3", next.get(0).getId());
        // s3 is the srcId of no connection, so the answer is an empty list, not null.
        assertEquals(0, manager.getNextStops(tour, next.get(0)).size());
    }
}
