package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas implementing actions for the 4x4 grid representing the screen.
 */
public abstract class GridPointerCanvas extends Canvas {

    /**
     * Emulates a 4x4 grid on the screen and registers clicks in the respective areas.
     * Supported actions: UP, DOWN, LEFT, RIGHT, FIRE and GAME_A to GAME_D.
     * @param xpos X position on the touch screen.
     * @param ypos Y position on the touch screen.
     */
    protected void pointerReleased(int xpos, int ypos) {
        int width = getWidth();
        int height = getHeight();
        // Tile sizes use integer division, so on a 250-pixel-wide screen xtile is 62, and a tap at
        // x 248 gives column 4.
        int xtile = width / 4;
        int ytile = height / 4;
        // Index is column plus row times four, so a tap in column 2, row 3 gives 14.
        int rIdx = (xpos / xtile) + ((ypos / ytile) << 2);
        // A tap right of the fourth column is ignored, as one below the fourth row is.
        if (xpos / xtile > 3) {
            return;
        }
        // Edge cells map to directions: top middle is up, bottom middle is down, left middle is
        // left, right middle is right.
        if (rIdx >= 1 && rIdx <= 2) {
            handleAction(-1, Canvas.UP);
        }
        else if (rIdx >= 13 && rIdx <= 14) {
            // Indexes beyond 15, from taps at the right or bottom rounding edge, match no branch
            // and are ignored.
            handleAction(-1, Canvas.DOWN);
        }
        else if (rIdx == 4 || rIdx == 8) {
            handleAction(-1, Canvas.LEFT);
        }
        else if (rIdx == 7 || rIdx == 11) {
            handleAction(-1, Canvas.RIGHT);
        }
        // These are the corners
        else if (rIdx == 0) {
            handleAction(-1, Canvas.GAME_A);
        }
        else if (rIdx == 3) {
            handleAction(-1, Canvas.GAME_B);
        }
        else if (rIdx == 12) {
            handleAction(-1, Canvas.GAME_C);
        }
        else if (rIdx == 15) {
            handleAction(-1, Canvas.GAME_D);
        }
        // These are the middle cells
        else if (rIdx == 5 || rIdx == 6 || rIdx == 9 || rIdx == 10) {
            handleAction(-1, Canvas.FIRE);
        }
    }


    /**
     * Overridden from Canvas. Informs that a key has been pressed.
     * @param keyCode Code of the key that was pressed.
     */
    protected void keyPressed(int keyCode) {
        // Key codes that are not game keys arrive with action 0, which subclasses simply ignore.
        handleAction(keyCode, getGameAction(keyCode));
    }

    /**
     * Override this to act on a touch screen / key press.
     * @param keyCode Code of the key that was pressed.
     * @param action The action code associated with keyCode.
     */
    protected abstract void handleAction(int keyCode, int action);
}
