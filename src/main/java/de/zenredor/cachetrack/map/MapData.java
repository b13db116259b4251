/*
 * Holds one map's nodes, keyed by Long id, and its list of ways. It also holds a screen projection
 * of the nodes, which MapRenderer fills on the first draw together with the center it projected
 * around. write and read handle only nodes and ways, so a map that is read back starts with no
 * projection and the next draw recomputes it. MapCache streams a map through these two methods
 * when storing and loading it.
 */
package de.zenredor.cachetrack.map;

import de.zenredor.support.DataUtil;
import de.zenredor.support.ObjectHashtable;
import de.zenredor.support.ObjectList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Data for one map.
 *
 */
public final class MapData {

    private ObjectHashtable nodes;
    private ObjectList ways;
    /**
     * Maps node id to ProjectedPoint at zoom 20. It is null until the first drawMap and is only
     * meaningful together with latitude and longitude, the center used to build it.
     */
    private ObjectHashtable projected;
    private double latitude;
    private double longitude;

    public final ObjectHashtable getNodes() {
        return nodes;
    }

    public final ObjectList getWays() {
        return ways;
    }

    public final void setNodes(final ObjectHashtable nodes) {
        this.nodes = nodes;
    }

    public final void setWays(final ObjectList ways) {
        this.ways = ways;
    }

    public final ObjectHashtable getProjected() {
        return projected;
    }

    public final void setProjected(final ObjectHashtable projected) {
        this.projected = projected;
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
     * The layout is the node count, then for each node its key followed by the node's own fields,
     * then the way count and each way. read consumes the same sequence.
     */
    public final void write(final OutputStream out) throws IOException {
        DataUtil.writeInt(nodes.size(), out);
        final Enumeration keys = nodes.keys();
        Long key;
        Node node;
        while (keys.hasMoreElements()) {
            key = (Long) keys.nextElement();
            DataUtil.writeLong(key.longValue(), out);
            node = (Node) nodes.get(key);
            node.write(out);
        }

        DataUtil.writeInt(ways.size(), out);
        Way way;
        for (int i = 0; i < ways.size(); i++) {
            way = (Way) ways.get(i);
            way.write(out);
        }
    }

    /**
     * Builds a fresh map whose latitude, longitude and projection stay at their defaults until a
     * draw fills them.
     */
    public static MapData read(final InputStream in) throws IOException {
        final MapData map = new MapData();
        final int size = DataUtil.readInt(in);
        final ObjectHashtable nodes = new ObjectHashtable();
        int i = 0;
        Long key;
        Node node;
        while (i < size) {
            key = new Long(Long.parseLong(DataUtil.readString(in)));
            node = new Node();
            node.setId(Long.parseLong(DataUtil.readString(in)));
            node.setLatitude(Double.parseDouble(DataUtil.readString(in)));
            node.setLongitude(Double.parseDouble(DataUtil.readString(in)));
            nodes.put(key, node);
            i++;
        }
        map.nodes = nodes;

        final ObjectList ways = new ObjectList();
        final int wsize = DataUtil.readInt(in);
        Way way;
        for (i = 0; i < wsize; i++) {
            way = Way.read(in);
            ways.add(way);
        }

        map.ways = ways;

        return map;

    }
}
