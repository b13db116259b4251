package de.zenredor.cachetrack.map;

import de.zenredor.inject.ServiceLocator;
import de.zenredor.cachetrack.GenericMapKey;
import de.zenredor.support.CacheStore;
import de.zenredor.support.ChainedException;
import de.zenredor.support.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Cache for maps.
 */
public final class MapCache {

    /**
     * The local storage
     */
    private CacheStore storage = (CacheStore) ServiceLocator.getInstance().get(CacheStore.class);

    /**
     * Store an OSMap to cache.
     *
     * @param key the key object
     * @param mapData the map to store
     * @throws ChainedException if something goes wrong
     */
    public final void store(final GenericMapKey key, final MapData mapData) throws ChainedException {
    	
        byte[] bytes = null;
        ByteArrayOutputStream b = null;
        // If writing fails a ChainedException is thrown and nothing is stored.
        try {
            b = new ByteArrayOutputStream();
            mapData.write(b);
            b.flush();
            b.close();
        } catch (final IOException e) {
            throw new ChainedException("Cannot put map to cache.", e);
        }
        bytes = b.toByteArray();
        // Maps expire after five days: 5*24*60*60*1000 = 432,000,000 ms.
        storage.put(key.toKey(), bytes, 5L * 24L * 60L * 60L * 1000L);
    }

    /**
     * Find the nearest map for the position.
     *
     * @param latitude the latitude to search
     * @param longitude the longitude
     * @return the map, or null if not found
     * @throws ChainedException if something goes wrong
     */
    public final MapResult findNearest(final double latitude, final double longitude) throws ChainedException {
        // Scans every "GenericMap" key and keeps the one with the smallest distanceTo; on a tie
        // the earlier key stays.
        GenericMapKey key = null;
        final String[] keys = storage.keys();
        GenericMapKey p;
        for (int i = 0; i < keys.length; i++) {

            if (keys[i].startsWith("GenericMap")) {
                p = new GenericMapKey(keys[i]);
                if (!p.toKey().equals(keys[i])) {
                    Log.error("!!!!!!!!!!!!!!" + p.toKey() + " " + keys[i]);
                }
                if (key == null) {
                    key = p;
                } else if (p.distanceTo(latitude, longitude) < key.distanceTo(latitude, longitude)) {
                    key = p;
                }
                Log.trace("Nearest OSMap is " + key + " dist is " + key.distanceTo(latitude, longitude));
            }
        }

        MapResult ret = null;
        // Null is returned when no key exists or the nearest one is 0.1 or more away in distanceTo
        // units.
        if (key == null) {
            // nothing to do
        } else if (key.distanceTo(latitude, longitude) < 0.1) {

            MapData mapData = null;
            byte[] data = null;
            data = storage.get(key.toKey());
            // A key whose data is gone still yields a MapResult, holding a null map.
            if (data != null) {
                final ByteArrayInputStream in = new ByteArrayInputStream(data);
                try {
                    mapData = MapData.read(in);
                } catch (final IOException e) {
                    throw new ChainedException("Problem internalizing map.", e);
                }
            }
            ret = new MapResult(key, mapData);
        }

        Log.trace("OSMapCacheResult is " + key);
        return ret;
    }

}
