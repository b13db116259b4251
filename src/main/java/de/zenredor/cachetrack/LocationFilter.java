/*
 * Wraps another LocationListener. When enabled, it forwards only readings whose quality value is
 * at most 20 percent above the lowest of the last ten. Otherwise it repeats the last forwarded
 * fix, marked invalid. While disabled, every reading passes through unchanged.
 */
package de.zenredor.cachetrack;

import javax.microedition.location.Coordinates;

/**
 * Einfacher Filter fuer unbrauchbare Positionen.
 */
public final class LocationFilter implements LocationListener {
    private LocationListener l;
    private boolean enabled;
    private Coordinates lastC;
    private String lastN;
    private float lastA;
    /**
     * Ring buffer of recent quality values, seeded with Float.MAX_VALUE so unfilled slots never
     * win the minimum.
     */
    private float[] recentA = new float[10];
    private int index = 0;  

    public LocationFilter(final LocationListener l) {
        this.l = l;
        for (int i = 0; i < recentA.length; i++) {
            recentA[i] = Float.MAX_VALUE;
        }
    }
    
    public final void onLocation(final Coordinates c, final String name, final float quality, final boolean validFix) {
        // Each reading is recorded even while disabled, so enabling starts with a filled history.
        recentA[index++] = quality;
        index %= recentA.length;
        if (!this.enabled) {
            lastA = quality;
            lastC = c;
            lastN = name;
            l.onLocation(c, name, quality, validFix);
            return;
        }
        float qualityCompare = Float.MAX_VALUE;
        for (int i = 0; i < recentA.length; i++) {
            qualityCompare = Math.min(recentA[i], qualityCompare);
        }
        // E.g. a best recent value of 10.0 gives a limit of 12.0, so a reading of 13.0 is
        // replaced.
        qualityCompare *= 1.2f;
        if (quality <= qualityCompare) {
            lastA = quality;
            lastC = c;
            lastN = name;
            l.onLocation(c, name, quality, true);
        } else {
            // If nothing has been forwarded yet, lastC and lastN are still null and are passed on
            // as such.
            l.onLocation(lastC, lastN, lastA, false);
        }
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }       

}
