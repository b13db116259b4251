/*
 * Loads each chosen GPX file from the current directory on a background thread and adds its
 * geocaches to the list screen. For every file it parses the caches, switches to a matching
 * waypoint file when the list screen finds one, puts the result in front of the caches already
 * held and replaces the list. A file that fails is logged and the loop moves on to the next one.
 * After all files the list is refreshed if at least one file succeeded, otherwise the screen's
 * error alert is shown.
 */
package de.zenredor.cachetrack.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import de.zenredor.support.Log;
import de.zenredor.cachetrack.Geocache;
import de.zenredor.cachetrack.GpxParser;

final class GeocacheFileLoader extends Thread {
    private final String[] fileNames;
    private final CacheListScreen owner;

    
    GeocacheFileLoader(CacheListScreen owner, String[] fileNames) {
        this.owner = owner;
        this.fileNames = fileNames;
    }
    
    public final void run() {
        boolean success = false;
        for (int i = 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];
            
        GpxParser parser;
        Geocache[] newCaches = null;
        StreamConnection con = null;
        InputStream is = null;
        try {
                parser = new GpxParser();
                con = (StreamConnection) Connector.open(CacheListScreen.getCacheTrack(this.owner).getCurrentDirectory() + fileName, Connector.READ);
                is = con.openInputStream();
                newCaches = parser.parse(is);
                String waypointFileName;
                // The first stream and connection are closed before reopening, because the
                // variables are reassigned and the finally block only closes the last pair.
                if ((waypointFileName = CacheListScreen.findWaypointFile(this.owner, fileName)) != null) {
                    // also load waypoints
                    is.close();
                    con.close();
                    con = (StreamConnection) Connector.open(CacheListScreen.getCacheTrack(this.owner).getCurrentDirectory() + waypointFileName, Connector.READ);
                    is = con.openInputStream();
                    newCaches = parser.parse(is);
                }
                // New caches go first, then the existing ones: with 3 cached and 2 parsed, merged
                // has 5 slots, the new ones at 0 and 1 and the old ones at 2 to 4, so the caches
                // of the last file loaded end up at the front of the array.
                Geocache[] merged = new Geocache[(newCaches.length + (CacheListScreen.getCaches(owner) == null ? 0 : CacheListScreen.getCaches(owner).length))];
                int j = 0;
                for (int k = 0; k < newCaches.length; k++) {
                    merged[j++] = newCaches[k];
                }
                if (CacheListScreen.getCaches(this.owner) != null) {
                    for (int k = 0; k < CacheListScreen.getCaches(owner).length; k++) {
                        merged[j++] = CacheListScreen.getCaches(owner)[k];
                    }
                }
                CacheListScreen.replaceCaches(owner, merged);
                success = true;
        } catch (Exception e) {
            Log.logException("Problem loading geocaches", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.logException("Problem loading geocaches in closing stream.", e);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (IOException e) {
                    Log.logException("Problem loading geocaches in closing connection.", e);
                }
            }
        }
        }
        if (success) {
            CacheListScreen.refreshListFor(owner);
            return;
        }
        CacheListScreen.getCacheTrack(owner).getDisplay().setCurrent(CacheListScreen.getErrorAlert(owner));
    }
}
