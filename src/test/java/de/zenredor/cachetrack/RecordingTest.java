/*
 * Exercises the cache screen's track and export commands on example GPX data, with a solver file
 * copied in under the code GC1AAA1 so that cache has stages. Results are checked in the written
 * KML file, in the landmark store, and after destroying the MIDlet and starting again.
 */
package de.zenredor.cachetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.location.LandmarkStore;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Jobs 18 to 21 and 2: recording, KML and landmark export, leaving the cache screen, and
 * recovery after the MIDlet was destroyed with a cache open.
 */
public class RecordingTest {

    private Emulator emu;

    @Before
    public void start() throws Exception {
        emu = Emulator.withExample("caches.gpx", "caches-wpts.gpx");
        Emulator.copy(new File("example/GC2BBB2.slv"), new File(emu.others, "GC1AAA1.slv"));
        emu.startToMenu();
    }

    private Vector record(Canvas screen) throws Exception {
        emu.press("Start recording");
        assertTrue(emu.labels().contains("Stop recording"));
        // The test relies on getPoints handing out the recorder's live Vector. Both the wait on
        // its size and the later check that Back empties it need that.
        Vector points = (Vector) Emulator.invoke(Emulator.field(screen, "trackRecorder"), "getPoints");
        emu.await("two track points", () -> points.size() >= 2);
        emu.press("Stop recording");
        return points;
    }

    @Test
    public void recordedTrackIsExportedAsKmlOrFailsOnABadFolder() throws Exception {
        Canvas screen = emu.openCache(0);
        Vector points = record(screen);
        assertTrue(emu.labels().contains("Export track"));
        emu.press("Export track");
        emu.waitForAlert("Exported");
        File[] kml = emu.others.listFiles((dir, name) -> name.matches("GC1AAA1\\d{14}\\.kml"));
        assertEquals(1, kml.length);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml[0]);
        // There are four placemarks, and the fourth coordinates element is the track: one
        // longitude,latitude,altitude tuple per recorded point, longitude first as KML orders it.
        assertEquals(4, doc.getElementsByTagName("Placemark").getLength());
        assertEquals("Parking for Alpha", doc.getElementsByTagName("name").item(2).getTextContent());
        String[] track = doc.getElementsByTagName("coordinates").item(3).getTextContent().trim().split("\\s+");
        assertEquals(points.size(), track.length);
        assertEquals("13.404,52.519,0", track[0]);
        // Pointing the current directory at a missing folder keeps the map screen, and the next
        // export reports a write failure instead of Exported.
        Emulator.invoke(emu.midlet(), "setCurrentDirectory", "file:///E:/Missing/");
        emu.waitFor("TrackMapCanvas");
        emu.press("Export track");
        emu.waitForAlert("Unable to write file");
    }

    @Test
    public void waypointsLandInTheLandmarkStoreOnceEachExport() throws Exception {
        emu.openCache(0);
        // Exporting twice and still finding each waypoint once shows that a repeat export adds no
        // duplicates to the category.
        for (int export = 0; export < 2; export++) {
            emu.waitFor("TrackMapCanvas");
            emu.press("Export waypoints as landmarks");
            emu.waitForAlert("Exported");
        }
        // The category is named after the cache code. A null name lists all its landmarks in the
        // order they were added.
        Enumeration e = LandmarkStore.getInstance(null).getLandmarks("GC1AAA1", null);
        Vector names = new Vector();
        while (e.hasMoreElements()) {
            names.addElement(((javax.microedition.location.Landmark) e.nextElement()).getName());
        }
        assertEquals("[Alpha Tradi by Anna, Traditional Cache (1.5/2), Parking for Alpha, Start]", names.toString());
    }

    @Test
    public void backAsksFirstWhenThereArePointsAndClearsThem() throws Exception {
        Canvas screen = emu.openCache(0);
        Vector points = record(screen);
        // With recorded points Back asks first. After Yes, the same Vector the recorder fills must
        // be empty, and a cache opened without recording goes back unasked.
        emu.press("Back");
        emu.waitForAlert("Confirm");
        emu.press("Yes");
        emu.waitFor("CacheListScreen");
        assertEquals(0, points.size());
        emu.openCacheFromList(1);
        emu.press("Back");
        emu.waitFor("CacheListScreen");
    }

    @Test
    public void unsavedCacheStagesVariablesAndTrackComeBackAfterDestroy() throws Exception {
        Canvas screen = emu.openCache(0);
        int recorded = record(screen).size();
        // Destroying with a cache open and a track recorded leaves data that the next start offers
        // to restore.
        emu.destroy();
        emu.start();
        assertEquals("Do you want to get back your unsaved data?", emu.waitForAlert("Confirm").getString());
        emu.press("Yes");
        screen = (Canvas) emu.waitFor("TrackMapCanvas");
        assertEquals("Alpha Tradi by Anna, Traditional Cache (1.5/2)", screen.getTitle());
        Object cache = Emulator.invoke(emu.controller(), "getCurrentCache");
        assertEquals(2, ((Object[]) Emulator.invoke(cache, "getWaypoints")).length);
        assertEquals(1, ((Object[]) Emulator.invoke(cache, "getLogs")).length);
        assertEquals(2, ((Object[]) Emulator.invoke(emu.controller(), "getStages")).length);
        Vector points = (Vector) Emulator.invoke(Emulator.field(screen, "trackRecorder"), "getPoints");
        // At least the points recorded before the destroy come back; the check allows more to have
        // arrived since.
        assertTrue(points.size() >= recorded);
        assertTrue(emu.labels().contains("Export track"));
        emu.press("Back");
        // Leaving through Back and confirming discards the saved state, so the later start shows
        // no alert.
        emu.waitFor("ConfirmAlert");
        emu.press("Yes");
        emu.waitFor("MainCanvas");
        emu.press("Exit");
        emu.start();
        assertFalse(emu.current() instanceof javax.microedition.lcdui.Alert);
    }
}
