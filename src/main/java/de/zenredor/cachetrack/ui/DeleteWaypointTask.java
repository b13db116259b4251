package de.zenredor.cachetrack.ui;

/**
 * Deletes the selected waypoint from the current cache, selects the main waypoint again and shows
 * the canvas.
 */
final class DeleteWaypointTask implements Runnable {

    /** The owning canvas. */
    private final TrackMapCanvas owner;


    /**
     * Creates a DeleteWaypointTask.
     * @param canvas The owning canvas.
     */
    DeleteWaypointTask(TrackMapCanvas canvas) {
        // The task holds the canvas and works through its static accessors.
        owner = canvas;
    }


    /**
     * Runs the task.
     */
    public final void run() {
        // The waypoint leaves the cache first; then the cache itself, the main waypoint, is
        // selected.
        TrackMapCanvas.getController(owner).getCurrentCache().removeWaypoint(TrackMapCanvas.getSelectedWaypoint(owner));
        // If the selected waypoint was not in the list, the removal does nothing and the main
        // waypoint is selected anyway.
        TrackMapCanvas.setSelectedWaypoint(owner, TrackMapCanvas.getController(owner).getCurrentCache());
        // Index 0 is the main waypoint.
        TrackMapCanvas.resetSelectedIndex(owner, 0);
        // The repaint shows the new selection; setCurrent then puts this canvas on the display.
        owner.repaint();
        CacheTrack cacheTrack = TrackMapCanvas.getCacheTrack(owner);
        cacheTrack.getDisplay().setCurrent(owner);
    }
}
