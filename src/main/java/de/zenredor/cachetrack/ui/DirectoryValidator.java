package de.zenredor.cachetrack.ui;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import de.zenredor.support.Log;

/**
 * Validates the entered name of the directory to use. If not valid, shows an error message,
 * if valid, sets the current directory in the midlet
 */
final class DirectoryValidator extends Thread {

    /**
     * The owning form.
     */
    private final PreferencesForm owner;

    /**
     * Creates a DirectoryValidator.
     * @param preferencesForm The owning form.
     */
    DirectoryValidator(PreferencesForm preferencesForm) {
        owner = preferencesForm;
    }

    /**
     * Checks the directory on a background thread.
     */
    public final void run() {
        // Runs on its own thread because opening a file connection may block or ask the user for
        // permission.
        boolean isDirectoryValid = false;
        String dir = PreferencesForm.getWorkingDirField(owner).getString();
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        FileConnection connection = null;
        try {
            // Any failure to open counts as an invalid directory; the exception is only logged.
            connection = (FileConnection)Connector.open(dir);
            if (connection.exists() && connection.isDirectory()) {
                isDirectoryValid = true;
            }
        }
        catch (IOException exception) {
            Log.logException("While checking if valid directory", exception);
        }
        finally {
            // The connection is closed on every path, including after exists or isDirectory
            // throws.
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (IOException exception) {
                    Log.logException("While checking if valid directory", exception);
                }
            }
        }
        if (isDirectoryValid) {
            // Settings are stored only for a valid directory; the stored path keeps the added
            // slash.
            PreferencesForm.getMidlet(owner).setCurrentDirectory(dir);
            PreferencesForm.getMidlet(owner).setMetric(
                PreferencesForm.getDistanceChoice(owner).getSelectedIndex() == 0
            );
            PreferencesForm.getMidlet(owner).goBack();
        }
        else {
            Alert alert = new Alert("Directory invalid", "The entered directory is invalid.", null,
                AlertType.ERROR);
            alert.setTimeout(5000);
            // After the alert the form is shown again so the user can correct the entry.
            PreferencesForm.getMidlet(owner).getDisplay().setCurrent(alert, owner);
        }
    }
}
