package de.zenredor.cachetrack.ui;

import de.zenredor.cachetrack.Geocache;
import de.zenredor.cachetrack.Waypoint;
import de.zenredor.support.Ordered;

/**
 * Compares ordered list items holding numeric values.
 */
final class NumericValueComparator implements Ordered {

    /** The item to compare. */
    public Geocache item;

    /**
     * Creates a NumericValueComparator.
     * @param list The list creating the comparator (unused).
     */
    NumericValueComparator(CacheListScreen list) {}

    /**
     * Compares this item to another for ordering.
     * @param other The item to compare to.
     * @return True if this item is less than the object being compared to.
     */
    public final boolean lessThan(Ordered other) {
        // The terrain is parsed from text on every comparison, so a value that is not a number
        // throws NumberFormatException.
        final Waypoint otherItem = ((NumericValueComparator)other).item;
        // Smaller terrain sorts first, for example "1.5" before "12".
        if (Double.parseDouble(item.getTerrain()) < Double.parseDouble(otherItem.getTerrain())) {
            return true;
        }
        return false;
    }

    /**
     * Compares this item to another for ordering.
     *
     * @param other The item to compare to.
     * @return True if this item is greater than the object being compared to.
     */
    public final boolean greaterThan(Ordered other) {
        final Waypoint otherItem = ((NumericValueComparator)other).item;
        // Equal terrains give false here and in lessThan.
        if (Double.parseDouble(item.getTerrain()) > Double.parseDouble(otherItem.getTerrain())) {
            return true;
        }
        return false;
    }
}
