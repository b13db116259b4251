/*
 * Checks once, when the class loads, whether the Nokia DirectGraphics class can be found. Callers
 * test isAvailable() before calling fillPolygon, which fills polygons with an ARGB colour, and use
 * another drawing path when it returns false.
 */
package de.zenredor.support;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphicsSupport {

    private static boolean available = false;

    static {
        try {
            // Loading the class by name turns its absence into one of the two caught errors, which
            // leave available false.
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            available = true;
        }
        catch (ClassNotFoundException e) {
        }
        catch (java.lang.NoClassDefFoundError e) {
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    public static void fillPolygon(Graphics g, int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(xPoints, 0, yPoints, 0, nPoints, argbColor);
    }
}
