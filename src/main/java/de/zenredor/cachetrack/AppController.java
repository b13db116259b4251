package de.zenredor.cachetrack;

import de.zenredor.cachetrack.ui.CacheTrack;

/**
 * The controller: holds the MIDlet and what the screens share, the current geocache, the stages
 * read from its solver file and the variables solved so far.
 */
public final class AppController {

    /**
     * Every field stays null until its setter runs; getters return the stored reference without
     * copying.
     */
    private CacheTrack midlet;
    private Geocache currentCache;
    private Stage[] stages;
    private Variables variables;

    /**
     * Must be called before getMidlet is used, or screens get null.
     */
    public final void attach(final CacheTrack midlet) {
        this.midlet = midlet;
    }

    public final CacheTrack getMidlet() {
        return midlet;
    }

    public final Geocache getCurrentCache() {
        return currentCache;
    }

    public final void setCurrentCache(final Geocache currentCache) {
        this.currentCache = currentCache;
    }

    /**
     * The stages still to be solved, or null when the cache has no solver file.
     */
    public final Stage[] getStages() {
        return stages;
    }

    /**
     * Replaces the whole array; null means the current cache has no solver file.
     */
    public final void setStages(final Stage[] stages) {
        this.stages = stages;
    }

    public final Variables getVariables() {
        return variables;
    }

    public final void setVariables(final Variables variables) {
        this.variables = variables;
    }
}
