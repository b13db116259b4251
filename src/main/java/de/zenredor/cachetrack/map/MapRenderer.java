/*
 * Draws a map's ways onto a Graphics context, centered on a given position and zoom. On first use
 * it projects every node to pixel coordinates at zoom 20 around the current center and caches them
 * on the map. Later calls reuse that projection, shift it by the pixel offset between the new
 * center and the cached one, then scale it down to the requested zoom by bit shifting. Each way is
 * tested against the clip rectangle as a whole, looked up in the style table by its type, and
 * drawn either as a thick line or as a filled polygon.
 */
package de.zenredor.cachetrack.map;

import de.zenredor.cachetrack.GeoPoint;
import de.zenredor.cachetrack.Projection;
import de.zenredor.support.DirectGraphicsSupport;
import de.zenredor.support.Log;
import de.zenredor.support.ObjectHashtable;
import de.zenredor.support.PolygonFiller;
import de.zenredor.support.ThickLine;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Draws map data onto a graphics context.
 *
 */
public final class MapRenderer {
		/**
		 * Hard coded drawing style: way type, color, fill as polygon,
		 * base line width, flag.
		 */
	    private static final Object[][] STYLES = new Object[][] {
	            {new Integer(1), new Integer(0x008800), Boolean.TRUE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(2), new Integer(0xff8888), Boolean.TRUE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(3), new Integer(0xff7777), Boolean.TRUE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(4), new Integer(0xffaaaa), Boolean.TRUE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(8), new Integer(0xffccaa), Boolean.TRUE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(5), new Integer(0xffccaa), Boolean.TRUE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(6), new Integer(0xffccaa), Boolean.TRUE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(7), new Integer(0x77ff77), Boolean.TRUE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(70), new Integer(0x8888ff), Boolean.TRUE, new Integer(1), Boolean.TRUE},
	            {new Integer(71), new Integer(0x8888ff), Boolean.FALSE, new Integer(2), Boolean.TRUE},

	            {new Integer(30), new Integer(0x000000), Boolean.FALSE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(31), new Integer(0xffff00), Boolean.FALSE, new Integer(2),
	                    Boolean.TRUE},
	           {new Integer(45), new Integer(0xffff66), Boolean.FALSE, new Integer(2),
	                    Boolean.TRUE},
	            {new Integer(32), new Integer(0x88ff88), Boolean.FALSE, new Integer(3),
	                    Boolean.TRUE},
	            {new Integer(33), new Integer(0x000000), Boolean.FALSE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(34), new Integer(0x000000), Boolean.FALSE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(35), new Integer(0x333333), Boolean.FALSE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(36), new Integer(0xff6666), Boolean.FALSE, new Integer(2),
	                    Boolean.TRUE},
	            {new Integer(37), new Integer(0x000000), Boolean.FALSE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(38), new Integer(0x000000), Boolean.FALSE, new Integer(1),
	                    Boolean.FALSE},
	            {new Integer(60), new Integer(0x777777), Boolean.FALSE, new Integer(2),
	                    Boolean.FALSE},
	            {new Integer(39), new Integer(0x000000), Boolean.FALSE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(40), new Integer(0x1111ff), Boolean.FALSE, new Integer(6),
	                    Boolean.FALSE},
	            {new Integer(41), new Integer(0x00ff00), Boolean.FALSE, new Integer(1),
	                    Boolean.FALSE},
	            {new Integer(42), new Integer(0xffff66), Boolean.FALSE, new Integer(2),
	                    Boolean.FALSE},
	            {new Integer(43), new Integer(0x000000), Boolean.FALSE, new Integer(1),
	                    Boolean.FALSE},
	            {new Integer(44), new Integer(0x000000), Boolean.FALSE, new Integer(1),
	                    Boolean.TRUE},
	            {new Integer(80), new Integer(0xff5555), Boolean.TRUE, new Integer(1), Boolean.TRUE},

	            {new Integer(72), new Integer(0x8888ff), Boolean.TRUE, new Integer(1), Boolean.TRUE},

	    };

	    /**
	     * To look up styles
	     */
	    private static Hashtable STYLE_BY_ID = new Hashtable();

	    static {
	        // Indexes the rows by their first column. Integer compares by value, so a lookup with
	        // a new Integer of the way type finds the row. Every type in the table is distinct, so
	        // no row overwrites another.
	        for (int i = 0; i < STYLES.length; i++) {
	            STYLE_BY_ID.put(STYLES[i][0], STYLES[i]);
	        }
	    }
	    

	    public static void drawMap(final MapData map, final double longitude,
			final double latitude, final int zoomLevel, final int screenWidth,
			final int screenHeight, final Graphics g) {

		// Projection happens once per map object. The center passed on this first call becomes the
		// map's reference center and is stored right after.
		if (map.getProjected() == null) {
			ObjectHashtable nodesById = map.getNodes();
			ObjectHashtable projectedNodes = new ObjectHashtable();

			GeoPoint pos;
			Node node;
			Enumeration nodes = nodesById.elements();
			while (nodes.hasMoreElements()) {
				node = (Node) nodes.nextElement();
				// The result of pixelOffset carries x in its latitude field and y in its longitude
				// field, which is why those fields feed X and Y here and further down.
				pos = Projection.pixelOffset(node.getLongitude(),
						node.getLatitude(), longitude, latitude, 20);
				ProjectedPoint pp = new ProjectedPoint();
				pp.setX(pos.latitude);
				pp.setY(pos.longitude);
				// Keyed by the node's own id rather than by the table key, because ways look nodes
				// up by id.
				projectedNodes.put(new Long(node.getId()), pp);
			}
			map.setProjected(projectedNodes);
			map.setLatitude(latitude);
			map.setLongitude(longitude);
		}

		GeoPoint offset;

		// This is the pixel offset, at zoom 20, of the current center from the map's reference
		// center. Subtracting it re-centers the cached projection without reprojecting.
		offset = Projection.pixelOffset(longitude, latitude, map.getLongitude(),
				map.getLatitude(), 20);
		// This is now the position of this map on the screen.
		int offX = (int) offset.latitude;
		int offY = (int) offset.longitude;
		
		// Information about the node that will be looked up
		// many times later
		ProjectedPoint pp;
        Long nodeId;

        Way way;
        // Create for each way a list of points on the screen.
        for (int w = 0; w < map.getWays().size(); w++) {
            way = (Way) map.getWays().get(w);

            // one point per node.
            int[] xpoints = new int[way.getNodeIds().size()];
            int[] ypoints = new int[way.getNodeIds().size()];
            int x, y;
            // Each zoom step halves pixel distances, so shifting by 20 - zoom scales the zoom-20
            // pixels down. For example, at zoom 17 a point 800 px from the center becomes 100 px.
            // The arithmetic shift rounds negative values toward minus infinity.
            int zDelta = 20 - zoomLevel;
            for (int n = 0; n < xpoints.length; n++) {
                nodeId = (Long) way.getNodeIds().elementAt(n);
                // Every node id in a way is expected to have a projected point.
                pp = (ProjectedPoint) map.getProjected().get(nodeId);

                x = (((int) pp.getX()) - offX) >> zDelta;
                y = (((int) pp.getY()) - offY) >> zDelta;

                // screenWidth and screenHeight act as the screen position of the center.
                // TileRenderer passes half the image size.
                xpoints[n] = x + screenWidth;
                ypoints[n] = y + screenHeight;
            }

            // Now check the clipping area for the whole way.
            int cliprange = (1);
            // Bit flags per axis, ORed over all points of the way: 1 left, 4 right, 16 inside
            // horizontally; 2 above, 8 below, 32 inside vertically.
            int clip = 0;
            if (true) {
                int clipRight = g.getClipX() + g.getClipWidth();
                int clipLeft = g.getClipX();
                int clipTop = g.getClipY();
                int clipBottom = g.getClipY() + g.getClipHeight();
                for (int n = 0; n < xpoints.length; n++) {
                    // left
                    if (xpoints[n] < clipLeft) {
                        clip = clip | (1 * cliprange);

                        // right
                    } else if (xpoints[n] > clipRight) {
                        clip = clip | (4 * cliprange);

                    } else {
                        // inside
                        clip = clip | (16 * cliprange);
                    }

                    // top
                    if (ypoints[n] < clipTop) {
                        clip = clip | (2 * cliprange);

                        // bottom
                    } else if (ypoints[n] > clipBottom) {
                        clip = clip | (8 * cliprange);

                    } else {
                        // inside
                        clip = clip | (32 * cliprange);
                    }
                }
            }

            // A way is drawn if any point is inside the clip range on either axis, or if its
            // points straddle the clip on one axis. For example, a way with x values -5 and 300 on
            // a clip from 0 to 240 sets bits 1 and 4 and is drawn even though no point is inside.
            boolean doIt = false;
            // if inside one the clipping checks this is true and
            // it will be displayed

            if (((clip & (1 * cliprange)) > 0) && ((clip & (4 * cliprange)) > 0)) {
                // if points lie both left and right of the clip area
                doIt = true;
            }

            if (((clip & (2 * cliprange)) > 0) && ((clip & (8 * cliprange)) > 0)) {
                // if points lie both above and below the clip area
                doIt = true;
            }
            if (((clip & (16 * cliprange)) > 0) || ((clip & (32 * cliprange)) > 0)) {
                // if one inside on the dimension
                doIt = true;

            }

            if (doIt) {

                
                Object[] style;
                // Ways whose type has no row are logged and skipped.
                style = (Object[]) STYLE_BY_ID.get(new Integer(way.getType()));

                if (style == null) {
                    Log.debug("No style found for wayStyle " + way.getType());
                } else {
                    int lineWidth;

                    g.setColor(((Integer) style[1]).intValue());
                    lineWidth = ((Integer) style[3]).intValue();
                    boolean strawMap = ((Boolean) style[4]).booleanValue();

                    // The base width grows with zoom: base 2 at zoom 16 gives 6. At zoom 13 or
                    // below the product is zero or negative and is raised to 1.
                    lineWidth = lineWidth * (zoomLevel - 13);
                    if (lineWidth <= 0) {
                        lineWidth = 1;
                    }

                    // Only ways that are neither styled for fill nor closed are drawn as lines. A
                    // closed way is filled even when its style says no fill.
                    if (!Boolean.TRUE.equals(style[2]) && (!way.isClosed())) {

                        // not a polygon

                        // Draw normal way
                        ThickLine.drawThickLine(g,
                                xpoints, ypoints, xpoints.length, lineWidth);

                    } else {

                        if (DirectGraphicsSupport.isAvailable()) {
                            // The color is ORed with 0xff000000 so the direct graphics fill is
                            // opaque. Without that support, a software filler is used instead.
                            DirectGraphicsSupport.fillPolygon(g, xpoints, 0,
                                    ypoints, 0, xpoints.length, 0xff000000 | g.getColor());
                        } else {
                            PolygonFiller.fillPolygon(g, xpoints, ypoints);
                        }
                        
                    }

                }
            }
        }
	}

}
