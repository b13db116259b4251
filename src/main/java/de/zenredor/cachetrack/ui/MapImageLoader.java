/*
 * Downloads a map image over HTTP on a background thread, stores the raw bytes in the canvas's
 * image cache under the given key and asks the canvas to redraw. An IOException shows a
 * five-second error alert over the canvas; otherwise the canvas is made current when the download
 * finishes.
 */
package de.zenredor.cachetrack.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import de.zenredor.support.ChainedException;
import de.zenredor.support.Log;
import de.zenredor.cachetrack.MapKey;

/**
 * Downloads one map tile image, stores its bytes under mapKey and triggers a redraw.
 */
final class MapImageLoader
extends Thread {

    private final MapKey mapKey;
    private final TrackMapCanvas owner;
    private final String url;
    
    MapImageLoader(TrackMapCanvas owner, String url, MapKey mapKey) {
        this.owner = owner;
        this.url = url;
        this.mapKey = mapKey;
    }
    
    public final void run() {
        DataInputStream in = null;
        // success starts true and only an IOException clears it, so after a logged
        // ChainedException the canvas is still shown.
        boolean success = true;
        HttpConnection con = null;
        try {
            Log.debug("loading map from url");
            con = (HttpConnection) Connector.open(this.url);
            in = con.openDataInputStream();
            byte[] buffer = new byte[1024*4];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;
            // Reads 4 KB chunks until read returns zero or -1 at the end of the stream, collecting
            // the whole image in memory.
            do {
                read = in.read(buffer, 0, buffer.length);
                if (read > 0) {
                    baos.write(buffer, 0, read);
                }
            } while (read > 0);
            baos.flush();
            baos.close();
            byte[] buf = baos.toByteArray();
            TrackMapCanvas.getMapImageCache(this.owner).store(this.mapKey, buf);
            Log.debug("loaded map image from url");
            TrackMapCanvas.triggerMapUpdate(this.owner);
        }
        catch (IOException e) {
            // Clearing success keeps the finally block from replacing the error alert with the
            // canvas.
            success = false;
            Log.logException("Imageloading", e);
            Alert error = new Alert("Error loading map image", "An error occured while loading the map.", null, AlertType.ERROR);
            error.setTimeout(5000);
            TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(error, this.owner);
        } catch (ChainedException e) {
            Log.logException("Imageloading", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (IOException e) {
                Log.logException("Imageloading, closing stream.", e);
            }
            if (success) {
                TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(this.owner);
            }
        }
    }
}
