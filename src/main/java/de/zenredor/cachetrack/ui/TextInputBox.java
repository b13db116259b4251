package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

/**
 * A simple form to enter a string.
 * After Ok is pressed the string is passed to a Transformer.
 * The returnScreen is reached after Ok oder Back has been pressed.
 *
 */
public final class TextInputBox extends TextBox implements CommandListener {

	private Command okCommand = new Command("Ok", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Screen returnScreen = null;
	private Display display = null;
	private Transformer inputListener = null;

	/**
	 * index is unused; the box always allows exactly one character, whatever is passed.
	 */
	public TextInputBox(String title, String pre, int index, int type, Screen returnScreen, Display display, Transformer inputListener) {
		super(title, pre, 1, type);
		this.returnScreen = returnScreen;
		this.display = display;
		this.inputListener = inputListener;
		addCommand(this.okCommand);
		addCommand(this.backCommand);
		setCommandListener(this);
	}

	public final void show() {
		this.display.setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			// The transformer runs before the return screen is shown, so it may change that
			// screen's fields first.
			this.inputListener.transform(getString());
			this.display.setCurrent(this.returnScreen);
			
		} else if (command == this.backCommand){
			// Back leaves without calling the transformer.
			this.display.setCurrent(this.returnScreen);
		}
		
	}
}
