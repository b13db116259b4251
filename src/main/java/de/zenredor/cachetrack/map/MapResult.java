package de.zenredor.cachetrack.map;

import de.zenredor.cachetrack.GenericMapKey;

/**
 * Holds a map found in the cache.
 *
 */
public final class MapResult {

    private MapData map;
    
    /**
     * The key is not kept; only the map data is.
     */
    public MapResult(GenericMapKey key, MapData map) {
        this.map = map;
    }

    public final MapData getMap() {
        return map;
    }

}
