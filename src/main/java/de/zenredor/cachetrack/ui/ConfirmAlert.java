/*
 * Shows a yes/no confirmation alert that is its own command listener: Yes starts the confirm
 * Runnable on a fresh thread, No switches the display back to the return screen. Callers build it
 * with the message, return screen, action and display, then call show().
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Fragt den Benutzer nach einer Bestätigung. Bei "Yes" läuft onConfirm
 * in einem eigenen Thread, bei "No" wird zurück zum returnScreen gewechselt.
 */
public final class ConfirmAlert
extends Alert
implements CommandListener {

    private Command yesCommand = new Command("Yes", Command.OK, 1);
    private Command noCommand = new Command("No", Command.BACK, 2);
    
    private Runnable onConfirm = null;
    private Runnable onCancel = null;
    private Display display;
    private Displayable returnScreen = null;
    
    public ConfirmAlert(String message, Displayable returnScreen, Runnable onConfirm, Display display) {
        this(message, returnScreen, onConfirm, display, null);
    }

    private ConfirmAlert(String message, Displayable returnScreen, Runnable onConfirm, Display display, Runnable onCancel) {
        super("Confirm", message, null, AlertType.CONFIRMATION);
        this.onConfirm = onConfirm;
        this.returnScreen = returnScreen;
        this.display = display;
        this.onCancel = null;
        
        // Commands einfügen
        this.addCommand(yesCommand);
        this.addCommand(noCommand);
        
        this.setCommandListener(this);
    }

    /**
     * The two checks are separate ifs, but a command equals at most one of the two fields, so at
     * most one branch runs.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.noCommand) {
            display.setCurrent(this.returnScreen);
            if (this.onCancel != null) {
                this.onCancel.run();
            }
        }

        // Yes switches no screen itself; whatever onConfirm puts on the display replaces this
        // alert, and running it on a new thread keeps the event thread free while it works.
        if (command == this.yesCommand) {
            Thread t = new Thread(onConfirm);
            t.start();
        }
    }

    /**
     * Zeigt den Alert dem Nutzer
     */
    final void show() {
        this.display.setCurrent(this);
    }  
}
