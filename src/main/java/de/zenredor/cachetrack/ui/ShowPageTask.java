package de.zenredor.cachetrack.ui;

/**
 * Hands the track of the canvas to the current cache, resets the canvas and shows it.
 */
final class ShowPageTask implements Runnable {

    /** The owning canvas. */
    private final TrackMapCanvas owner;


    /**
     * Creates a ShowPageTask.
     * @param cache The owning canvas.
     */
    ShowPageTask(TrackMapCanvas cache) {
        owner = cache;
    }


    /**
     * Runs the task.
     */
    public final void run() {
        // The recorded track is attached to the cache before the canvas takes that cache, so the
        // canvas shows the cache with its track.
        TrackMapCanvas.getCacheData(owner).getCurrentCache().removeWaypoint(TrackMapCanvas.getSelectedWaypoint(owner));
        TrackMapCanvas.setSelectedWaypoint(owner, TrackMapCanvas.getCacheData(owner).getCurrentCache());
        // The view starts again from offset zero for the newly set cache.
        TrackMapCanvas.resetSelectedIndex(owner, 0);
        owner.repaint();
        CacheTrack cacheTrack = TrackMapCanvas.getCacheTrack(owner);
        cacheTrack.getDisplay().setCurrent(owner);
    }
}
