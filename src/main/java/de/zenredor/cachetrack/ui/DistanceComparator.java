/*
 * Wraps one Geocache so it can be ordered by distance from a fixed origin; cache must be set
 * before comparing, and the list screen passed in is not kept.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.location.Coordinates;

import de.zenredor.support.Ordered;
import de.zenredor.cachetrack.Geocache;

final class DistanceComparator implements Ordered
{
	public Geocache cache;

	DistanceComparator(CacheListScreen listScreen, Coordinates origin)
	{
		this.origin = origin;
	}

	public final boolean lessThan(Ordered ordered)
	{
		Geocache other = ((DistanceComparator) ordered).cache;
		double otherDistance = other.getCoordinates().distance(this.origin);
		double ownDistance = this.cache.getCoordinates().distance(this.origin);
		// True when the other cache lies farther from the origin, so lessThan means nearer.
		return otherDistance > ownDistance;
	}

	public final boolean greaterThan(Ordered ordered)
	{
		Geocache other = ((DistanceComparator) ordered).cache;
		double otherDistance = other.getCoordinates().distance(this.origin);
		double ownDistance = this.cache.getCoordinates().distance(this.origin);
		return otherDistance < ownDistance;
	}

	private final Coordinates origin;
}
