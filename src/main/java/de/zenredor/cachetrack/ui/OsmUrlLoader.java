/*
 * Fetches map data for a bounding-box query from a fixed list of four servers on a background
 * thread, trying them in order until one returns a non-empty body that parses. The parsed map is
 * set on the canvas and cached under the latitude and longitude given to the constructor, and then
 * the canvas commands are refreshed. The outer finally shows the canvas after a success, or a
 * five-second error alert that returns to it after every server has failed.
 */
package de.zenredor.cachetrack.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import de.zenredor.support.ChainedException;
import de.zenredor.support.Log;
import de.zenredor.cachetrack.GenericMapKey;
import de.zenredor.cachetrack.map.OsmParser;

final class OsmUrlLoader extends Thread {
    private final TrackMapCanvas owner;
    private final String query;
    private final double latitude;
    private final double longitude;

    OsmUrlLoader(TrackMapCanvas owner, String query, double latitude, double longitude) {
        this.owner = owner;
        this.query = query;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final void run() {
        boolean success = true;
        try {
            // Each base address ends in bbox=, so query is expected to hold just the bounding-box
            // values.
            String[] urlToUse = new String[]{"http://api.openstreetmap.org/api/0.6/map?bbox=", "http://xapi.openstreetmap.org/api/0.5/map?bbox=", "http://osmxapi.hypercube.telascience.org/api/0.6/map?bbox=", "http://osm.bearstech.com/osmxapi/api/0.5/map?bbox="};
            // try the servers one after another until one delivers data
            for (int i = 0; i < urlToUse.length; i++) {
                // Reset for each server, so only the outcome of the last attempt decides which
                // screen the outer finally shows.
                success = true;
                InputStream osmIn = null;
                HttpConnection con = null;
                try {
                    String url = urlToUse[i] + this.query;
                    Log.debug("loading osmap from url " + url);
                    con = (HttpConnection) Connector.open(url);
                    osmIn = con.openDataInputStream();
                    int totalRead = 0;
                    byte[] buffer = new byte[1024*4];
                    int read;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    do {
                        read = osmIn.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            baos.write(buffer, 0, read);
                            totalRead += read;
                            Log.trace("Reading ..." + totalRead);
                        }
                    } while (read > 0);
                    baos.flush();
                    baos.close();
                    // The network stream is closed here because osmIn is reassigned to the
                    // in-memory copy below; the finally then closes that copy.
                    osmIn.close();
                    byte[] buf = baos.toByteArray();
                    Log.debug("size is " + buf.length);
                    // An empty reply counts as a failure; continue still runs the finally, which
                    // closes the connection, and then the next server is tried.
                    if (buf.length == 0) {
                        success = false;
                        continue;
                    }
                    // The body is parsed from memory, after the connection's data has been read in
                    // full.
                    osmIn = new ByteArrayInputStream(buf);
                    OsmParser osmParser = new OsmParser();
                    TrackMapCanvas.setOsMap(this.owner, osmParser.parse(osmIn));
                    GenericMapKey key = new GenericMapKey(this.latitude, this.longitude);
                    TrackMapCanvas.getOsMapCache(this.owner).store(key, TrackMapCanvas.getOsMap(this.owner));
                    TrackMapCanvas.refreshCommands(this.owner);
                    Log.debug("loaded osmap image from url");
                } catch (IOException e2) {
                    success = false;
                    Log.logException("OSMloading", e2);
                } catch (ChainedException e3) {
                    success = false;
                    Log.logException("OSM loading", e3);
                } finally {
                    if (osmIn != null) {
                        try {
                            osmIn.close();
                        } catch (IOException e4) {
                            Log.logException("OSM loading", e4);
                        }
                    }
                    if (con != null) {
                        try {
                            con.close();
                        } catch (IOException e4) {
                            Log.logException("OSM loading", e4);
                        }
                    }
                }
                // Returning here still runs the outer finally, which shows the canvas. For
                // example, if the first server throws, the second returns nothing and the third
                // parses, the loop stops at the third with success true.
                if (success) {
                    return;
                }
            }
        } finally {
            if (success) {
                TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(this.owner);
            } else {
                Alert error = new Alert("Error loading map", "An error occured while loading the map.", null, AlertType.ERROR);
                error.setTimeout(5000);
                TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(error, this.owner);
            }
        }
    }
}
