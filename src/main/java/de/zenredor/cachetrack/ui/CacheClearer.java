/*
 * Clears the cache store held by the service locator and tells the user the outcome with a
 * five-second alert, after which the display returns to the owning canvas; a ChainedException from
 * clearing is logged and turns the message into an error alert.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import de.zenredor.support.ChainedException;
import de.zenredor.support.Log;
import de.zenredor.support.CacheStore;
import de.zenredor.inject.ServiceLocator;

final class CacheClearer
implements Runnable {

    private final MainCanvas owner;
 
    CacheClearer(MainCanvas owner) {
        this.owner = owner;
    }
    
    public final void run() {
        Alert info;
        try {
            ((CacheStore) ServiceLocator.getInstance().get(CacheStore.class)).clear();
            info = new Alert("Cache cleared", "All cached data is cleared.", null, AlertType.INFO);
            info.setTimeout(5000);
            // Passing owner as the next displayable makes the device return to the canvas once the
            // alert times out.
            MainCanvas.getMidlet(this.owner).getDisplay().setCurrent(info, this.owner);
            return;
        } catch (ChainedException e) {
            Log.logException("Problem while deleting the cache", e);
            info = new Alert("Cache not cleared", "Error while clearing the cache.", null, AlertType.ERROR);
            info.setTimeout(5000);
            MainCanvas.getMidlet(this.owner).getDisplay().setCurrent(info, this.owner);
        }
    }
}
