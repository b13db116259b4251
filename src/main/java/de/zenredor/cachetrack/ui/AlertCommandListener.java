package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Listener for commands from an alert. When a command is invoked, opens the specified page.
 */
final class AlertCommandListener implements CommandListener {

    /** The owning task. */
    private final OnlineInfoTask owner;

    /** The page that should be viewed. */
    private final String pageName;

    /** The currently displayed alert. */
    private final Alert alert;


    /**
     * Creates an AlertCommandListener.
     * @param cache Owning task.
     * @param page Page to open.
     * @param alrt Current alert.
     */
    AlertCommandListener(OnlineInfoTask cache, String page, Alert alrt) {
        owner = cache;
        pageName = page;
        alert = alrt;
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * Opens the page.
     * @param command The command that was invoked.
     * @param screen The Displayable on which the command was invoked.
     */
    public final void commandAction(Command command, Displayable screen) {
        // The page opens with the track of the owning task; the two tasks built from this listener
        // decide where to go afterwards.
        CacheTrack.openViewedPage(
            OnlineInfoTask.trackOf(owner), pageName, new ReturnToMenuTask(this),
            new ShowScreenTask(this));
    }

    /**
     * Gets the task owning this listener.
     * @param listener The listener.
     * @return The owning task.
     */
    static OnlineInfoTask getCache(AlertCommandListener listener) {
        // Static accessor so the tasks created here can reach the owning task without a getter on
        // each instance.
        return listener.owner;
    }

    /**
     * Gets the alert of this listener.
     * @param listener The listener.
     * @return The alert.
     */
    static Alert getAlert(AlertCommandListener listener) {
        // Lets the tasks return to the alert that this listener belongs to.
        return listener.alert;
    }
}
