/*
 * Draws a polyline of a given thickness as filled four-corner shapes. Each segment becomes a
 * rectangle centred on the line. At each joint, two more shapes join the new segment's start
 * corners to the previous segment's end corners to cover the gap there. Shapes are filled through
 * DirectGraphicsSupport when it is available, otherwise through PolygonFiller. Thickness 1 uses
 * plain drawLine instead.
 */
package de.zenredor.support;

import javax.microedition.lcdui.Graphics;

/**
 **************************************************
 * Class to draw thick lines around corners
 */
public final class ThickLine
{
    public static void drawThickLine(Graphics g, int xArray[], int yArray[], int count, int thickness)
    {
        int X1, Y1;
        int X2, Y2;
        int rXs[] = new int[4];
        int rYs[] = new int[4];
        Point currLR[] = null;
        Point prevLR[] = null;

        // count points make count-1 segments, so fewer than two points draw nothing.
        for(int i=1; i<count; i++)
        {
            // Line X1 Y1 - X2 Y2 - thickness
            X1 = xArray[i-1]; Y1 = yArray[i-1]; X2 = xArray[i]; Y2 = yArray[i];
            if(thickness == 1)
            {
               g.drawLine(X1, Y1, X2, Y2);
               // At thickness 1 only the end point is stored, and the joint code below never reads
               // it.
               currLR = new Point[]{new Point(X2, Y2), new Point(X2,Y2)};
            }
            else
            {
                int dx = X2-X1;
                int dy = Y2-Y1;
                // Half the thickness per unit of line length
                double d = ((double)thickness) / (2*Math.sqrt(dx*dx + dy*dy)); 
                // (-dy, dx) scaled by d is the perpendicular offset of length thickness/2. For
                // segment (0,0)-(10,0) with thickness 4, d = 4/20 = 0.2 and the offset is (0, 2),
                // giving corners (0,2), (0,-2), (10,-2) and (10,2).
                double frX1 = -d * dy;
                double frY1 = d * dx;
                // Adding or subtracting 0.5 before the int cast, which truncates toward zero,
                // rounds half away from zero.
                frX1 = frX1>0.0 ? frX1 + 0.5 : frX1 - 0.5;
                frY1 = frY1>0.0 ? frY1 + 0.5 : frY1 - 0.5;
                int lrX2 = (int)frX1; int lrY2 = (int)frY1;
                rXs[0] = X1 + lrX2; rYs[0] = Y1 + lrY2;
                rXs[1] = X1 - lrX2; rYs[1] = Y1 - lrY2;
                rXs[2] = X2 - lrX2; rYs[2] = Y2 - lrY2;
                rXs[3] = X2 + lrX2; rYs[3] = Y2 + lrY2;
                // The end corners are used again in the next iteration
                currLR = new Point[]{new Point(rXs[3], rYs[3]), new Point(rXs[2], rYs[2])};
                // fill rect 
                fillQuad(g, rXs, rYs, 4);
                if(prevLR != null)
                {
                    // Corners 0 and 1, the new segment's start, stay in place. Corners 2 and 3
                    // take the previous segment's end corners, first in one order and then
                    // swapped, which fills two shapes across the joint.
                    rXs[3] = prevLR[0].x;
                    rXs[2] = prevLR[1].x;
                    rYs[3] = prevLR[0].y;
                    rYs[2] = prevLR[1].y;
                    fillQuad(g, rXs, rYs, 4);
                    rXs[2] = prevLR[0].x;
                    rXs[3] = prevLR[1].x;
                    rYs[2] = prevLR[0].y;
                    rYs[3] = prevLR[1].y;
                    fillQuad(g, rXs, rYs, 4);
                }
            }
            prevLR = currLR;
        }
    }

    private static void fillQuad(Graphics g, int xs[], int ys[], int count)
    {
        // fillPolygon is passed a fixed count of 4 rather than count, and the current colour is
        // made opaque by setting the alpha byte.
        if(DirectGraphicsSupport.isAvailable()) {
            // the calc expects 0xff for opaque, in MSB, otherwise it
            // does funny things
            DirectGraphicsSupport.fillPolygon(g, xs, 0, ys, 0, 4, 0xff000000 | g.getColor());
        }
        else {
            PolygonFiller.fillPolygon(g, xs, ys);
        }
    }
}
