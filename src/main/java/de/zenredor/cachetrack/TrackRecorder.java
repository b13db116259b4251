package de.zenredor.cachetrack;

import java.util.Vector;

import javax.microedition.location.Coordinates;

/**
 * The track recorder. While it records, the tracker hands it every valid fix.
 */
public final class TrackRecorder {

    /**
     * All recorder state lives in this object; configure replaces it.
     */
    private Settings settings = new Settings();

    public final Settings getSettings() {
        return settings;
    }

    /**
     * Takes over a saved state, as recovery restores it.
     */
    public final void configure(final Settings settings) {
        // Vectors got from getPoints before this call still refer to the old state.
        this.settings = settings;
    }

    public final void startRecording() {
        settings.setRecording(true);
    }

    public final void stopRecording() {
        settings.setRecording(false);
    }

    public final boolean isRecording() {
        return settings.isRecording();
    }

    /**
     * Drops all recorded points.
     */
    public final void reset() {
        // The recording flag is kept; a running recording continues with an empty track.
        settings.getPoints().removeAllElements();
    }

    public final Vector getPoints() {
        return settings.getPoints();
    }

    /**
     * Adds a point to the track, but only while recording.
     */
    public final void addPoint(final Coordinates coordinates) {
        // Points arriving while not recording are dropped.
        if (settings.isRecording()) {
            settings.getPoints().addElement(new TrackPoint(coordinates));
        }
    }
}
