/*
 * Drives the cache screen of the running MIDlet through Emulator. It checks what opening a cache
 * loads, the screen's keys, and adding, editing, projecting and deleting waypoints. It also covers
 * the detail, hint, log and image screens and caches with empty long descriptions. Before each
 * test a map server is started and example files are set up, among them a solver file for GC2BBB2
 * and a map file for GC1AAA1. A 300×600 JPEG named after GC1AAA1 is also written to the emulator's
 * Others folder. Results are read from private fields and getters by reflection, mostly through
 * the controller's current cache.
 */
package de.zenredor.cachetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 11 to 17: the cache screen, its keys, waypoints, details and images.
 */
public class CacheScreenTest {

    private Emulator emu;

    @Before
    public void start() throws Exception {
        Emulator.startMapServer();
        emu = Emulator.withExample("caches.gpx", "caches-wpts.gpx", "GC2BBB2.slv", "GC1AAA1.ctm");
        // The file name starts with Alpha's cache code; later steps expect it to show up as the
        // image "pic" of Alpha's description.
        ImageIO.write(new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(emu.others, "GC1AAA1_01pic.jpg"));
        emu.startToMenu();
    }

    /**
     * The cache opened last, as the controller holds it.
     */
    private Object cache() throws Exception {
        return Emulator.invoke(emu.controller(), "getCurrentCache");
    }

    private Object[] waypoints() throws Exception {
        return (Object[]) Emulator.invoke(cache(), "getWaypoints");
    }

    @Test
    public void selectingACacheLoadsStagesImagesAndMapFileAndShowsPositionAndDistance() throws Exception {
        // Index 1 of the unsorted list is Beta. It has two waypoints and, from its .slv file, two
        // stages, hence the Solve command. Without a map file, no OSMap loading is offered.
        Canvas screen = emu.openCache(1);
        assertEquals("Beta Multi by Bob, Multi-cache (3/1)", screen.getTitle());
        assertEquals(2, waypoints().length);
        assertEquals("Start", Emulator.invoke(waypoints()[1], "getName"));
        assertEquals(2, ((Object[]) Emulator.invoke(emu.controller(), "getStages")).length);
        assertTrue(emu.labels().contains("Solve"));
        assertFalse(emu.labels().contains("Load OSMap from file"));
        emu.press("Back");
        emu.waitFor("CacheListScreen");
        emu.press("Sort by Name");
        // Sorted by name, index 0 is Alpha. Its .ctm file sets the map file name, and its picture
        // file is appended to the long description as an img element.
        screen = emu.openCacheFromList(0);
        assertEquals("GC1AAA1.ctm", Emulator.invoke(cache(), "getMapFileName"));
        assertTrue(emu.labels().contains("Load OSMap from file"));
        String description = (String) Emulator.invoke(cache(), "getLongDescription");
        assertTrue(description, description.endsWith(
                "<img src=\"file:///E:/Others/GC1AAA1_01pic.jpg\" alt=\"pic\"/><br/>"));
        Canvas canvas = screen;
        // Once a position arrives, the screen reports a fix, a distance between 20 and 150 to
        // Alpha and an accuracy of 10.
        emu.await("a fix", () -> Emulator.field(canvas, "position") != null);
        assertEquals(Boolean.TRUE, Emulator.field(screen, "gpsFix"));
        float distance = ((Float) Emulator.field(screen, "distance")).floatValue();
        assertTrue("distance " + distance, distance > 20 && distance < 150);
        assertEquals(Float.valueOf(10f), Emulator.field(screen, "accuracy"));
    }

    @Test
    public void keysSelectWaypointsZoomCentreTrackAndLight() throws Exception {
        Canvas screen = emu.openCache(0);
        Object main = cache();
        // Alpha has one waypoint, so selection cycles between it and the main waypoint: LEFT picks
        // waypoint 0 and RIGHT returns to the cache.
        emu.key(Canvas.LEFT);
        assertSame(waypoints()[0], Emulator.field(screen, "selectedWaypoint"));
        emu.key(Canvas.RIGHT);
        assertSame(main, Emulator.field(screen, "selectedWaypoint"));
        // UP, UP, DOWN leaves a zoom offset of 1, which GAME_C resets to 0.
        emu.key(Canvas.UP);
        emu.key(Canvas.UP);
        emu.key(Canvas.DOWN);
        assertEquals(Integer.valueOf(1), Emulator.field(screen, "zoomOffset"));
        emu.key(Canvas.GAME_C);
        assertEquals(Integer.valueOf(0), Emulator.field(screen, "zoomOffset"));
        // FIRE steps the target mode through 0, 1, 2 and back to 0; in mode 2 the "Load map"
        // command is offered.
        emu.key(Canvas.FIRE);
        emu.key(Canvas.FIRE);
        assertEquals(Integer.valueOf(2), Emulator.field(screen, "targetMode"));
        assertTrue(emu.labels().contains("Load map"));
        emu.key(Canvas.FIRE);
        assertEquals(Integer.valueOf(0), Emulator.field(screen, "targetMode"));
        Object tracker = Emulator.field(screen, "locationTracker");
        // GAME_D toggles the tracker's active flag, and GAME_A sets the backlight level to 1.
        emu.key(Canvas.GAME_D);
        assertEquals(Boolean.FALSE, Emulator.invoke(tracker, "isActive"));
        emu.key(Canvas.GAME_D);
        assertEquals(Boolean.TRUE, Emulator.invoke(tracker, "isActive"));
        emu.key(Canvas.GAME_A);
        assertEquals(Integer.valueOf(1), Emulator.field(screen, "backlightLevel"));
    }

    @Test
    public void addEditProjectAndDeleteWaypoints() throws Exception {
        Canvas screen = emu.openCache(0);
        emu.await("a fix", () -> Emulator.field(screen, "position") != null);
        // Add waypoint puts the new waypoint into the cache at once, as waypoints()[1], and fills
        // the form with the current position.
        emu.press("Add waypoint");
        Form form = (Form) emu.waitFor("WaypointEditForm");
        Object added = waypoints()[1];
        assertEquals("52:31.1", ((TextField) form.get(0)).getString().substring(0, 7));
        ((TextField) form.get(0)).setString("52 31.5");
        emu.press("Ok");
        // Degrees and minutes must be split by ':'. "52 31.5" is rejected with an error alert,
        // after which the same form comes back.
        Alert error = emu.waitForAlert("Error");
        assertEquals("Invalid coordinates.", error.getString());
        emu.press("OK");
        emu.waitFor("WaypointEditForm");
        ((TextField) form.get(0)).setString("52:31.5");
        ((TextField) form.get(1)).setString("13:24.3");
        ((TextField) form.get(2)).setString("Bench");
        emu.press("Ok");
        emu.waitFor("TrackMapCanvas");
        // The degree-minute text is stored as decimal degrees: 52 + 31.5/60 = 52.525 and 13 +
        // 24.3/60 = 13.405.
        assertEquals("52.525", Emulator.invoke(added, "getLatitude"));
        assertEquals("13.405", Emulator.invoke(added, "getLongitude"));
        assertEquals("Bench", Emulator.invoke(added, "getName"));

        emu.key(Canvas.LEFT);
        emu.press("Edit waypoint");
        emu.waitFor("WaypointEditForm");
        // The projection form takes a bearing of 90 and a distance of 100, which moves the
        // waypoint due east only.
        emu.press("Waypoint projection");
        Form projection = (Form) emu.waitFor("ProjectionForm");
        ((TextField) projection.get(0)).setString("90");
        ((TextField) projection.get(1)).setString("100");
        emu.press("Ok");
        emu.waitFor("WaypointEditForm");
        double lon = Double.parseDouble((String) Emulator.invoke(added, "getLongitude"));
        // The expected shift is 100 m over the length of one degree of longitude at 52.525°, about
        // 0.001478°, checked within 0.00002°.
        assertEquals(13.405 + 100 / (111195.08 * Math.cos(Math.toRadians(52.525))), lon, 0.00002);
        // The form shows the result in degrees and minutes: 24.3 + 0.001478 × 60 ≈ 24.38869.
        assertEquals("13:24.38869", ((TextField) form.get(1)).getString());

        emu.press("Back");
        emu.waitFor("TrackMapCanvas");
        emu.press("Delete waypoint");
        // Deleting asks for confirmation. After Yes the waypoint goes and the selection falls back
        // to the main waypoint, which itself cannot be deleted.
        emu.waitForAlert("Confirm");
        emu.press("Yes");
        emu.waitFor("TrackMapCanvas");
        emu.await("the waypoint to go", () -> waypoints().length == 1);
        assertSame(cache(), Emulator.field(screen, "selectedWaypoint"));
        emu.press("Delete waypoint");
        assertEquals("You can't delete the main waypoint.", emu.waitForAlert("Error").getString());
        emu.press("OK");
        emu.waitFor("TrackMapCanvas");
        emu.press("Edit waypoint");
        emu.waitFor("WaypointEditForm");
        ((TextField) form.get(1)).setString("-122:24.12345");
        emu.press("Ok");
        emu.waitFor("TrackMapCanvas");
        emu.press("Edit waypoint");
        emu.waitFor("WaypointEditForm");
        assertEquals("-122:24.12345", ((TextField) form.get(1)).getString());
    }

    @Test
    public void detailsHintLogsAndImages() throws Exception {
        emu.openCache(0);
        emu.press("Cache details");
        Canvas details = (Canvas) emu.waitFor("CacheDetailScreen");
        String text = (String) Emulator.field(details, "lastText");
        // The detail text starts with the title line, followed by the Geocache summary lines with
        // coordinates in degrees and minutes, and then the short description.
        assertTrue(text, text.startsWith("Alpha Tradi by Anna, Traditional Cache (1.5/2)\nGC1AAA1 Traditional Cache\n"));
        assertTrue(text, text.contains("D 1.5 T 2 Regular\n52:31.2 13:24.3\nA quick one by the fountain.\n"));
        // Image links in the HTML description appear in the text as their labels in parentheses,
        // here "(bench)" and "(pic)".
        assertTrue(text, text.contains("Look behind the bench & under the stone.\n(bench)(pic)"));
        // a bare '&' in text and one inside a tag are kept
        assertEquals("Tom & Jerry, link text", HtmlParser.parse("Tom & Jerry, <a href=\"x?a=1&b=2\">link</a> text").getText());
        assertTrue(emu.labels().contains("Hint"));
        emu.press("Hint");
        // Hint shows the cache hint in an alert and then returns to the details.
        assertEquals("magnetic", emu.waitForAlert("Hint").getString());
        emu.waitFor("CacheDetailScreen");
        emu.press("Logs");
        Canvas logs = (Canvas) emu.waitFor("CacheLogsScreen");
        // Each log is its date, type and finder, then its text, then a blank line.
        assertEquals("2009-05-01 Found it by Bob\nQuick find, TFTC\n\n", Emulator.field(logs, "lastText"));
        emu.press("Back");
        emu.waitFor("CacheDetailScreen");
        emu.press("Show images");
        List images = (List) emu.waitFor("ImageChooser");
        // Both image labels are listed in description order; index 1 is the JPEG written before
        // the test.
        assertEquals(2, images.size());
        assertEquals("pic", images.getString(1));
        images.setSelectedIndex(1, true);
        emu.press("Select");
        Canvas viewer = (Canvas) emu.waitFor("ImageViewer");
        emu.await("the image", () -> Emulator.field(viewer, "scaledImage") != null);
        // One DOWN and one RIGHT each move the scaled image by 32.
        emu.key(Canvas.DOWN);
        emu.key(Canvas.RIGHT);
        assertEquals(Integer.valueOf(32), Emulator.field(viewer, "offsetY"));
        assertEquals(Integer.valueOf(32), Emulator.field(viewer, "offsetX"));
        emu.key(Canvas.GAME_C);
        assertEquals(Boolean.TRUE, Emulator.field(viewer, "fullScreen"));
        // The loaded image is kept in the CacheStore service under its file URL.
        Object store = emu.service("de.zenredor.support.CacheStore");
        assertNotNull(Emulator.invoke(store, "get", "file:///E:/Others/GC1AAA1_01pic.jpg"));
        emu.press("Back");
        emu.waitFor("ImageChooser");
        images.setSelectedIndex(0, true);
        emu.press("Select");
        // Loading the bench image must end in an error alert.
        emu.waitForAlert("Error loading image");
    }

    @Test
    public void cachesWithEmptyLongDescriptionOpenAndShowTheirSummary() throws Exception {
        // A template that String.format fills with the code suffix, the name and the html flag of
        // the empty long description.
        String cache = "<wpt lat=\"48.15\" lon=\"11.6\"><name>GC7M00%s</name><desc>Park %s</desc>"
                + "<groundspeak:cache xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\">"
                + "<groundspeak:short_description html=\"False\">Stamp inside.</groundspeak:short_description>"
                + "<groundspeak:long_description html=\"%s\"></groundspeak:long_description>"
                + "</groundspeak:cache></wpt>";
        emu.file("lakes.gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\">"
                + String.format(cache, "5", "Plain", "False") + String.format(cache, "6", "Html", "True") + "</gpx>");
        // Only GC7M006 gets a picture file, so only its details are expected to contain "(pic)".
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(emu.others, "GC7M006_01pic.jpg"));
        emu.openGpx("lakes.gpx");
        for (int i = 0; i < 2; i++) {
            emu.openCacheFromList(i);
            emu.press("Cache details");
            String text = (String) Emulator.field(emu.waitFor("CacheDetailScreen"), "lastText");
            assertTrue(text, text.contains("\nStamp inside.\n"));
            // Comparing the two booleans ties "(pic)" to the GC7M006 text, and its absence to the
            // other cache.
            assertEquals(text, text.contains("GC7M006"), text.contains("(pic)"));
            // Two Backs lead from the details through the cache screen to the list for the next
            // index.
            emu.press("Back");
            emu.waitFor("TrackMapCanvas");
            emu.press("Back");
        }
    }

    @Test
    public void detailsWithoutHintOfferNoHint() throws Exception {
        emu.openCache(1);
        emu.press("Cache details");
        emu.waitFor("CacheDetailScreen");
        // Beta has no hint and no images, so neither command is offered.
        assertFalse(emu.labels().contains("Hint"));
        assertFalse(emu.labels().contains("Show images"));
    }
}
