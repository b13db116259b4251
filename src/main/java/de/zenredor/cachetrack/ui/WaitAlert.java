package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

import de.zenredor.support.Log;

/**
 * Modal "Please wait." alert with a running gauge that stays until another screen replaces it.
 */
public final class WaitAlert {

    private Alert alert;
    private Gauge gauge;

    public WaitAlert() {
        alert = new Alert("Please wait.");
        gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        alert.setType(AlertType.INFO);
        try {
            alert.setIndicator(gauge);
        } catch (IllegalArgumentException e) {
            // MicroEmulator 2.0.4 refuses every gauge as an indicator; the alert shows without it.
            Log.debug("No wait indicator: " + e.getMessage());
        }
        alert.setTimeout(Alert.FOREVER);
        // A blank command replaces the alert's default dismiss command, so the user cannot close
        // it.
        alert.addCommand(new Command(" ", Command.OK, 0));
        alert.setCommandListener(new NoOpCommandListener(this));
    }

    public WaitAlert(String text) {
        this();
        alert.setString(text);
    }

    public final void show(Display display) {
        // The same as setCurrent(alert); MicroEmulator shows an alert with its next screen at
        // once, like the worker threads' result alerts, so these can't come before this one.
        display.setCurrent(alert, display.getCurrent());
    }

    public final void showMessage(String text, Display display) {
        alert.setString(text);
        show(display);
    }

    /**
     * Shows the alert; next becomes current if the alert is dismissed.
     */
    public final void showOver(Display display, Displayable next) {
        display.setCurrent(alert, next);
    }
}
