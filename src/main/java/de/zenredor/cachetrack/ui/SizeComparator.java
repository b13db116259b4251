/*
 * Ordered wrapper around a geocache held in the public item field, which the caller sets. It
 * compares caches by size rank, from Other through Micro, Small and Regular to Large.
 */
package de.zenredor.cachetrack.ui;

import de.zenredor.support.Ordered;
import de.zenredor.cachetrack.Geocache;

final class SizeComparator implements Ordered {
    public Geocache item;

    SizeComparator(CacheListScreen outer) {
    }

    public final boolean lessThan(Ordered other) {
        SizeComparator b = (SizeComparator) other;
        Geocache cb = b.item;
        if (sizeRank(item) < sizeRank(cb)) {
            return true;
        }
        return false;
    }

    public final boolean greaterThan(Ordered other) {
        SizeComparator b = (SizeComparator) other;
        Geocache cb = b.item;
        if (sizeRank(item) > sizeRank(cb)) {
            return true;
        }
        return false;
    }

    private static int sizeRank(Geocache c) {
        // Sizes are trimmed and matched with case. Large and Not chosen share rank 4, and any
        // other text ranks 99, after all known sizes. Equal ranks are neither less nor greater.
        if (c.getSize().trim().equals("Other")) {
            return 0;
        }
        if (c.getSize().trim().equals("Micro")) {
            return 1;
        }
        if (c.getSize().trim().equals("Small")) {
            return 2;
        }
        if (c.getSize().trim().equals("Regular")) {
            return 3;
        }
        if (c.getSize().trim().equals("Large")) {
            return 4;
        }
        if (c.getSize().trim().equals("Not chosen")) {
            return 4;
        }
        return 99;
    }
}
