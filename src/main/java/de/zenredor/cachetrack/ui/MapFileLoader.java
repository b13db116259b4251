/*
 * Loads the current cache's offline map file from the current directory on a background thread,
 * checks its header, decompresses the body with bzip2 and parses it into a map that is set on the
 * canvas and cached under the header's coordinates. Any IOException or ChainedException marks the
 * load as failed. The finally block closes both streams and then shows either the canvas or a
 * five-second error alert that returns to it.
 */
package de.zenredor.cachetrack.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.apache.tools.bzip2.CBZip2InputStream;
import de.zenredor.support.ChainedException;
import de.zenredor.support.DataUtil;
import de.zenredor.support.Log;
import de.zenredor.cachetrack.GenericMapKey;
import de.zenredor.cachetrack.map.OsmParser;

/**
 * Reads a local map file: two magic bytes, then two ints that are the latitude and longitude of
 * the map times 1000, then a compressed body for the OSM parser.
 */
final class MapFileLoader
extends Thread {

    private final TrackMapCanvas owner;
    
    MapFileLoader(TrackMapCanvas owner) {
        this.owner = owner;
    }
    
    public final void run() {
        boolean success = false;
        
        InputStream in = null;
        InputStream uncompress = null;

        try {
            double latitude = 0.0;
            String fileName;
            // the file starts with the magic bytes 0xAF 0xFE
            if ((in = Connector.openDataInputStream(fileName = TrackMapCanvas.getCacheTrack(this.owner).getCurrentDirectory()
                                                    + TrackMapCanvas.getController(this.owner).getCurrentCache().getMapFileName())).read() != 175 || in.read() != 254) {
                // A bad header is raised as a ChainedException so the catch below treats it like
                // any other failed load.
                throw new ChainedException("File " + fileName + " isn't a CacheTrack map file.", new Exception());
            }
            // For example, the stored int 13405 gives latitude 13.405.
            latitude = (double) DataUtil.readInt(in) / 1000.0;
            double longitude = (double) DataUtil.readInt(in) / 1000.0;
            OsmParser parser = new OsmParser();
            // The bzip2 stream reads from the same input, right after the header bytes that the
            // reads above consumed.
            uncompress = new CBZip2InputStream(in);
                
            TrackMapCanvas.setOsMap(this.owner, parser.parse(uncompress));
            // The key is built from the header position, which only carries three decimal places.
            GenericMapKey mapKey = new GenericMapKey(latitude, longitude);

                
            TrackMapCanvas.getOsMapCache(this.owner).store(mapKey, TrackMapCanvas.getOsMap(this.owner));
            TrackMapCanvas.refreshCommands(this.owner);
            Log.debug("loaded osmap image from file");
            success = true;
        }
        catch (IOException e) {
            success = false;
            Log.logException("OSMloading", e);
        }
        catch (ChainedException e) {
            success = false;
            Log.logException("OSM loading", e);
        } finally {
            if (uncompress != null) {
                try {
                    uncompress.close();
                }
                catch (IOException e) {
                    Log.logException("OSM loading, close bz2input", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    Log.logException("OSM loading, close input", e);
                }
            }
            // Placed in finally, the switch runs after every outcome, including one where closing
            // a stream failed.
            if (success) {
                TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(this.owner);
            }
            else {
                Alert error = new Alert("Error loading map", "An error occured while loading the map.", null, AlertType.ERROR);
                error.setTimeout(5000);
                TrackMapCanvas.getCacheTrack(this.owner).getDisplay().setCurrent(error, this.owner);
            }
        }
    }
}
