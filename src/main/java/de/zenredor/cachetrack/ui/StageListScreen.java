package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import de.zenredor.cachetrack.Stage;
import de.zenredor.cachetrack.AppController;
import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;

/**
 * Displays a list with solvable stages. Allows selecting one and navigating to the form
 * for solving the puzzle.
 */
public class StageListScreen extends List implements Injectable, CommandListener {

    /** The midlet. */
    private CacheTrack midlet;

    /** The select command. */
    private Command selectCommand = new Command("Select", Command.OK, 1);

    /** The back command. */
    private Command backCommand = new Command("Back", Command.BACK, 1);

    /** The stages currently listed. */
    private Stage[] stages = new Stage[0];

    /** The controller service. */
    private AppController controller;

    /**
     * Creates a StageListScreen.
     */
    public StageListScreen() {
        // IMPLICIT makes choosing an entry fire the select command set below.
        super("Choose stage to solve", List.IMPLICIT);
        addCommand(selectCommand);
        addCommand(backCommand);
        setCommandListener(this);
        // With the select command as the list's select command, both the item click and the
        // "Select" menu entry go through commandAction.
        setSelectCommand(selectCommand);
    }

    /**
     * Binds dynamic services.
     * @param serviceLocator The service locator.
     */
    public final void bindServices(ServiceLocator serviceLocator) {
        // Both the midlet and the controller come from the same controller service.
        midlet = ((AppController)serviceLocator.get(AppController.class)).getMidlet();
        controller = (AppController)serviceLocator.get(AppController.class);
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * If "Select" was invoked, opens the form, if "Back" goes back in the stack.
     * @param command The command that was invoked.
     * @param displayable The Displayable on which the command was invoked.
     */
    public void commandAction(Command command, Displayable displayable) {
        // These are two separate ifs, not else-if, but a command can match only one of them.
        if (command == backCommand) {
            midlet.goBack();
        }
        if (command == selectCommand && getSelectedIndex() > -1) {
            // Pushed first so the solve form can go back to this list.
            midlet.pushScreen(this);
            SolveForm solveForm = (SolveForm) ServiceLocator.getInstance().get(SolveForm.class);
            // The stages array matches the list entries by index, as both are filled together in
            // reload.
            solveForm.showPuzzle(stages[getSelectedIndex()]);
        }
    }

    /**
     * Reloads the current stage list.
     */
    public final void reload() {
        // Entries are cleared even when no stages come back, which leaves the list empty.
        deleteAll();
        stages = controller.getStages();
        // When getStages returns null the screen is not shown, and stages stays null until the
        // next reload.
        if (stages != null) {
            for (int i = 0; i < stages.length; i++) {
                // Entries get no image; their order must match the stages array for selection to
                // work.
                append(stages[i].getName(), null);
            }
            midlet.getDisplay().setCurrent(this);
        }
    }
}
