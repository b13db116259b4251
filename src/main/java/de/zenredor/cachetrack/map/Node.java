/*
 * Stores one map point's id and coordinates. write emits the id, latitude and longitude in that
 * order through DataUtil.
 */
package de.zenredor.cachetrack.map;

import de.zenredor.support.DataUtil;

import java.io.OutputStream;

/**
 * Node from OpenStreetMap.
 * 
 *
 */
public final class Node {

    private double latitude;
    private double longitude;
    private long id;

    public final void setId(final long id) {
        this.id = id;
    }

    public final long getId() {
        return id;
    }

    public final void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public final void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    /**
     * MapData.write writes the node's table key before calling this, and MapData.read reads these
     * fields back in the same order.
     */
    public final void write(final OutputStream out) {
        DataUtil.writeLong(id, out);
        DataUtil.writeDouble(latitude, out);
        DataUtil.writeDouble(longitude, out);
    }

}
