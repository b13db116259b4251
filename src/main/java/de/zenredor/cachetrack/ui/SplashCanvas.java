/*
 * Draws the start screen, a white background with the background icon centred and the logo in the
 * bottom-right corner, and offers a single Exit command that quits the application.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import de.zenredor.cachetrack.AppController;
import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;

public class SplashCanvas
extends Canvas
implements Injectable, CommandListener {

    private Command exitCommand;
    private CacheTrack app;
    
    public SplashCanvas() {
        super();
        setTitle("CacheTrack");
        this.exitCommand = new Command("Exit", Command.EXIT, 1);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /* (non-Javadoc)
     * @see de.zenredor.inject.Injectable#bindServices(de.zenredor.inject.ServiceLocator)
     */
    public final void bindServices(ServiceLocator sl) {
        // The application is taken from the AppController, so bindServices has to run before the
        // Exit command can work.
        AppController controller = (AppController) sl.get(AppController.class);
        this.app = controller.getMidlet();
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    protected void paint(Graphics g) {
        // 16777215 is 0xFFFFFF, plain white in RGB.
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(CacheTrack.backgroundIcon, (getWidth() / 2), (getHeight() / 2), Graphics.VCENTER | Graphics.HCENTER);
        // Anchoring at BOTTOM | RIGHT against width and height puts the logo's bottom-right corner
        // on the screen's bottom-right corner.
        g.drawImage(CacheTrack.logoIcon, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            this.app.quit();
        }

    }

}
