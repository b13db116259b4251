/*
 * Starts the MIDlet in a temporary home twice: the first start prompts, then reaches the main
 * menu, and the second goes straight there. Answering No instead stops at the splash screen.
 */
package de.zenredor.cachetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the online-info prompt at the first start of a day, the alert, then the main menu.
 */
public class StartTest {

    @Test
    public void firstStartAsksThenShowsMenuSecondStartOpensMenu() throws Exception {
        Emulator emu = Emulator.inTempHome();
        emu.start();
        emu.waitForAlert("Confirm");
        emu.press("Yes");
        emu.waitForAlert("Start");
        emu.press("OK");
        emu.waitFor("MainCanvas");
        assertTrue(emu.labels().contains("Open GPX"));
        emu.press("Exit");
        emu.start();
        // Checked right after start without waiting, so no prompt may come first on the second
        // start.
        assertEquals("MainCanvas", emu.current().getClass().getSimpleName());
    }

    @Test
    public void noLeavesTheSplashWithItsExit() throws Exception {
        Emulator emu = Emulator.inTempHome();
        emu.start();
        emu.waitForAlert("Confirm");
        emu.press("No");
        emu.waitFor("SplashCanvas");
        assertEquals("[Exit]", emu.labels().toString());
        emu.press("Exit");
        // Any of these counts as ended: no MIDlet, no screen, or a screen from outside the
        // application's package.
        emu.await("the MIDlet to end", () -> emu.midlet() == null || emu.current() == null
                || !emu.current().getClass().getName().startsWith("de.zenredor"));
    }
}
