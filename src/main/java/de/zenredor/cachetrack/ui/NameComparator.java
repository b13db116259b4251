package de.zenredor.cachetrack.ui;

import de.zenredor.cachetrack.Geocache;
import de.zenredor.support.Ordered;

/**
 * Compares ordered list items holding geocaches.
 */
final class NameComparator implements Ordered {

    /**
     * The item to compare.
     */
    public Geocache item;

    /**
     * Creates a NameComparator.
     * @param list The list creating the comparator (unused).
     */
    NameComparator(CacheListScreen list) {}

    /**
     * Compares this item to another for ordering.
     * @param other The item to compare to.
     * @return True if this item is less than the object being compared to.
     */
    public final boolean lessThan(Ordered other) {
        // Orders by cache name, not by date: this is less than the other when its name sorts
        // first, as in "Alpha" before "Beta".
        final Geocache otherItem = ((NameComparator)other).item;
        // Equal names give false for both lessThan and greaterThan.
        if (otherItem.getName().compareTo(item.getName()) > 0) {
            // String.compareTo compares UTF-16 code units, so uppercase sorts before lowercase:
            // "Zeta" comes before "alpha".
            return true;
        }
        return false;
    }

    /**
     * Compares this item to another for ordering.
     * @param other The item to compare to.
     * @return True if this item is greater than the object being compared to.
     */
    public final boolean greaterThan(Ordered other) {
        // Mirror of lessThan: true when this name sorts after the other name.
        final Geocache otherItem = ((NameComparator)other).item;
        // The cast throws ClassCastException for any other kind of Ordered. A null item or name
        // throws NullPointerException.
        if (otherItem.getName().compareTo(item.getName()) < 0) {
            return true;
        }
        return false;
    }
}
