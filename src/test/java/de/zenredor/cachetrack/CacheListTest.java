/*
 * Drives the running MIDlet through Emulator to check opening GPX files, the cache list with its
 * icons, sorts and Info alert, and the cache map opened by "Show as waypoints". Before each test
 * the example GPX files are set up and the app is brought to its main menu, so each test starts
 * from the same state. Steps press commands by label and wait for screens by class name. Results
 * are read from private fields and methods by reflection.
 */
package de.zenredor.cachetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 7 to 10: open GPX files, the cache list, its sorts and "Show as waypoints".
 */
public class CacheListTest {

    private Emulator emu;

    @Before
    public void start() throws Exception {
        emu = Emulator.withExample("caches.gpx", "caches-wpts.gpx");
        emu.startToMenu();
    }

    /**
     * Joins the first word of each row: "Alpha Tradi by Anna, ..." gives "Alpha". A row without a
     * space makes substring(0, -1) throw.
     */
    private static String names(List list) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.getString(i).substring(0, list.getString(i).indexOf(' '))).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Reads a static field of the MIDlet class, so the rows can be checked for the very same icon
     * object rather than an equal one.
     */
    private Object icon(String name) throws Exception {
        return emu.midlet().getClass().getField(name).get(null);
    }

    @Test
    public void opensGpxWithWaypointsAndShowsRowsByTypeAndInfo() throws Exception {
        emu.file("more.gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\"><wpt lat=\"52.5\" lon=\"13.4\">"
                + "<name>GC4DDD4</name><desc>Delta Other</desc></wpt></gpx>");
        emu.file("broken.gpx", "<gpx><wpt></gpx>");
        emu.press("Open GPX");
        List files = (List) emu.waitFor("GpxFileListScreen");
        assertEquals(3, files.size());
        emu.press("Back");
        emu.waitFor("MainCanvas");
        // The three files give four caches: three from caches.gpx and Delta from more.gpx, while
        // broken.gpx adds none.
        List list = emu.openGpx("caches.gpx", "more.gpx", "broken.gpx");
        assertEquals(4, list.size());
        emu.press("Sort by Name");
        assertEquals("Alpha Beta Delta Gamma", names(list));
        // After the name sort the icons follow the cache types: Alpha traditional, Beta multi,
        // Delta unknown and Gamma earth.
        assertSame(icon("traditionalCacheIcon"), list.getImage(0));
        assertSame(icon("multiCacheIcon"), list.getImage(1));
        assertSame(icon("unknownCacheIcon"), list.getImage(2));
        assertSame(icon("earthCacheIcon"), list.getImage(3));
        Object[] caches = (Object[]) Emulator.field(list, "caches");
        Object[] waypoints = (Object[]) Emulator.invoke(caches[0], "getWaypoints");
        assertEquals(1, waypoints.length);
        assertEquals("Parking for Alpha", Emulator.invoke(waypoints[0], "getName"));
        // Index 3 is Gamma once sorted by name. The alert title is name, owner, type and
        // difficulty/terrain.
        list.setSelectedIndex(3, true);
        emu.press("Info");
        Alert info = emu.waitForAlert("Gamma Earth by Cleo, Earthcache (2/4.5)");
        assertEquals("Look at the stones of the wall.", info.getString());
    }

    @Test
    public void fileThatDoesNotParseShowsErrorAlert() throws Exception {
        emu.file("broken.gpx", "<gpx><wpt></gpx>");
        emu.loadGpx("broken.gpx");
        emu.waitForAlert("Error");
    }

    @Test
    public void fileWithoutCachesShowsAnEmptyListThatItsCommandsLeaveAlone() throws Exception {
        emu.file("empty.gpx", "<gpx xmlns=\"http://www.topografix.com/GPX/1/0\"></gpx>");
        List list = emu.openGpx("empty.gpx");
        assertEquals(0, list.size());
        // With no rows, Select, Info and Show as waypoints must all leave the list screen current.
        emu.press("Select");
        emu.press("Info");
        emu.press("Show as waypoints");
        emu.settle();
        assertSame(list, emu.current());
    }

    @Test
    public void sortsByEachValueAndByDistanceOnceThereIsAFix() throws Exception {
        List list = emu.openGpx("caches.gpx");
        emu.press("Sort by Difficulty");
        assertEquals("Alpha Gamma Beta", names(list));
        emu.press("Sort by Terrain");
        assertEquals("Beta Alpha Gamma", names(list));
        emu.press("Sort by Container");
        assertEquals("Gamma Beta Alpha", names(list));
        emu.press("Sort by Name");
        assertEquals("Alpha Beta Gamma", names(list));
        emu.press("Sort by Distance");
        // Before any fix, distance sorting is refused with an alert; the test then waits until the
        // list holds a position.
        emu.waitForAlert("No coordinates available");
        emu.press("OK");
        emu.await("a position", () -> Emulator.field(list, "currentCoordinates") != null);
        emu.waitFor("CacheListScreen");
        emu.press("Sort by Distance");
        assertEquals("Alpha Gamma Beta", names(list));
    }

    @Test
    public void showAsWaypointsSelectsZoomsAndOpensACache() throws Exception {
        emu.openGpx("caches.gpx");
        emu.press("Show as waypoints");
        Canvas map = (Canvas) emu.waitFor("CacheMapScreen");
        emu.key(Canvas.LEFT);
        // Selection wraps: from index 0, LEFT gives 2 of the three caches, and two RIGHTs go to 0
        // and then to 1.
        assertEquals(Integer.valueOf(2), Emulator.field(map, "selectedIndex"));
        emu.key(Canvas.RIGHT);
        emu.key(Canvas.RIGHT);
        assertEquals(Integer.valueOf(1), Emulator.field(map, "selectedIndex"));
        emu.key(Canvas.UP);
        emu.key(Canvas.UP);
        // Two UPs raise the zoom offset to 2, DOWN lowers it to 1 and GAME_C resets it to 0.
        assertEquals(Integer.valueOf(2), Emulator.field(map, "zoomOffset"));
        emu.key(Canvas.DOWN);
        assertEquals(Integer.valueOf(1), Emulator.field(map, "zoomOffset"));
        emu.key(Canvas.GAME_C);
        assertEquals(Integer.valueOf(0), Emulator.field(map, "zoomOffset"));
        emu.key(Canvas.FIRE);
        assertEquals(Integer.valueOf(1), Emulator.field(map, "viewMode"));
        emu.await("a distance", () -> ((Float) Emulator.field(map, "distance")).floatValue() > 0);
        float distance = ((Float) Emulator.field(map, "distance")).floatValue();
        // Index 1 is Beta, whose reported distance must lie between 500 and 700.
        assertTrue("distance to Beta " + distance, distance > 500 && distance < 700);
        emu.press("Back");
        emu.waitFor("CacheListScreen");
        emu.press("Show as waypoints");
        emu.waitFor("CacheMapScreen");
        // The reopened map starts again at index 0, so one RIGHT selects Beta and Select opens its
        // cache screen.
        emu.key(Canvas.RIGHT);
        emu.press("Select");
        Canvas cache = (Canvas) emu.waitFor("TrackMapCanvas");
        assertEquals("Beta Multi by Bob, Multi-cache (3/1)", cache.getTitle());
    }
}
