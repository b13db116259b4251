/*
 * Command listener that ignores every command; its constructor takes a WaitAlert but keeps
 * nothing.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class NoOpCommandListener implements CommandListener
{
	NoOpCommandListener(WaitAlert owner)
	{
	}

	public final void commandAction(Command command, Displayable displayable)
	{
	}
}
