package de.zenredor.cachetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import de.zenredor.cachetrack.map.MapData;
import de.zenredor.cachetrack.map.OsmParser;
import de.zenredor.cachetrack.map.RankedWay;
import de.zenredor.cachetrack.map.Way;

/**
 * Jobs 23 to 25: static map images and OSM data from the server and from the map file, on both
 * map screens; MapData's storage and OsmParser's rules.
 */
public class MapsTest {

    private Emulator emu;

    /**
     * The server starts only while http.proxyPort is unset, so it runs once per JVM. Every test
     * then gets a fresh home holding the GPX file and the cache's map file, and starts at the main
     * menu.
     */
    @Before
    public void start() throws Exception {
        Emulator.startMapServer();
        emu = Emulator.inTempHome();
        emu.copyExample("caches.gpx", "GC1AAA1.ctm");
        emu.startToMenu();
    }

    /** Paints the canvas into an image, as the display does, and returns a pixel below its centre. */
    private static int paintCentre(Canvas canvas) throws Exception {
        return paint(canvas, canvas.getWidth() / 2);
    }

    /**
     * Calls the canvas's protected paint on an image of the canvas's size and reads one pixel 10
     * below the vertical middle, without alpha. For a 240x320 canvas and x 120 that is pixel (120,
     * 170).
     */
    private static int paint(Canvas canvas, int x) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, canvas.getHeight() / 2 + 10, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Map commands appear only once a background load ends, so this polls the labels until
     * Emulator.await's 20 second limit.
     */
    private void waitForCommand(String label) throws Exception {
        emu.await("command " + label, () -> emu.labels().contains(label));
    }

    @Test
    public void staticMapIsFetchedCachedAndDrawnOnBothMapScreens() throws Exception {
        Canvas screen = emu.openCache(0);
        emu.key(Canvas.FIRE);
        // Before anything is loaded, the toggle is not offered.
        assertFalse(emu.labels().contains("Map on/off"));
        emu.press("Load map");
        emu.waitFor("TrackMapCanvas");
        waitForCommand("Map on/off");
        emu.press("Map on/off");
        assertEquals(0xd8e8c8, paintCentre(screen));
        // The first key of the cache store starts with "Map15", which shows the downloaded image
        // was stored there.
        Object[] keys = (Object[]) Emulator.invoke(emu.service("de.zenredor.support.CacheStore"), "keys");
        assertTrue(((String) keys[0]).startsWith("Map15"));

        emu.press("Back");
        emu.waitFor("CacheListScreen");
        emu.press("Show as waypoints");
        Canvas overview = (Canvas) emu.waitFor("CacheMapScreen");
        emu.press("Load map");
        emu.waitFor("CacheMapScreen");
        waitForCommand("Map on/off");
        emu.press("Map on/off");
        // On the overview the pixel is read at x 10 instead of the middle.
        assertEquals(0xd8e8c8, paint(overview, 10));

        // a failed download shows its error, which stays until it times out
        String port = System.getProperty("http.proxyPort");
        // No server answers on port 1, so the download fails. The finally block restores the port,
        // because later tests reuse the running server rather than start a new one.
        System.setProperty("http.proxyPort", "1");
        try {
            emu.press("Load map");
            Alert error = emu.waitForAlert("Error loading map image");
            // After half a second and a drained display queue, the same alert must still be
            // showing.
            Thread.sleep(500);
            emu.settle();
            assertSame(error, emu.current());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void osmDataFromTheServerIsStoredDrawnAndFoundAgain() throws Exception {
        Canvas screen = emu.openCache(0);
        assertFalse(emu.labels().contains("OSMap on/off"));
        emu.press("Load OSMap");
        emu.waitFor("TrackMapCanvas");
        waitForCommand("OSMap on/off");
        Object osMap = Emulator.field(screen, "osMap");
        // The server's data gives three ways.
        assertEquals(3, ((Object) Emulator.invoke(Emulator.invoke(osMap, "getWays"), "size")));
        emu.press("OSMap on/off");
        // the building under the cache is drawn in its colour
        assertEquals(0xff5555, paintCentre(screen));
        emu.press("Back");
        emu.waitFor("CacheListScreen");
        // Reopening the cache offers the toggle at once, without loading, so the data was found in
        // storage.
        emu.openCacheFromList(0);
        assertTrue(emu.labels().contains("OSMap on/off"));
    }

    @Test
    public void mapFileIsReadStoredAndShownOrRefusedWithoutItsHeader() throws Exception {
        Canvas screen = emu.openCache(0);
        emu.press("Load OSMap from file");
        emu.waitFor("TrackMapCanvas");
        waitForCommand("OSMap on/off");
        // The map file gives four ways, one more than the server.
        assertEquals(4, ((Object) Emulator.invoke(Emulator.invoke(Emulator.field(screen, "osMap"), "getWays"), "size")));
        emu.press("OSMap on/off");
        assertEquals(0xff5555, paintCentre(screen));
        // Overwrites the map file with a short string instead of its stored form; loading it must
        // then end in the error alert, not a map.
        emu.file("GC1AAA1.ctm", "BZh91AY&SY");
        emu.press("Load OSMap from file");
        emu.waitForAlert("Error loading map");
    }

    @Test
    public void mapDataKeepsNodesAndWaysThroughItsStorage() throws Exception {
        // Parses the example area, writes it and reads it back, then compares the copy with the
        // parsed original.
        MapData map = new OsmParser().parse(new java.io.FileInputStream("example/area.osm"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        MapData read = MapData.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(12, read.getNodes().size());
        de.zenredor.cachetrack.map.Node node = (de.zenredor.cachetrack.map.Node) read.getNodes().get(new Long(7));
        // A delta of 0 requires the coordinates to survive storage exactly.
        assertEquals(52.5195, node.getLatitude(), 0);
        assertEquals(13.403, node.getLongitude(), 0);
        assertEquals(4, read.getWays().size());
        // Ways are compared by index, so storage must also keep their order.
        for (int i = 0; i < 4; i++) {
            Way before = (Way) map.getWays().get(i);
            Way after = (Way) read.getWays().get(i);
            assertEquals(before.getType(), after.getType());
            assertEquals(before.isClosed(), after.isClosed());
            assertEquals(before.getNodeIds(), after.getNodeIds());
        }
    }

    @Test
    public void waysAreRankedByTypeClosedAreasAndLayer() throws Exception {
        // Six one-node ways combine the highway, landuse and area tags with numeric, missing and
        // non-numeric layers; the parse must not fail on the layer "x".
        String xml = "<osm><node id=\"1\" lat=\"1\" lon=\"1\"/>"
                + "<way id=\"1\"><nd ref=\"1\"/><tag k=\"highway\" v=\"tertiary\"/><tag k=\"layer\" v=\"-1\"/></way>"
                + "<way id=\"2\"><nd ref=\"1\"/><tag k=\"landuse\" v=\"forest\"/></way>"
                + "<way id=\"3\"><nd ref=\"1\"/><tag k=\"highway\" v=\"tertiary\"/></way>"
                + "<way id=\"4\"><nd ref=\"1\"/><tag k=\"highway\" v=\"motorway\"/><tag k=\"layer\" v=\"x\"/></way>"
                + "<way id=\"5\"><nd ref=\"1\"/><tag k=\"highway\" v=\"path\"/><tag k=\"area\" v=\"yes\"/></way>"
                + "<way id=\"6\"><nd ref=\"1\"/><tag k=\"layer\" v=\"1\"/><tag k=\"highway\" v=\"tertiary\"/></way></osm>";
        MapData map = new OsmParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        StringBuffer ranks = new StringBuffer();
        int closed = 0;
        for (int i = 0; i < map.getWays().size(); i++) {
            RankedWay way = (RankedWay) map.getWays().get(i);
            ranks.append(way.getRank()).append(' ');
            closed += way.isClosed() ? way.getType() : 0;
        }
        // The ranks come back in ascending order, so this string fixes both each way's rank and
        // where it sits in the list.
        assertEquals("-499 408 508 508 514 608", ranks.toString().trim());
        // the forest (type 1) and the path marked as area (type 38)
        assertEquals(39, closed);
        // Node 1 is kept under its Long id even though only ways refer to it.
        assertNotNull(map.getNodes().get(new Long(1)));
    }
}
