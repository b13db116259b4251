package de.zenredor.cachetrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.location.Coordinates;

import de.zenredor.support.DataUtil;

/**
 * State of the track recorder: whether it records, and the points recorded so far.
 */
public final class Settings {

    /**
     * Persisted, so a restored state keeps recording if it was recording when saved.
     */
    private boolean recording = false;
    private Vector points = new Vector();

    public final boolean isRecording() {
        return recording;
    }

    public final void setRecording(final boolean recording) {
        this.recording = recording;
    }

    /**
     * The recorded TrackPoints, oldest first.
     */
    public final Vector getPoints() {
        // Returns the live vector; changes to it change this state directly.
        return points;
    }

    /**
     * Writes the flag, the point count, then latitude and longitude of each point.
     */
    public final void write(final OutputStream out) throws IOException {
        // Order: flag, count, then the coordinate pairs; read walks the same order.
        DataUtil.writeBoolean(recording, out);
        DataUtil.writeInt(points.size(), out);
        for (int i = 0; i < points.size(); i++) {
            Coordinates c = ((TrackPoint) points.elementAt(i)).getCoordinates();
            DataUtil.writeDouble(c.getLatitude(), out);
            DataUtil.writeDouble(c.getLongitude(), out);
        }
    }

    public static Settings read(final InputStream in) throws IOException {
        Settings s = new Settings();
        s.recording = DataUtil.readBoolean(in);
        for (int n = DataUtil.readInt(in), i = 0; i < n; i++) {
            double lat = Double.parseDouble(DataUtil.readString(in));
            double lon = Double.parseDouble(DataUtil.readString(in));
            // Restored points get altitude 0.
            s.points.addElement(new TrackPoint(new Coordinates(lat, lon, 0)));
        }
        return s;
    }
}
