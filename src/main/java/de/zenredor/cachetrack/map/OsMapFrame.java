package de.zenredor.cachetrack.map;

import javax.microedition.lcdui.Image;

/**
 * A rendered map image and the offset at which to draw it.
 */
public final class OsMapFrame {

    /**
     * The frame is fixed after construction.
     */
    private final Image image;
    private final int x;
    private final int y;

    /**
     * x and y are the offset at which the image is drawn.
     */
    public OsMapFrame(final Image image, final int x, final int y) {
        this.image = image;
        this.x = x;
        this.y = y;
    }

    public final Image getImage() {
        return image;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }
}
