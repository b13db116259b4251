package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.zenredor.cachetrack.TokenScanner;
import de.zenredor.cachetrack.AppController;
import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;
import de.zenredor.support.Log;

/**
 * Abstract canvas showing scrollable formatted text.
 */
public abstract class TextCanvasScreen extends GridPointerCanvas implements Injectable,
    CommandListener {

	/** The midlet. */
	protected CacheTrack midlet = null;

	/** The controller holding the current cache. */
	protected AppController controller = null;

	/** The image for the text page. */
	private Image pageImage = null;

	/** The font to use. */
	private Font font;

	/** The offset the text was scrolled. */
	private int scrollOffset = 0;

	/** The last rendered text. */
	private String lastText = null;

	/**
     * Creates a TextCanvasScreen.
     */
	public TextCanvasScreen() {
		// Keeps the title and command bar visible, since commands and the cache name are shown
		// there.
		setFullScreenMode(false);
		// Called from the constructor, so subclass implementations run before subclass field
		// initialisers.
		createCommands();
		setCommandListener(this);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Renders the text and shows the screen.
	 */
	public final void refresh() {
		// Requires bindServices to have run; controller and midlet are null until then.
		setTitle(controller.getCurrentCache().getName());
		// Renders before the offset check, so the page image always matches the current text and
		// width.
		renderPage();
		// Scroll position is kept only when the text is unchanged, such as when returning from a
		// subscreen.
		if (lastText == null || !lastText.equals(getText())) {
			scrollOffset = 0;
		}
		lastText = getText();
		midlet.getDisplay().setCurrent(this);
        // Commands are updated after getText, which in subclasses may set the state they depend
        // on.
        updateCommands();
	}
	
	/**
     * Binds dynamic services.
     * @param serviceLocator The service locator.
     */
public final void bindServices(ServiceLocator serviceLocator) {
        controller = (AppController)serviceLocator.get(AppController.class);
        midlet = controller.getMidlet();
    }

    /**
     * Supplies the text to be rendered on the canvas.
     * @return The text to be rendered on the canvas.
     */
    protected abstract String getText();

    /**
     * The system calls this method when the canvas should be rendered.
     * @param graphics The Graphics object on which to render the text.
     */
    protected void paint(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        // A width change, for example after rotation, re-lays out the text to fit the new width.
        if (pageImage.getWidth() != getWidth()) {
            renderPage();
        }
        // The page image is drawn shifted up by the scroll offset so the visible slice starts at
        // that offset.
        graphics.drawImage(pageImage, 0, 0 - scrollOffset, Graphics.LEFT | Graphics.TOP);
        if (scrollOffset > 0) {
            graphics.drawImage(CacheTrack.arrowUpIcon, getWidth() - 16, 0,
                Graphics.LEFT | Graphics.TOP);
        }
        // The down arrow shows while part of the page lies below the screen; a page shorter than
        // the screen shows none.
        if (scrollOffset < pageImage.getHeight() - getHeight()) {
            graphics.drawImage(CacheTrack.arrowDownIcon, getWidth() - 16,
                getHeight() - 16, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Simulate key repeat when key is held.
     * @param keyCode Code of the key that was pressed.
     */
    protected void keyRepeated(int keyCode) {
        // Each repeat acts as a new press, so holding a key keeps scrolling.
        keyPressed(keyCode);
    }

    /**
     * Handles the user interacting with the screen; handles scrolling with the screen.
     * @param keyCode Code of the key that was pressed.
     * @param action The action code associated with keyCode.
     */
    protected final void handleAction(int keyCode, int action) {
        if (action == Canvas.DOWN) {
            // Scrolling is by 32 pixels and is clamped so the page end lines up with the screen
            // bottom.
            if (scrollOffset < pageImage.getHeight() - getHeight()) {
                scrollOffset += 32;
                if (scrollOffset > pageImage.getHeight() - getHeight()) {
                    scrollOffset = pageImage.getHeight() - getHeight();
                }
            }
        }
        else if (action == Canvas.UP) {
            if (scrollOffset > 0) {
                scrollOffset -= 32;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
        }
        else if (action == Canvas.RIGHT) {
            // Right and left page by 128 pixels with the same clamping as down and up.
            if (scrollOffset < pageImage.getHeight() - getHeight()) {
                scrollOffset += 128;
                if (scrollOffset > pageImage.getHeight() - getHeight()) {
                    scrollOffset = pageImage.getHeight() - getHeight();
                }
            }
        }
        else if (action == Canvas.LEFT) {
            if (scrollOffset > 0) {
                scrollOffset -= 128;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
        }
        // Repaints on every action, even ones that change nothing.
        repaint();
    }

    /**
     * Needs to create the commands.
     */
    protected abstract void createCommands();

    /**
     * Renders the page to a temp image.
     */
    private void renderPage() {
        int width = getWidth();
        // Text is laid out twice with the same width, first to measure the height and then to draw
        // into an image of that height.
        String txt = getText();
        int height = layoutText(txt, width, null);
        pageImage = Image.createImage(width, height);
        layoutText(txt, width, pageImage.getGraphics());
    }

    /**
     * Lays out the text and draws it if a graphics context is given.
     * @param text The text to render on the canvas.
     * @param width Available width.
     * @param graphics The graphics context to draw on, or null to only measure.
     * @return The height the text required.
     */
    private int layoutText(String text, int width, Graphics graphics) {
        // With a null graphics the same layout only measures, so the measured height and the drawn
        // image always agree.
        int xpos = 0;
        int ypos = 0;
        if (graphics != null) {
            graphics.setFont(font);
            graphics.setColor(0x000000);
        }
        TokenScanner scanner = new TokenScanner(text);
        boolean lineStart = true;
        while (scanner.hasMore()) {
            String nextToken = null;
            do {
                nextToken = scanner.nextToken();
            }
            while (lineStart && nextToken.equals(" "));
            lineStart = false;

            int tokenWidth = font.stringWidth(nextToken);
            boolean isNewLine = false;
            if (nextToken.equals("\n")) {
                isNewLine = true;
                // A line break takes no width and is never drawn; it only moves to the next line.
                tokenWidth = 0;
            }
            // A token wider than the line still starts at xpos 0 and overflows there, since the
            // wrap happens only once.
            if (isNewLine || xpos + tokenWidth > width) {
                xpos = 0;
                ypos += font.getHeight();
                // A space that causes a wrap is dropped so the new line does not start with blank
                // space.
                if (nextToken.equals(" ")) {
                    lineStart = true;
                    continue;
                }
            }
            if (graphics != null && !isNewLine) {
                graphics.drawString(nextToken, xpos, ypos, Graphics.LEFT | Graphics.TOP);
            }
            xpos += tokenWidth;
        }
        // Adds the height of the last line, so empty text still gives a height of one line.
        ypos += font.getHeight();
        Log.debug("Rendered text height is " + ypos);
        return ypos;
    }

    /**
     * Updates the commands (may be hidden at times).
     */
    protected abstract void updateCommands();

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * @param command The command that was invoked.
     * @param displayable The Displayable on which the command was invoked.
     */
    public abstract void commandAction(Command command, Displayable displayable);
}
