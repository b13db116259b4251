/*
 * Shows the current cache's logs as one block of text with a Back command that returns to the
 * previous screen. getText rebuilds that text from the controller's current cache.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import de.zenredor.cachetrack.BbCodeStripper;
import de.zenredor.cachetrack.LogEntry;

public class CacheLogsScreen extends TextCanvasScreen {

    private Command backCommand;

    protected final String getText() {
        StringBuffer ret = new StringBuffer();

        LogEntry[] logs = controller.getCurrentCache().getLogs();
        for (int i = 0; i < logs.length; i++) {
            String date = logs[i].getDate();
            // A date is cut at its first "T", so "dayTtime" becomes "day". With no T, or with a T
            // at index 0, the whole value stays.
            int p = date.indexOf("T");
            if (p > 0) {
                date = date.substring(0, date.indexOf("T"));
            }
            // Each entry is a header line "date type by finder", then the text with BB code
            // stripped, then an empty line.
            ret.append(date);
            ret.append(" ");
            ret.append(logs[i].getType());
            ret.append(" by ");
            ret.append(logs[i].getFinder());
            ret.append("\n");
            ret.append(BbCodeStripper.strip(logs[i].getText()));
            ret.append("\n");
            ret.append("\n");
        }

        return ret.toString();
    }

    public void commandAction(Command c, Displayable s) {
        if (c == backCommand) {
            midlet.goBack();
        }
    }

    protected final void createCommands() {
        backCommand = new Command("Back", Command.BACK, 1);
        addCommand(backCommand);
    }

    protected final void updateCommands() {
    }
}
