/*
 * Keeps a list of map-image keys found in the cache store and serves the entry that matches a
 * requested width, zoom and center. It holds the last decoded image so that repeated calls with
 * the same match skip decoding. loadEntries must run before getMapImage can find anything. clear
 * drops the list, after which getMapImage just returns whatever image was last held. store writes
 * raw image bytes that a later loadEntries will list.
 */
package de.zenredor.cachetrack.cache;

import de.zenredor.cachetrack.MapKey;
import de.zenredor.support.CacheStore;
import de.zenredor.support.ChainedException;
import de.zenredor.support.Log;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Cache of map images held in the local cache store.
 */
public final class MapImageCache {

    
    private CacheStore storage;

    
    /**
     * The entries
     */
    private Vector cacheEntries;
    
    
    /**
     * The key of the currently loaded map image
     */
    private String loadedName = null;
    
    /**
     * The currently loaded image
     */
    private Image image = null;

    public MapImageCache(CacheStore store) {
        this.storage = store;
    }
    
    /**
     * Store image in the cache.
     */
    public final void store(MapKey key, byte[] data) throws ChainedException {
        // Entries live for 10 days, which is 10*24*60*60*1000 = 864,000,000 ms.
        storage.put(key.toKey(), data, 10L * 24L * 60L * 60L * 1000L);
    }
    

    public final Image getMapImage(final int maxWidth, final double centerLon,
            final double centerLat, final int zoomLevel) {
        if (cacheEntries == null || cacheEntries.size() <= 0) {
            return image;
        }

        MapKey p = null;
        // Takes the first entry whose width and zoom match exactly and whose center lies within
        // 0.001 degrees on both axes. Because p is reset after each miss, p is non-null after the
        // loop only when the loop ended on a break.
        for (int i = 0; i < cacheEntries.size(); i++) {
            p = (MapKey) cacheEntries.elementAt(i);
            if (p.getWidth() == maxWidth
                    && p.getZoom() == zoomLevel
                    && Math.abs(p.getLatitude() - centerLat) < 0.001
                    && Math.abs(p.getLongitude() - centerLon) < 0.001) {
                break;
            }
            p = null;
        }

        // When nothing matches, the held image and name are cleared, so the next match is always
        // reloaded.
        if (p == null) {
            image = null;
            loadedName = "";
        } else {

            // Decodes only when nothing is held or when the match differs from the loaded key. If
            // the store has no bytes, the name is still recorded but image stays null, so the next
            // call tries again. On a store error the name is left unchanged.
            if (image == null || !p.toKey().equals(loadedName)) {
                final MapKey key = p;
                Log.trace("Load gmap from cache.");
                try {
                    image = null;
                    byte[] data = null;
                    data = storage.get(key.toKey());
                    if (data != null) {
                        image = Image.createImage(data, 0, data.length);
                    }
                    loadedName = key.toKey();
                } catch (final ChainedException e) {
                    Log.logException("Problem getting map from cache", e);
                }
            }
        }
        return image;
    }
    
    
    /**
     * forget all cached entries.
     */
    public final void clear() {
        cacheEntries = null;
    }

    /**
     * Loads the maps that are cached.
     * 
     * @return true if some entries were found
     */
    public final boolean loadEntries() {
        boolean ret = true;

        try {
            // The list is replaced before the keys are read, so on failure it is left empty rather
            // than holding the old entries.
            cacheEntries = new Vector();
            final String[] keys = storage.keys();
            MapKey p;
            for (int i = 0; i < keys.length; i++) {
                // Only keys starting with Map are listed. A key that does not round-trip through
                // MapKey is logged but still added.
                if (keys[i].startsWith("Map")) {
                    p = new MapKey(keys[i]);
                    if (!p.toKey().equals(keys[i])) {
                        Log.error("!!!!!!!!!!!!!!" + p.toKey() + " " + keys[i]);
                    }

                    cacheEntries.addElement(p);
                }
            }

            if (cacheEntries.size() <= 0) {
                ret = false;
            } else {
                ret = true;
            }

        } catch (final ChainedException e) {
            Log.logException("Problem getting list of cached maps.", e);
            ret = false;
        }
        return ret;
    }

}
