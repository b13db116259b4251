/*
 * Stand-in for the Nokia UI API of a phone, to compile against only. It is kept off the
 * emulator's class path, so the code runs its own fallbacks, as on a phone without this API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /**
     * Fills polygons as fans of triangles on the plain graphics context.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] x, int xOffset, int[] y, int yOffset, int n, int argbColor) {
                // The alpha byte is dropped, unlike the Nokia API, which blends it.
                g.setColor(argbColor & 0xffffff);
                for (int i = 2; i < n; i++) {
                    g.fillTriangle(x[xOffset], y[yOffset], x[xOffset + i - 1], y[yOffset + i - 1], x[xOffset + i],
                            y[yOffset + i]);
                }
            }
        };
    }
}
