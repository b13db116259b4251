/*
 * Renders a map into an image and reuses the last image while the view has moved only a little. It
 * returns a frame holding the image and the offset to draw it at. The cached zoom, size and center
 * describe the held image, and clear drops that image so the next call renders anew.
 */
package de.zenredor.cachetrack.map;

import de.zenredor.cachetrack.GeoPoint;
import de.zenredor.cachetrack.Projection;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {

	
    private int zoom;
    private double latitude;
    private double longitude;
    private int width;
    
    private int height;
    
    
    private Image image;
	public TileRenderer() {
		zoom = -1;
		latitude = 0.0;
		longitude = 0.0;
		width = 0;
		height = 0;
		image = null;
	}
	public final void clear() {
        image = null;
    }
	public final OsMapFrame renderTile(MapData mapResult, double latitude, double longitude, int zoom, int width, int height,
			int markerWidth, int markerHeight) {
		OsMapFrame ret = null;
		boolean renderNew = true;
        if (image != null) {
          
            if (this.zoom == zoom && this.width == width && this.height == height) {

                GeoPoint pos = Projection.pixelOffset(longitude, latitude,
                		this.longitude, this.latitude, zoom);
                // Reuse needs an unchanged zoom and size and a pan, in pixels at the current zoom,
                // no larger than half the image minus half the marker on each axis. For example,
                // width 240 and marker width 20 allow 110 px horizontally. The frame offset is the
                // negated pan.
                if (Math.abs(pos.latitude) > width / 2 - markerWidth / 2
                        || Math.abs(pos.longitude) > height / 2 - markerHeight / 2) {
                    renderNew = true;
                } else {
                    renderNew = false;
                    ret = new OsMapFrame(image, -1 * (int) pos.latitude, -1 * (int) pos.longitude);
                }
            }
        }
        
        
        if (renderNew) {
            final Image osmapImage = Image.createImage(width, height);
            Graphics g = osmapImage.getGraphics();
           // Passing half the size puts the requested center in the middle of the image.
           MapRenderer.drawMap(mapResult, longitude,
                    latitude, zoom, width / 2, height / 2, g);
            ret = new OsMapFrame(osmapImage, 0, 0);

            this.zoom = zoom;
            this.latitude = latitude;
            this.longitude = longitude;
            this.height = height;
            this.width = width;
            image = osmapImage;
            
        }
		return ret;
	}

}
