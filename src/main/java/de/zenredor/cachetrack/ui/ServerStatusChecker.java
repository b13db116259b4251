/*
 * Checks a server URL in the background behind a wait alert shown over the splash canvas. The
 * whole response body is read. A body starting with "OK" runs onOk and any other body runs onFail;
 * the splash canvas is the screen the alert leads to.
 */
package de.zenredor.cachetrack.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import de.zenredor.support.Log;

final class ServerStatusChecker implements Runnable {
    private final SplashCanvas item;
    private final String url;
    private final Runnable onOk;
    private final Runnable onFail;
    private final CacheTrack app;

    ServerStatusChecker(CacheTrack app, SplashCanvas item, String url, Runnable onOk, Runnable onFail) {
        this.app = app;
        this.item = item;
        this.url = url;
        this.onOk = onOk;
        this.onFail = onFail;
    }

    /**
     * Synchronized, so two runs of the same checker do not overlap.
     */
    public final synchronized void run() {
        DataInputStream din = null;
        try {
            WaitAlert a = new WaitAlert("Checking server.");
            a.showOver(app.getDisplay(), item);

            HttpConnection c = (HttpConnection) Connector.open(url);

            din = c.openDataInputStream();

            byte[] buf = new byte[4096];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int r = 0;
            // Reads 4096-byte chunks until read returns -1 at the end of the stream, or 0.
            do {
                r = din.read(buf, 0, buf.length);
                if (r > 0) {
                    out.write(buf, 0, r);
                }
            } while (r > 0);
            out.flush();
            out.close();

            byte[] bytes = out.toByteArray();
            // ISO-8859-1 maps each byte to exactly one char, so the prefix test works on the raw
            // bytes whatever encoding the body uses.
            String ok = new String(bytes, "ISO-8859-1");
            if (ok.startsWith("OK")) {
                onOk.run();
            } else {
                onFail.run();
            }

        } catch (Exception e) {
            Log.logException("Problem checking state of adseen.", e);
            // A SecurityException, such as a denied network permission, quits the app. Every other
            // failure is treated like an OK answer.
            if (e instanceof SecurityException) {
                app.quit();
            } else {
                onOk.run();
            }
        } finally {
            if (din != null) {
                try {
                    din.close();
                } catch (IOException ex) {
                    Log.logException("Problem checking state of adseen.", ex);
                }
            }
        }

    }
}
