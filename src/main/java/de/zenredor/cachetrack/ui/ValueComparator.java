package de.zenredor.cachetrack.ui;

import de.zenredor.support.Ordered;
import de.zenredor.cachetrack.Geocache;
import de.zenredor.cachetrack.Waypoint;

/**
 * Orders items numerically by their state string; a non-numeric state throws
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
		return Double.parseDouble(this.item.getState()) < Double.parseDouble(other.getState());
	}

	public final boolean greaterThan(Ordered ordered)
	{
		Waypoint other = ((ValueComparator) ordered).item;
		return Double.parseDouble(this.item.getState()) > Double.parseDouble(other.getState());
	}
}
