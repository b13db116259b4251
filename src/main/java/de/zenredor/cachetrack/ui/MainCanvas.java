/*
 * Main menu canvas: it paints a white screen with a centred background image and the logo, and
 * routes its five menu commands to other screens or to the midlet. bindServices must run before
 * any command arrives, since every branch goes through the midlet field it sets. Open GPX and
 * Preferences push this canvas onto the midlet's screen stack before showing the next screen, so
 * that screen's goBack lands here again. Clear cache does no clearing itself; it hands a
 * CacheClearer to a confirmation alert.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;
import de.zenredor.cachetrack.AppController;

/**
 * The main menu screen of this application.
 */
public class MainCanvas extends Canvas implements Injectable, CommandListener {

	private Command openGpxCommand;
	private Command exitCommand;
	private Command clearCacheCommand;
	private Command onlineInfoCommand;
	private Command preferencesCommand;
	private CacheTrack midlet;

	public MainCanvas() {
		setTitle("CacheTrack");
		this.openGpxCommand = new Command("Open GPX", Command.OK, 1);
		this.exitCommand = new Command("Exit", Command.EXIT, 1);
		this.clearCacheCommand = new Command("Clear cache", Command.SCREEN, 2);
		this.onlineInfoCommand = new Command("Show online info", Command.SCREEN, 3);
		this.preferencesCommand = new Command("Preferences", Command.SCREEN, 4);
		addCommand(this.openGpxCommand);
		addCommand(this.exitCommand);
		addCommand(this.clearCacheCommand);
		addCommand(this.onlineInfoCommand);
		addCommand(this.preferencesCommand);
		setCommandListener(this);
	}
	
	/**
	 * Injects the used services.
	 * 
	 * @param serviceLocator a service locator containing the required services.
	 */
	public final void bindServices(ServiceLocator serviceLocator) {
		this.midlet = ((AppController)serviceLocator.get(AppController.class)).getMidlet();
	}

	/**
	 * Draws the logo to the canvas.
	 */
	protected void paint(Graphics g) {
		// setColor takes a 0xRRGGBB value, and 16777215 is 0xFFFFFF, so the whole canvas is filled
		// white before the images are drawn over it.
		g.setColor(16777215);
		g.fillRect(0, 0, getWidth(), getHeight());
		// With HCENTER | VCENTER the given point is the image's centre, so the background sits in
		// the middle of any screen size.
		g.drawImage(CacheTrack.backgroundIcon, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		// Pins the logo to the lower right corner.
		g.drawImage(CacheTrack.logoIcon, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Handles the command buttons.
	 */
	public void commandAction(Command command, Displayable displayable) {
		// These are separate ifs, not else-ifs, but each command is a distinct object, so at most
		// one branch runs per call.
		if (command == this.openGpxCommand) {
			GpxFileListScreen gpxFileListScreen = (GpxFileListScreen)ServiceLocator.getInstance().get(GpxFileListScreen.class);
			// The push must happen before the file list is loaded and shown, or Back from that
			// list would not return to this menu.
			this.midlet.pushScreen(this);
			gpxFileListScreen.loadFileList();
		}
		
		if (command == this.exitCommand) {
			this.midlet.quit();
		}
		
		if (command == this.clearCacheCommand) {
			CacheClearer clearer = new CacheClearer(this);
			// The alert gets this canvas as well as the clearer, and is then made current.
			ConfirmAlert alert = new ConfirmAlert("Do you really want to delete all cached data?", this, clearer, this.midlet.getDisplay());
			this.midlet.getDisplay().setCurrent(alert);
		}
		
		if (command == this.onlineInfoCommand) {
			// This canvas is passed in both argument positions.
			this.midlet.showOnlineInfo(this, this);
		}
		
		if (command == this.preferencesCommand){
			PreferencesForm form = (PreferencesForm)ServiceLocator.getInstance().get(PreferencesForm.class);
			// As with Open GPX, the push comes first so the form's Back returns here.
			this.midlet.pushScreen(this);
			form.show();
		}
	}
	
	/**
	 * Static accessor so same-package helpers that hold this canvas, such as the CacheClearer
	 * built above, can reach its midlet.
	 */
	static CacheTrack getMidlet(MainCanvas canvas) {
		return canvas.midlet;
	}

}
