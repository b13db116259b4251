/*
 * Holds one recorded position; TrackRecorder creates it, Settings stores it and KmlWriter reads
 * its Coordinates.
 */
package de.zenredor.cachetrack;

import javax.microedition.location.Coordinates;

/**
 * One recorded position of a track.
 */
public final class TrackPoint {

    private final Coordinates coordinates;

    public TrackPoint(final Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public final Coordinates getCoordinates() {
        return coordinates;
    }
}
