package de.zenredor.support;

/**
 * Interprets a pair of ints (x,y) as a point.
 */
final class Point {

    /**
     * Mutable fields; the caller owns any copy it wants to keep.
     */
    public int x;
    public int y;

    /**
     * Creates a new point from x,y values.
     */
    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

}
