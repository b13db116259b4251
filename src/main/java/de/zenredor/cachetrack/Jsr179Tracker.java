package de.zenredor.cachetrack;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;
import de.zenredor.support.Log;

/**
 * The tracker: takes the positions of the device's JSR-179 location provider and hands them,
 * through a LocationFilter, to the one listener. It is active once created; while the recorder
 * records, each valid fix also becomes a track point.
 */
public final class Jsr179Tracker implements Tracker, Injectable, javax.microedition.location.LocationListener {

    /**
     * Stays null until setListener runs; fixes are then still recorded but reach no listener.
     */
    private LocationFilter filter = null;
    private boolean active = true;
    private TrackRecorder recorder;

    public Jsr179Tracker() {
        try {
            // The empty Criteria accepts any provider; null means none is available, and then no
            // fix ever arrives.
            LocationProvider provider = LocationProvider.getInstance(new Criteria());
            if (provider != null) {
                // a fix every second, default timeout and age
                provider.setLocationListener(this, 1, -1, -1);
            }
        } catch (LocationException e) {
            Log.logException("No location provider", e);
        }
    }

    public final void bindServices(final ServiceLocator serviceLocator) {
        // Until this runs, recorder is null and valid fixes are not recorded.
        recorder = (TrackRecorder) serviceLocator.get(TrackRecorder.class);
    }

    public final synchronized void setListener(final LocationListener aListener) {
        // Each call replaces the previous listener; only one listener is served.
        filter = new LocationFilter(aListener);
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(final boolean aActive) {
        active = aActive;
    }

    /**
     * Without a valid fix the listener gets null coordinates, so it shows that there is none.
     */
    public final void locationUpdated(final LocationProvider provider, final Location location) {
        LocationFilter target;
        // The filter is copied under the lock so the listener is called without holding this
        // monitor.
        synchronized (this) {
            target = filter;
        }
        // While inactive, fixes are neither recorded nor passed on.
        if (!active) {
            return;
        }
        QualifiedCoordinates c = location.isValid() ? location.getQualifiedCoordinates() : null;
        if (c != null && recorder != null) {
            recorder.addPoint(c);
        }
        if (target != null) {
            // Without a fix the accuracy is 0 and the last argument is false.
            target.onLocation(c, "JSR-179", c != null ? c.getHorizontalAccuracy() : 0f, c != null);
        }
    }

    public final void providerStateChanged(final LocationProvider provider, final int newState) {
        Log.debug("Location provider state " + newState);
    }
}
