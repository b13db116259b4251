/*
 * Plain mutable holder for one latitude and longitude pair.
 */
package de.zenredor.cachetrack;

public final class GeoPoint {
    public double latitude;
    public double longitude;
}
