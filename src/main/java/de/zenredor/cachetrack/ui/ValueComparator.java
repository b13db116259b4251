/*
 * Wraps one Geocache in item, which must be set before comparing; the list screen passed to the
 * constructor is not kept.
 */
package de.zenredor.cachetrack.ui;

import de.zenredor.support.Ordered;
import de.zenredor.cachetrack.Geocache;
import de.zenredor.cachetrack.Waypoint;

/**
 * Orders items numerically by their difficulty string; a non-numeric difficulty throws
 * NumberFormatException.
 */
final class ValueComparator implements Ordered
{
	public Geocache item;

	ValueComparator(CacheListScreen listScreen)
	{
	}

	public final boolean lessThan(Ordered ordered)
	{
		Waypoint other = ((ValueComparator) ordered).item;
		// Both strings are parsed again on every call; for example, "1.5" against "2" makes
		// lessThan true.
		return Double.parseDouble(this.item.getDifficulty()) < Double.parseDouble(other.getDifficulty());
	}

	public final boolean greaterThan(Ordered ordered)
	{
		Waypoint other = ((ValueComparator) ordered).item;
		return Double.parseDouble(this.item.getDifficulty()) > Double.parseDouble(other.getDifficulty());
	}
}
