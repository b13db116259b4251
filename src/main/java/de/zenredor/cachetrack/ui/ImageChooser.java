/*
 * List screen offering the links found in the current cache's long description. Choosing one
 * pushes this list onto the screen stack and has the image viewer load that link's key as a URL.
 * bindServices must run before reload or any command, because both use the app and controller it
 * fills.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import de.zenredor.cachetrack.HtmlParser;
import de.zenredor.cachetrack.KeyValuePair;
import de.zenredor.cachetrack.AppController;
import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;

public class ImageChooser extends List implements Injectable, CommandListener {

    private CacheTrack app;
    private Command selectCommand = new Command("Select", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private KeyValuePair[] items = new KeyValuePair[0];
    private AppController controller;

    public ImageChooser() {
        super("Choose image", List.IMPLICIT);
        addCommand(selectCommand);
        addCommand(backCommand);
        setCommandListener(this);
        // With the IMPLICIT type, picking an item fires selectCommand, the same path as the Select
        // softkey.
        setSelectCommand(selectCommand);
    }

    public void commandAction(Command c, Displayable s) {
        if (c == backCommand) {
            app.goBack();
        }
        // getSelectedIndex is -1 on an empty list, so Select then does nothing.
        if (c == selectCommand && getSelectedIndex() > -1) {
            app.pushScreen(this);
            ((ImageViewer) ServiceLocator.getInstance().get(ImageViewer.class)).loadImage(items[getSelectedIndex()].getKey());
        }
    }

    public final void bindServices(ServiceLocator locator) {
        app = ((AppController) locator.get(AppController.class)).getMidlet();
        controller = (AppController) locator.get(AppController.class);
    }

    public final void reload() {
        // Clearing first keeps list indices equal to items indices, which the select branch relies
        // on.
        deleteAll();
        items = HtmlParser.parse(controller.getCurrentCache().getLongDescription()).getLinks();
        for (int i = 0; i < items.length; i++) {
            append(items[i].getValue(), null);
        }
        app.getDisplay().setCurrent(this);
    }
}
