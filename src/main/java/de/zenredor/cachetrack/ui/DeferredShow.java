/*
 * Runnable that pushes the owning cache list back onto the screen stack when refresh is true, and
 * always refreshes the map canvas from the service locator.
 */
package de.zenredor.cachetrack.ui;

import de.zenredor.inject.ServiceLocator;

final class DeferredShow implements Runnable {
    private final CacheListScreen owner;
    private final boolean refresh;

    DeferredShow(CacheListScreen owner, boolean refresh) {
        this.owner = owner;
        this.refresh = refresh;
    }

    public final void run() {
        if (refresh) {
            CacheListScreen.getCacheTrack(owner).pushScreen(owner);
        }
        ((TrackMapCanvas) ServiceLocator.getInstance().get(TrackMapCanvas.class)).refresh();
    }
}
