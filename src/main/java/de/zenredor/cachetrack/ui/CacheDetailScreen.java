package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import de.zenredor.cachetrack.BbCodeStripper;
import de.zenredor.cachetrack.HtmlParser;
import de.zenredor.cachetrack.ParsedText;
import de.zenredor.inject.ServiceLocator;

/**
 * Displays detailed information for one cache and allows navigating to additional information.
 */
public class CacheDetailScreen extends TextCanvasScreen {

    /** Command for going back. */
    private Command backCommand;

    /** Command for showing logs. */
    private Command logsCommand;

    /** Command for hint. */
    private Command hintCommand;

    /** Command for viewing images. */
    private Command imagesCommand;

    /** True if the cache has images. */
    private boolean hasImages = false;

    /**
     * Builds the text to be rendered on the canvas.
     * @return The text to be rendered on the canvas.
     */
    protected final String getText() {
        // Reset on every build so a cache without images does not keep the flag from the
        // previously shown cache.
        hasImages = false;
        String text = super.controller.getCurrentCache().getSummary();
        // A null or empty short description adds nothing, not even the line break.
        if ((super.controller.getCurrentCache().getShortDescription() != null) && (super.controller.getCurrentCache().getShortDescription().length() > 0)) {
            if (super.controller.getCurrentCache().isShortDescriptionHtml()) {
                ParsedText parsedText = HtmlParser.parse(super.controller.getCurrentCache().getShortDescription());
                // Only the text of the parsed HTML is kept; images in the short description never
                // set the images flag.
                text += parsedText.getText() + "\n";
            }
            else {
                text += BbCodeStripper.strip(super.controller.getCurrentCache().getShortDescription()) + "\n";
            }
        }
        if ((super.controller.getCurrentCache().getLongDescription() != null) && (super.controller.getCurrentCache().getLongDescription().length() > 0)) {
            if (super.controller.getCurrentCache().isLongDescriptionHtml()) {
                ParsedText parsedText = HtmlParser.parse(super.controller.getCurrentCache().getLongDescription());
                text += parsedText.getText();
                // Only images found in an HTML long description enable the images command.
                hasImages = (parsedText.getLinks() != null) && (parsedText.getLinks().length > 0);
            }
            else {
                text += BbCodeStripper.strip(super.controller.getCurrentCache().getLongDescription());
            }
        }
        return text;
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * @param command The command that was invoked.
     * @param displayable The Displayable on which the command was invoked.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Branches on command identity, so the commands must be the instances created in
        // createCommands.
        if (command == backCommand) {
            super.midlet.goBack();
        }
        else if (command == logsCommand) {
            // The current screen is pushed first so goBack on the logs screen returns here.
            super.midlet.pushScreen(this);
            CacheLogsScreen logsScreen = (CacheLogsScreen) ServiceLocator.getInstance().get(CacheLogsScreen.class);
            logsScreen.refresh();
        }
        else if (command == hintCommand) {
            Alert alert = new Alert("Hint", super.controller.getCurrentCache().getHint(), null, AlertType.INFO);
            // Five-second timeout, after which the display returns to this screen.
            alert.setTimeout(5000);
            super.midlet.getDisplay().setCurrent(alert, this);
        }
        else if (command == imagesCommand) {
            // Pushed before switching so the images screen can go back to this detail screen.
            super.midlet.pushScreen(this);
            ImageChooser chooser = (ImageChooser) ServiceLocator.getInstance().get(ImageChooser.class);
            chooser.reload();
        }
    }

    /**
     * Creates the commands.
     */
    protected final void createCommands() {
        // Back and Logs share priority 1 but differ in type, so the device places them separately.
        backCommand = new Command("Back", Command.BACK, 1);
        logsCommand = new Command("Logs", Command.SCREEN, 1);
        hintCommand = new Command("Hint", Command.SCREEN, 2);
        imagesCommand = new Command("Show images", Command.SCREEN, 3);
        addCommand(backCommand);
        addCommand(logsCommand);
        addCommand(hintCommand);
        addCommand(imagesCommand);
    }

    /**
     * Shows the images and hint commands only when they apply.
     */
    protected final void updateCommands() {
        // Removed first so the command is never added twice; it shows again only if the last
        // getText found images.
        removeCommand(imagesCommand);
        if (hasImages) {
            addCommand(imagesCommand);
        }
        // A hint made only of whitespace counts as absent.
        removeCommand(hintCommand);
        if ((super.controller.getCurrentCache().getHint() != null) && (super.controller.getCurrentCache().getHint().trim().length() > 0)) {
            addCommand(hintCommand);
        }
    }
}
