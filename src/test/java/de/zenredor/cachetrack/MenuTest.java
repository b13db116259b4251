/*
 * Drives the MIDlet from its main menu through the emulator helper. Commands are pressed by label,
 * screens are awaited by class name and alerts by title, and results are read by reflective calls
 * on the MIDlet and a store service. Stored values are shown to survive by pressing Exit and
 * starting again.
 */
package de.zenredor.cachetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 3 to 6: preferences, clear cache, online info and exit from the main menu.
 */
public class MenuTest {

    @Test
    public void preferencesAreCheckedStoredAndSurviveRestart() throws Exception {
        Emulator emu = Emulator.inTempHome();
        emu.startToMenu();
        emu.press("Preferences");
        // This Form object is edited again after the invalid-directory alert, so the test relies
        // on that alert returning to the same instance.
        Form form = (Form) emu.waitFor("PreferencesForm");
        ((TextField) form.get(0)).setString("file:///E:/Missing");
        emu.press("Ok");
        emu.waitForAlert("Directory invalid");
        emu.waitFor("PreferencesForm");
        ((TextField) form.get(0)).setString("file:///E:/Others");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        // The directory went in without a trailing slash and reads back with one added. Choice
        // index 1 is the non-metric setting, as isMetric turning false shows.
        emu.press("Ok");
        emu.waitFor("MainCanvas");
        emu.press("Exit");
        emu.start();
        emu.waitFor("MainCanvas");
        assertEquals("file:///E:/Others/", Emulator.invoke(emu.midlet(), "getCurrentDirectory"));
        assertEquals(Boolean.FALSE, Emulator.invoke(emu.midlet(), "isMetric"));

        // a pause and a resume keep what was set since and the screen that shows
        emu.press("Preferences");
        form = (Form) emu.waitFor("PreferencesForm");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
        emu.press("Ok");
        emu.waitFor("MainCanvas");
        emu.press("Preferences");
        emu.waitFor("PreferencesForm");
        // Pause and resume go straight to the MIDlet while the form shows. Afterwards the same
        // form must stay current and the metric choice made just before must hold.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        emu.settle();
        assertSame(form, emu.current());
        assertEquals(Boolean.TRUE, Emulator.invoke(emu.midlet(), "isMetric"));
        emu.press("Back");
        emu.waitFor("MainCanvas");

        // a directory whose UTF-8 form outgrows its length byte is left out; the other entries stay
        Emulator.invoke(emu.midlet(), "setCurrentDirectory", "file:///E:/" + new String(new char[90]).replace('\0', '\u20ac') + "/");
        emu.press("Exit");
        emu.start();
        emu.waitFor("MainCanvas");
        assertEquals("file:///E:/Others/", Emulator.invoke(emu.midlet(), "getCurrentDirectory"));
        assertEquals(Boolean.TRUE, Emulator.invoke(emu.midlet(), "isMetric"));
    }

    @Test
    public void clearCacheRemovesEntriesAfterConfirm() throws Exception {
        Emulator emu = Emulator.inTempHome();
        emu.startToMenu();
        Object store = emu.service("de.zenredor.support.CacheStore");
        Emulator.invoke(store, "put", "Map12", new byte[] {1, 2, 3}, Long.valueOf(100000L));
        assertNotNull(Emulator.invoke(store, "get", "Map12"));
        emu.press("Clear cache");
        // The entry is checked as gone only after Yes and the result alert.
        emu.waitForAlert("Confirm");
        emu.press("Yes");
        emu.waitForAlert("Cache cleared");
        assertNull(Emulator.invoke(store, "get", "Map12"));
    }

    @Test
    public void onlineInfoShowsPromptAndAlertThenMenu() throws Exception {
        Emulator emu = Emulator.inTempHome();
        emu.startToMenu();
        emu.press("Show online info");
        emu.waitForAlert("Confirm");
        emu.press("Yes");
        emu.waitForAlert("Start");
        emu.press("OK");
        emu.waitFor("MainCanvas");
    }
}
