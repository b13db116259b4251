/*
 * Background thread that loads solver stages. It looks for a file named after the given name plus
 * .slv among the list screen's file names and reads it from the current directory. The stages it
 * reads go through auto-waypoint extraction against the controller's current cache, and the result
 * is stored as the model's stages. Afterwards it shows the list screen and runs the callback, or
 * shows the screen's error alert after an IOException.
 */
package de.zenredor.cachetrack.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import de.zenredor.support.Log;
import de.zenredor.cachetrack.AutoWaypointExtractor;
import de.zenredor.cachetrack.Stage;
import de.zenredor.cachetrack.StageReader;
import de.zenredor.cachetrack.AppController;
import de.zenredor.inject.ServiceLocator;

final class SolverLoader extends Thread {
    private final String name;
    private final Runnable callback;
    private final CacheListScreen owner;

    SolverLoader(CacheListScreen owner, String name, Runnable callback) {
        this.owner = owner;
        this.name = name;
        this.callback = callback;
    }

    public final void run() {
        boolean success = false;
        FileConnection fconn = null;
        InputStream input = null;
        try {
            String solverfilename = name + ".slv";
            boolean found = false;
            // The search ignores case and then uses the name as listed, so name "abc" finds and
            // opens "ABC.Slv".
            for (int i = 0; i < CacheListScreen.getFileNames(owner).size(); i++) {
                if (solverfilename.equalsIgnoreCase((String) CacheListScreen.getFileNames(owner).elementAt(i))) {
                    found = true;
                    solverfilename = (String) CacheListScreen.getFileNames(owner).elementAt(i);
                    break;
                }
            }
            if (found) {
                fconn = (FileConnection) Connector.open(CacheListScreen.getCacheTrack(owner).getCurrentDirectory() + solverfilename, Connector.READ);
                // If the listed file no longer exists, the stages stay unchanged and the load
                // still counts as a success.
                if (fconn.exists()) {
                    Log.debug("Loading solver file.");
                    input = fconn.openInputStream();
                    Stage[] stages = AutoWaypointExtractor.extractAutoWaypoints(new StageReader().read(input), ((AppController) ServiceLocator.getInstance().get(AppController.class)).getCurrentCache());
                    ((AppController) ServiceLocator.getInstance().get(AppController.class)).setStages(stages);
                }
            } else {
                ((AppController) ServiceLocator.getInstance().get(AppController.class)).setStages(null);
            }
            success = true;
        } catch (IOException ioex) {
            Log.logException("Problem while loading solver file.", ioex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioex) {
                    Log.logException("Problem while loading solver file while closing stream.", ioex);
                }
            }
            if (fconn != null) {
                try {
                    fconn.close();
                } catch (IOException ioex) {
                    Log.logException("Problem while loading solver file while closing connection.", ioex);
                }
            }
        }
        Log.debug("Exiting load solver with " + success);
        if (success) {
            // The list screen becomes current before the callback runs, so a callback that
            // switches screens has the last word.
            CacheListScreen.getCacheTrack(owner).getDisplay().setCurrent(owner);
            if (callback != null) {
                callback.run();
            }
        } else {
            CacheListScreen.getCacheTrack(owner).getDisplay().setCurrent(CacheListScreen.getErrorAlert(owner));
        }
    }
}
