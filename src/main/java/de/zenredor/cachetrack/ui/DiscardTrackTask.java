package de.zenredor.cachetrack.ui;

/**
 * Stops and resets the recorder of the canvas and goes back in the menu.
 */
final class DiscardTrackTask implements Runnable {

    /** The owning canvas. */
    private final TrackMapCanvas owner;


    /**
     * Creates a DiscardTrackTask.
     * @param canvas The owning canvas.
     */
    DiscardTrackTask(TrackMapCanvas canvas) {
        // The canvas is kept so run() can reach its recorder and app through the static accessors,
        // whenever the task is run.
        owner = canvas;
    }


    /**
     * Runs the task.
     */
    public final void run() {
        // Recording is stopped before reset so nothing is appended to the track after it is
        // cleared.
        TrackMapCanvas.getRecorder(owner).stopRecording();
        TrackMapCanvas.getRecorder(owner).reset();
        // Going back only after the reset means the previous screen finds an empty recorder.
        TrackMapCanvas.getCacheTrack(owner).goBack();
    }
}
