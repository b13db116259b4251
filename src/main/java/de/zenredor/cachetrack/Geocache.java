package de.zenredor.cachetrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.location.Coordinates;

import de.zenredor.support.DataUtil;

/**
 * A geocache: its main waypoint with the GPX details, the waypoints that belong to it and the
 * name of its map file.
 */
public class Geocache extends Waypoint {

    /**
     * Holds the waypoints added to this cache in insertion order; duplicates are allowed.
     */
    private Vector waypoints = new Vector();
    private String mapFileName = null;

    /**
     * Takes over all values and logs of the parsed waypoint.
     */
    public Geocache(final Waypoint w) {
        // The coordinate setters are used instead of field assignment so the parsed coordinates
        // are rebuilt from the text.
        setLatitude(w.latitude);
        setLongitude(w.longitude);
        code = w.code;
        name = w.name;
        type = w.type;
        size = w.size;
        available = w.available;
        owner = w.owner;
        hint = w.hint;
        difficulty = w.difficulty;
        terrain = w.terrain;
        longDescriptionHtml = w.longDescriptionHtml;
        shortDescription = w.shortDescription;
        placedBy = w.placedBy;
        longDescription = w.longDescription;
        // The log array is shared with the source waypoint, not copied.
        logs = w.logs;
        shortDescriptionHtml = w.shortDescriptionHtml;
        time = w.time;
    }

    public final void addWaypoint(final Waypoint waypoint) {
        waypoints.addElement(waypoint);
    }

    /**
     * Removes only the first element equal to the argument; an absent waypoint changes nothing.
     */
    public final void removeWaypoint(final Waypoint waypoint) {
        waypoints.removeElement(waypoint);
    }

    public final Waypoint[] getWaypoints() {
        // Returns a fresh array, so callers may change it without touching the cache's list.
        Waypoint[] w = new Waypoint[waypoints.size()];
        waypoints.copyInto(w);
        return w;
    }

    /**
     * The name of the map file in the working directory, or null when there is none.
     */
    public final String getMapFileName() {
        return mapFileName;
    }

    public final void setMapFileName(final String mapFileName) {
        this.mapFileName = mapFileName;
    }

    /**
     * Parses the coordinates again from their text on the next use.
     */
    public final void refresh() {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    /**
     * The lines shown above the descriptions: name, code, type, difficulty, terrain, size and
     * position.
     */
    public final String getSummary() {
        StringBuffer sb = new StringBuffer();
        sb.append(name).append("\n");
        sb.append(code).append(" ").append(type).append("\n");
        // Example line: "D 2.5 T 3 regular" for difficulty 2.5, terrain 3 and size regular.
        sb.append("D ").append(difficulty).append(" T ").append(terrain).append(" ").append(getSize()).append("\n");
        Coordinates c = getCoordinates();
        sb.append(Coordinates.convert(c.getLatitude(), Coordinates.DD_MM)).append(" ");
        sb.append(Coordinates.convert(c.getLongitude(), Coordinates.DD_MM)).append("\n");
        return sb.toString();
    }

    /**
     * Writes the waypoint fields, then the waypoints of this cache and the map file name.
     */
    public final void write(final OutputStream out) throws IOException {
        // Order is fixed: waypoint fields, count, each waypoint, map file name; read expects
        // exactly this order.
        super.write(out);
        DataUtil.writeInt(waypoints.size(), out);
        for (int i = 0; i < waypoints.size(); i++) {
            ((Waypoint) waypoints.elementAt(i)).write(out);
        }
        DataUtil.writeString(mapFileName, out);
    }

    public static Geocache read(final InputStream in) throws IOException {
        // The main waypoint comes first in the stream, then the count of extra waypoints.
        Geocache g = new Geocache(Waypoint.read(in));
        for (int n = DataUtil.readInt(in), i = 0; i < n; i++) {
            g.waypoints.addElement(Waypoint.read(in));
        }
        g.mapFileName = DataUtil.readString(in);
        return g;
    }
}
