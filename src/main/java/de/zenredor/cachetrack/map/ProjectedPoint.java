package de.zenredor.cachetrack.map;

/**
 * One point projected for rendering in cartesian coordinates
 * 
 */
public final class ProjectedPoint {

    /**
     * X coordinate.
     */
    private double x;
    /**
     * Y coordinate.
     */
    private double y;

    /**
     * Values are pixel offsets at zoom 20 from the reference position that MapRenderer stores in
     * the MapData.
     */
    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final void setX(final double x) {
        this.x = x;
    }

    public final void setY(final double y) {
        this.y = y;
    }

}
