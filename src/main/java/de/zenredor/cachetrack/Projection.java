package de.zenredor.cachetrack;

import javax.microedition.location.Coordinates;

import de.zenredor.support.MathUtil;

/**
 * Projections: a destination point from bearing and distance, and pixel offsets on the web
 * Mercator plane with 256-pixel tiles. CLDC has no log and no atan, MathUtil supplies them.
 */
public final class Projection {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * The point reached from start along the bearing (degrees from north) after the distance in
     * metres, on a sphere.
     */
    public static Coordinates project(final Coordinates start, final double bearing, final double distance) {
        double lat1 = Math.toRadians(start.getLatitude());
        double lon1 = Math.toRadians(start.getLongitude());
        double theta = Math.toRadians(bearing);
        double delta = distance / EARTH_RADIUS;
        double sinLat2 = Math.sin(lat1) * Math.cos(delta) + Math.cos(lat1) * Math.sin(delta) * Math.cos(theta);
        // atan(s / sqrt(1 - s*s)) equals asin(s), which CLDC lacks.
        double lat2 = MathUtil.atan(sinLat2 / Math.sqrt(1.0 - sinLat2 * sinLat2));
        double lon2 = lon1 + atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(lat1),
                Math.cos(delta) - Math.sin(lat1) * sinLat2);
        // Altitude is taken over unchanged from start.
        return new Coordinates(Math.toDegrees(lat2), Math.toDegrees(lon2), start.getAltitude());
    }

    /**
     * Pixel offset of a position from a reference position at the zoom level: the latitude field
     * of the result holds x (east positive), the longitude field y (south positive).
     */
    public static GeoPoint pixelOffset(final double lon, final double lat, final double refLon,
            final double refLat, final int zoom) {
        // The long shift keeps 1 << zoom exact above zoom 30; zoom 0 gives a 256-pixel world, zoom
        // 1 gives 512.
        double worldSize = 256.0 * (1L << zoom);
        GeoPoint p = new GeoPoint();
        // Example: at zoom 0 a longitude difference of 1.40625 degrees is one pixel.
        p.latitude = (lon - refLon) / 360.0 * worldSize;
        // Reference minus position, so points north of the reference get negative y.
        p.longitude = (mercator(refLat) - mercator(lat)) / (2 * Math.PI) * worldSize;
        return p;
    }

    /**
     * ln(tan(pi/4 + lat/2)) of a latitude in degrees.
     */
    private static double mercator(final double lat) {
        return MathUtil.ln(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double atan2(final double y, final double x) {
        if (x > 0) {
            return MathUtil.atan(y / x);
        } else if (x < 0) {
            // Shifts atan's result into the left half-plane, e.g. atan2(1, -1) = -pi/4 + pi =
            // 3pi/4.
            return MathUtil.atan(y / x) + (y >= 0 ? Math.PI : -Math.PI);
        }
        // For x = 0 the result is +pi/2, or -pi/2 when y is negative; y = 0 also gives pi/2.
        return y >= 0 ? Math.PI / 2 : -Math.PI / 2;
    }
}
