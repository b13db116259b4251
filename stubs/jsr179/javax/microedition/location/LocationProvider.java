/*
 * Stand-in for the JSR-179 Location API of a device, for running in MicroEmulator.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * The position source: replays "latitude longitude" lines from the file that the system property
 * jsr179.positions names, one each interval, then stays at the last one. Without that file it
 * reports readings without a fix.
 */
public class LocationProvider {

    /** Accuracy reported for every replayed position, in metres. */
    private static final float ACCURACY = 10f;

    private final Vector positions = new Vector();
    private Thread replay = null;

    LocationProvider(String fileName) throws LocationException {
        if (fileName == null) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] values = line.trim().split("\\s+");
                    if (values.length >= 2) {
                        positions.addElement(new QualifiedCoordinates(Double.parseDouble(values[0]),
                                Double.parseDouble(values[1]), 0f, ACCURACY, Float.NaN));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new LocationException("Cannot read positions from " + fileName + ": " + e);
        }
    }

    /**
     * The criteria are ignored here; JSR-179 gives null when no provider fits them.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider(System.getProperty("jsr179.positions"));
    }

    /**
     * Starts handing a reading to the listener every interval seconds (1 for -1); null stops it.
     */
    public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout,
            int maxAge) {
        if (replay != null) {
            replay.interrupt();
            replay = null;
        }
        if (listener == null) {
            return;
        }
        // An interval of 0 gives a reading every second here; in JSR-179 it asks for state changes
        // only.
        final long pause = 1000L * (interval > 0 ? interval : 1);
        replay = new Thread(new Runnable() {
            public void run() {
                int next = 0;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(pause);
                        QualifiedCoordinates c = null;
                        if (positions.size() > 0) {
                            c = (QualifiedCoordinates) positions.elementAt(Math.min(next++, positions.size() - 1));
                        }
                        listener.locationUpdated(LocationProvider.this, new Location(c));
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "jsr179-replay");
        replay.setDaemon(true);
        replay.start();
    }
}
