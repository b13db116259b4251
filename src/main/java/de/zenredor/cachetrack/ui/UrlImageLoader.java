/*
 * Background thread that downloads an image for ImageViewer and stores the raw bytes in the
 * viewer's cache under the URL itself. It then decodes them into the viewer's image, builds the
 * screen-fitted copy and makes the viewer current. ImageViewer.loadImage starts it on a cache
 * miss, so the next load of the same URL is served from the cache.
 */
package de.zenredor.cachetrack.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import de.zenredor.support.ChainedException;
import de.zenredor.support.Log;

final class UrlImageLoader extends Thread {
    private final String url;
    private final ImageViewer viewer;

    UrlImageLoader(ImageViewer viewer, String url) {
        this.viewer = viewer;
        this.url = url;
    }

    public final void run() {
        DataInputStream din = null;
        boolean success = true;
        InputConnection c = null;
        try {
            Log.debug("loading from url");
            c = (InputConnection) Connector.open(url);

            din = c.openDataInputStream();

            byte[] buf = new byte[4096];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int r = 0;
            // Reads 4096-byte chunks until read reports no more data, so the whole body is in
            // memory before decoding.
            do {
                r = din.read(buf, 0, buf.length);
                if (r > 0) {
                    out.write(buf, 0, r);
                }
            } while (r > 0);
            out.flush();
            out.close();

            byte[] bytes = out.toByteArray();
            // The bytes are kept for ten days, twice as long as the fitted copy, under the key
            // loadImage looks up first.
            ImageViewer.getCache(viewer).put(url, bytes, 10 * 86400000L);

            // The image must be set before scaleToScreen, which reads its size for the ratio.
            ImageViewer.setImage(viewer, Image.createImage(bytes, 0, bytes.length));
            Log.debug("loaded image from url");
            ImageViewer.scaleToScreen(viewer, url);

        } catch (IOException e) {
            success = false;
            Log.logException("Imageloading", e);
            // The alert times out after 5000 ms and then leads to the viewer.
            Alert alert = new Alert("Error loading image", "An error occured while loading the image.", null, AlertType.ERROR);
            alert.setTimeout(5000);
            ImageViewer.getCacheTrack(viewer).getDisplay().setCurrent(alert, viewer);
        } catch (ChainedException e) {
            // A ChainedException from the cache put is only logged. Decoding and scaling are
            // skipped, but success stays true, so the viewer is still shown.
            Log.logException("Imageloading", e);

        } finally {
            if (din != null) {
                try {
                    din.close();
                } catch (IOException e) {
                    Log.logException("Imageloading", e);
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    Log.logException("Imageloading", e);
                }
            }
            // After an IOException the error alert is current and leads to the viewer itself.
            if (success) {
                ImageViewer.getCacheTrack(viewer).getDisplay().setCurrent(viewer);
            }
        }
    }
}
