/*
 * Stand-in for the JSR-179 Location API of a device, for running in MicroEmulator.
 */
package javax.microedition.location;

/**
 * A position in WGS84 degrees, with the distance and the degree text conversions.
 */
public class Coordinates {

    public static final int DD_MM_SS = 1;
    public static final int DD_MM = 2;

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371000.0;

    private double latitude;
    private double longitude;
    private float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        if (!(latitude >= -90 && latitude <= 90) || !(longitude >= -180 && longitude < 180)) {
            throw new IllegalArgumentException("Coordinates out of range: " + latitude + " " + longitude);
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    /**
     * Great circle distance in metres (haversine).
     */
    public float distance(Coordinates to) {
        // This stub measures on a sphere of mean radius 6371 km. The JSR-179 class measures on the
        // WGS84 ellipsoid, so distances can differ slightly from a device's.
        double dLat = Math.toRadians(to.latitude - latitude);
        double dLon = Math.toRadians(to.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(to.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /**
     * Degrees as "DD:MM.mm" (up to 5 decimals) or "DD:MM:SS.ss" (up to 3 decimals).
     */
    public static String convert(double coordinate, int outputType) {
        if (!(coordinate >= -180 && coordinate < 180) || (outputType != DD_MM && outputType != DD_MM_SS)) {
            throw new IllegalArgumentException("Cannot convert " + coordinate);
        }
        double value = Math.abs(coordinate);
        int decimals = outputType == DD_MM ? 5 : 3;
        long scale = outputType == DD_MM ? 100000L * 60 : 1000L * 3600;
        long units = Math.round(value * scale);
        long degrees = units / scale;
        long rest = units % scale;
        StringBuffer sb = new StringBuffer();
        if (coordinate < 0 && units > 0) {
            sb.append('-');
        }
        sb.append(degrees).append(':');
        if (outputType == DD_MM_SS) {
            long minutes = rest / (1000L * 60);
            sb.append(minutes < 10 ? "0" : "").append(minutes).append(':');
            rest = rest % (1000L * 60);
        }
        long whole = rest / pow10(decimals);
        long fraction = rest % pow10(decimals);
        sb.append(whole < 10 ? "0" : "").append(whole);
        if (fraction > 0) {
            String digits = String.valueOf(pow10(decimals) + fraction).substring(1);
            int end = digits.length();
            while (digits.charAt(end - 1) == '0') {
                end--;
            }
            sb.append('.').append(digits.substring(0, end));
        }
        return sb.toString();
    }

    /**
     * Parses "DD:MM.mm" or "DD:MM:SS.ss", with an optional leading minus, into degrees.
     */
    public static double convert(String coordinate) {
        if (coordinate == null) {
            throw new NullPointerException();
        }
        String text = coordinate;
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        String[] parts = split(text);
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Not a coordinate: " + coordinate);
        }
        int degrees = number(parts[0], false, coordinate).intValue();
        boolean last = parts.length == 2;
        double minutes = number(parts[1], last, coordinate).doubleValue();
        double seconds = last ? 0 : number(parts[2], true, coordinate).doubleValue();
        if (degrees >= 180 || minutes >= 60 || seconds >= 60 || (!last && minutes != Math.floor(minutes))) {
            throw new IllegalArgumentException("Not a coordinate: " + coordinate);
        }
        double value = degrees + minutes / 60 + seconds / 3600;
        return negative ? -value : value;
    }

    private static String[] split(String text) {
        int first = text.indexOf(':');
        int second = first < 0 ? -1 : text.indexOf(':', first + 1);
        if (first < 0) {
            return new String[] {text};
        } else if (second < 0) {
            return new String[] {text.substring(0, first), text.substring(first + 1)};
        }
        return new String[] {text.substring(0, first), text.substring(first + 1, second), text.substring(second + 1)};
    }

    /**
     * Digits, and a decimal point only where a fraction is allowed.
     */
    private static Double number(String part, boolean fraction, String coordinate) {
        boolean digit = false;
        int points = 0;
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if (c == '.' && fraction && i > 0 && ++points == 1) {
                continue;
            } else {
                throw new IllegalArgumentException("Not a coordinate: " + coordinate);
            }
        }
        if (!digit || part.endsWith(".")) {
            throw new IllegalArgumentException("Not a coordinate: " + coordinate);
        }
        return Double.valueOf(part);
    }

    private static long pow10(int n) {
        long p = 1;
        for (int i = 0; i < n; i++) {
            p *= 10;
        }
        return p;
    }
}
