/*
 * Runnable that loads a chosen cache with its stages and variables into the model, configures the
 * track recorder with the given settings, then pushes the listener screen and refreshes the map
 * canvas.
 */
package de.zenredor.cachetrack.ui;

import de.zenredor.cachetrack.Geocache;
import de.zenredor.cachetrack.Stage;
import de.zenredor.cachetrack.Settings;
import de.zenredor.cachetrack.Variables;
import de.zenredor.cachetrack.AppController;
import de.zenredor.cachetrack.TrackRecorder;
import de.zenredor.inject.ServiceLocator;

/**
 * Applies args to the model: [0] Geocache, [1] Settings, [2] Stage[], [3] Variables, in that
 * order and with those types.
 */
final class CacheUpdater implements Runnable {
    private final CacheTrack app;
    private final Object[] args;
    private final AppController model;
    private final MainCanvas listener;

    CacheUpdater(CacheTrack app, Object[] args, AppController model, MainCanvas listener) {
        this.app = app;
        this.args = args;
        this.model = model;
        this.listener = listener;
    }

    public final void run() {
        Geocache c = (Geocache) this.args[0];
        Settings settings = (Settings) this.args[1];
        // The model gets all three values before this method changes any screen.
        model.setCurrentCache(c);
        model.setStages((Stage[]) this.args[2]);
        model.setVariables((Variables) this.args[3]);

        // The recorder and the map canvas are looked up in the global ServiceLocator when run
        // executes, not passed to the constructor.
        TrackRecorder recorder = (TrackRecorder) ServiceLocator.getInstance().get(TrackRecorder.class);
        recorder.configure(settings);

        TrackMapCanvas detailScreen = (TrackMapCanvas) ServiceLocator.getInstance().get(TrackMapCanvas.class);
        // The listener is pushed before the map canvas is refreshed.
        app.pushScreen(listener);
        detailScreen.refresh();
    }
}
