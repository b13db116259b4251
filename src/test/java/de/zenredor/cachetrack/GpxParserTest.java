/*
 * Checks what GpxParser makes of GPX input: the example file, then small inline documents built to
 * hit one rule each. Most tests read results through Geocache's getters. The waypoint test instead
 * reuses one parser across two parse calls, because the merge depends on caches the parser kept
 * from an earlier call. The encoded-log check reads the log's serialized bytes back with DataUtil.
 */
package de.zenredor.cachetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.junit.Test;

import de.zenredor.support.DataUtil;

/**
 * GpxParser's rules: where each value lands, logs, travel bugs, namespaces and the waypoint merge.
 */
public class GpxParserTest {

    /**
     * Encodes the XML as UTF-8 and parses it with the given parser, so a caller can pass a parser
     * that already holds caches from an earlier file.
     */
    private static Geocache[] parse(GpxParser parser, String xml) throws Exception {
        return parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void groundspeakValuesArriveWhereTheScreensReadThem() throws Exception {
        // The example file holds three caches; the first carries every Groundspeak field checked
        // below.
        Geocache[] caches = new GpxParser().parse(new FileInputStream("example/caches.gpx"));
        assertEquals(3, caches.length);
        Geocache alpha = caches[0];
        assertEquals("GC1AAA1", alpha.getCode());
        assertEquals("Traditional Cache", alpha.getType());
        assertEquals("Regular", alpha.getSize());
        assertEquals("1.5", alpha.getDifficulty());
        assertEquals("2", alpha.getTerrain());
        assertEquals("magnetic", alpha.getHint());
        assertEquals("A quick one by the [b]fountain[/b].", alpha.getShortDescription());
        assertFalse(alpha.isShortDescriptionHtml());
        // The long description keeps its markup and entities as written, so only the HTML flag
        // tells the screens how to render it.
        assertTrue(alpha.getLongDescription().startsWith("<p>Look behind the bench &amp; under"));
        assertTrue(alpha.isLongDescriptionHtml());
        // the cache's name, not the travel bug's
        assertEquals("Alpha Tradi", alpha.getOwner());
        LogEntry[] logs = alpha.getLogs();
        assertEquals(1, logs.length);
        assertEquals("Found it", logs[0].getType());
        assertEquals("Bob", logs[0].getFinder());
        assertEquals("Quick find, TFTC", logs[0].getText());
        assertEquals("2009-05-01T12:00:00", logs[0].getDate());
        // A cache without logs gives an empty array, not null, since its length is read directly.
        assertEquals(0, caches[1].getLogs().length);

        // an encoded log keeps its flag, which only its stored form carries
        LogEntry encoded = parse(new GpxParser(), "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\"><wpt lat=\"1\" lon=\"2\">"
                + "<name>GC1</name><groundspeak:log xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\">"
                + "<groundspeak:text encoded=\"True\">Shu</groundspeak:text></groundspeak:log></wpt></gpx>")[0].getLogs()[0];
        // The flag is checked through the written form: the log writes three strings and then a
        // boolean, so the test skips the strings and expects the boolean to be true.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoded.write(out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        DataUtil.readString(in);
        DataUtil.readString(in);
        DataUtil.readString(in);
        assertTrue(DataUtil.readBoolean(in));
    }

    @Test
    public void waypointsOfALaterFileMergeIntoTheirCachesOthersAreDropped() throws Exception {
        // The first parse fills the parser with the example's caches; the second parse's result
        // depends on them.
        GpxParser parser = new GpxParser();
        parser.parse(new FileInputStream("example/caches.gpx"));
        Geocache[] caches = parse(parser, "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\">"
                + "<wpt lat=\"52.5\" lon=\"13.4\"><name>S12BBB2</name><desc>Tower</desc><sym>Waypoint</sym></wpt>"
                + "<wpt lat=\"52.5\" lon=\"13.4\"><name>XX9ZZZ9</name><desc>Nobody's</desc></wpt></gpx>");
        // The result is still the three caches of the first file, not the two new waypoints.
        assertEquals(3, caches.length);
        Waypoint[] beta = caches[1].getWaypoints();
        assertEquals(1, beta.length);
        // The waypoint takes its name from the desc element.
        assertEquals("Tower", beta[0].getName());
        assertEquals(0, caches[0].getWaypoints().length + caches[2].getWaypoints().length);
    }

    @Test
    public void legacyNamespaceTurnsMergingOffAndOtherNamespacesAreIgnored() throws Exception {
        // With the au namespace, GA1234 takes its description, hint and logs from au elements, and
        // WP1234 becomes a cache of its own instead of being merged. The x:name and the empty
        // x:wpt, in a foreign namespace, change nothing.
        Geocache[] caches = parse(new GpxParser(), "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\""
                + " xmlns:au=\"http://geocaching.com.au/geocache/1\">"
                + "<wpt lat=\"-33.8\" lon=\"151.2\"><name>GA1234</name><desc>Down under</desc>"
                + "<au:cache><au:description html=\"true\">&lt;b&gt;Hi&lt;/b&gt;</au:description>"
                + "<au:hints>tree</au:hints><au:logs><au:log><au:time>2009-01-02</au:time>"
                + "<au:geocacher>Kim</au:geocacher><au:type>Found</au:type><au:text>ok</au:text></au:log></au:logs>"
                + "</au:cache></wpt>"
                + "<wpt lat=\"-33.9\" lon=\"151.3\"><name>WP1234</name><x:name xmlns:x=\"urn:x\">No</x:name>"
                + "<desc>Stage</desc></wpt><x:wpt xmlns:x=\"urn:x\"/></gpx>");
        assertEquals(2, caches.length);
        assertEquals("WP1234", caches[1].getCode());
        assertEquals("Stage", caches[1].getName());
        // The escaped text is unescaped once, and the html attribute sets the flag.
        assertEquals("<b>Hi</b>", caches[0].getLongDescription());
        assertTrue(caches[0].isLongDescriptionHtml());
        assertEquals("tree", caches[0].getHint());
        assertEquals("Kim", caches[0].getLogs()[0].getFinder());
        assertEquals("2009-01-02", caches[0].getLogs()[0].getDate());
        // waypoints of GPX 1.1 are not read, and their end tags store nothing
        assertEquals(0, parse(new GpxParser(), "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"1\" lon=\"2\"><name>GC1</name></wpt></gpx>").length);
    }
}
