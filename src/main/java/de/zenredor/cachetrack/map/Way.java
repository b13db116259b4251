/*
 * Holds one way: its type, which selects the drawing style, whether it is closed, a name, and the
 * ordered ids of its nodes as Long values. write and read handle these fields in the same order:
 * type, closed flag, name, node count, then each id.
 */
package de.zenredor.cachetrack.map;

import de.zenredor.support.DataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One way in a map.
 *
 */
public class Way {

    /**
     * Ids of the nodes in drawing order. The renderer looks each one up in the map's projection.
     */
    private Vector nodeIds;
    private boolean closed;
    private int type;
    private String name;

    public Way() {
        this.nodeIds = new Vector();
    }

    public final Vector getNodeIds() {
        return nodeIds;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final void setClosed(final boolean closed) {
        this.closed = closed;
    }

    public final int getType() {
        return type;
    }

    public final void setType(final int type) {
        this.type = type;
    }

    public final void write(final OutputStream out) throws IOException {
        DataUtil.writeInt(type, out);
        DataUtil.writeBoolean(closed, out);
        DataUtil.writeString(name, out);
        DataUtil.writeInt(nodeIds.size(), out);

        for (int i = 0; i < nodeIds.size(); i++) {
            final Long l = (Long) nodeIds.elementAt(i);
            DataUtil.writeLong(l.longValue(), out);
        }
    }

    public static Way read(final InputStream in) throws IOException {
        final Way way = new Way();
        // Fields are assigned directly, since name and the node list have no setters.
        way.type = DataUtil.readInt(in);
        way.closed = DataUtil.readBoolean(in);
        way.name = DataUtil.readString(in);
        final int size = DataUtil.readInt(in);
        final Vector n = new Vector();
        for (int i = 0; i < size; i++) {
            n.addElement(new Long(Long.parseLong(DataUtil.readString(in))));
        }
        way.nodeIds = n;
        return way;

    }

}
