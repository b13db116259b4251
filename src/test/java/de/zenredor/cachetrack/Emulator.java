package de.zenredor.cachetrack;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator without a display, as the README's command does,
 * and drives it as a user would: commands by their label, keys by their game action.
 */
public final class Emulator {

    /** The folder that is file:///E:/Others/, the MIDlet's default working directory. */
    public final File others;
    /**
     * The folder set as user.home on start; the emulator's record stores and file system live in
     * .microemulator below it.
     */
    private final File home;
    /** The emulator whose MIDlet runs in this JVM; a new one ends it before it starts. */
    private static Emulator running;
    /**
     * Created once per JVM and reused, because the emulator reads its home only once.
     */
    private static File sharedHome;

    public Emulator(File home) {
        this.home = home;
        this.others = new File(home, ".microemulator/filesystem/E:/Others");
        // The working directory must exist before files are copied or written into it, or
        // Files.copy and Files.write fail.
        others.mkdirs();
    }

    /** A fresh emulator with the example's files and its track of positions to replay. */
    public static Emulator withExample(String... names) throws Exception {
        // The property is set before the emulator starts, so the MIDlet replays this track.
        System.setProperty("jsr179.positions", new File("example/positions.txt").getAbsolutePath());
        Emulator emu = inTempHome();
        emu.copyExample(names);
        return emu;
    }

    /**
     * An emulator with a fresh state: no record stores and an empty working directory. The
     * emulator reads its home once, so all tests of a JVM share one home, emptied here.
     */
    public static Emulator inTempHome() throws Exception {
        if (sharedHome == null) {
            sharedHome = Files.createTempDirectory("cachetrack").toFile();
        }
        // The previous MIDlet is ended before its files are deleted beneath it.
        if (running != null) {
            running.destroy();
            running = null;
        }
        delete(new File(sharedHome, ".microemulator"));
        return new Emulator(sharedHome);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        // The result of delete is not checked, so a file that cannot be deleted stays without an
        // error.
        f.delete();
    }

    /** Copies files of the README's example into the working directory. */
    public void copyExample(String... names) throws Exception {
        for (String name : names) {
            copy(new File("example", name), new File(others, name));
        }
    }

    public static void copy(File from, File to) throws Exception {
        // Without options Files.copy fails when the target exists, so copying the same name twice
        // into one home throws.
        Files.copy(from.toPath(), to.toPath());
    }

    /** Chooses the named GPX files from the main menu and loads them. */
    public void loadGpx(String... names) throws Exception {
        press("Open GPX");
        javax.microedition.lcdui.List files = (javax.microedition.lcdui.List) waitFor("GpxFileListScreen");
        for (String name : names) {
            // Every entry with a matching label is selected; a name with no entry is passed over
            // without an error.
            for (int i = 0; i < files.size(); i++) {
                if (files.getString(i).equals(name)) {
                    files.setSelectedIndex(i, true);
                }
            }
        }
        press("Load Selected");
    }

    /** Opens the named GPX files from the main menu and waits for the cache list. */
    public javax.microedition.lcdui.List openGpx(String... names) throws Exception {
        loadGpx(names);
        return (javax.microedition.lcdui.List) waitFor("CacheListScreen");
    }

    /** Opens the example's GPX file and selects the cache at the index, showing the cache screen. */
    public Canvas openCache(int index) throws Exception {
        openGpx("caches.gpx");
        return openCacheFromList(index);
    }

    /** Selects the cache at the index of the showing cache list. */
    public Canvas openCacheFromList(int index) throws Exception {
        ((javax.microedition.lcdui.List) waitFor("CacheListScreen")).setSelectedIndex(index, true);
        press("Select");
        return (Canvas) waitFor("TrackMapCanvas");
    }

    /** The MIDlet's controller, holding the current cache. */
    public Object controller() throws Exception {
        return service("de.zenredor.cachetrack.AppController");
    }

    /** Starts the map stand-in server, as run.sh does, and points the emulator's HTTP at it. */
    public static void startMapServer() throws Exception {
        // Only the first call of a JVM starts the server; later calls find the proxy port set and
        // reuse it.
        if (System.getProperty("http.proxyPort") == null) {
            int port = de.zenredor.stubserver.StandInServer.start(0, new File("example/area.osm"));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
    }

    /** Waits until the predicate on the current screen holds. */
    public void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polled every 50 ms for at most 20 s; the failure names the screen that was showing.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Waited for " + what + ", showing " + describe(current()));
            }
            Thread.sleep(50);
        }
    }

    public File file(String name, String content) throws Exception {
        File f = new File(others, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Starts the MIDlet and waits for its first screen. */
    public void start() throws Exception {
        // Must come before Headless.main, where the emulator reads its home.
        System.setProperty("user.home", home.getAbsolutePath());
        // Set before starting, so the next inTempHome ends this MIDlet even if the start times
        // out.
        running = this;
        // After an Exit the bridge can still return the old MIDlet, so the wait is for a different
        // one that shows a screen.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The file RMS keeps record stores under the home, which is why deleting .microemulator
        // clears them.
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                new File("target/CacheTrack.jad").getAbsolutePath()});
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == before || current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    /** Starts the MIDlet, answers the online-info prompt as a user does and waits for the menu. */
    public void startToMenu() throws Exception {
        start();
        // When no prompt shows, the menu is waited for directly.
        if (current() instanceof Alert) {
            press("Yes");
            waitForAlert("Start");
            press("OK");
        }
        waitFor("MainCanvas");
    }

    /** The MIDlet's own instance of a service, from its service locator. */
    public Object service(String className) throws Exception {
        // Classes are looked up through the MIDlet's loader, so the key matches the class the
        // MIDlet registered, not the test's own copy.
        ClassLoader loader = midlet().getClass().getClassLoader();
        Class locator = loader.loadClass("de.zenredor.inject.ServiceLocator");
        Object instance = locator.getMethod("getInstance").invoke(null);
        return locator.getMethod("get", Class.class).invoke(instance, loader.loadClass(className));
    }

    /** Calls a public method of an object of the MIDlet by name, with the given arguments. */
    public static Object invoke(Object target, String name, Object... args) throws Exception {
        // The first public method with the name and argument count wins; overloads of equal count
        // are not told apart, and primitives go in boxed.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new AssertionError("No method " + name + " on " + target.getClass());
    }

    /** Destroys the MIDlet the way the device does, not through its Exit command. */
    public void destroy() throws Exception {
        // destroyApp(true) is unconditional; notifyDestroyed then lets the emulator end the
        // MIDlet.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** Waits until the current screen is of the named class (simple name) and returns it. */
    public Displayable waitFor(String simpleName) throws Exception {
        // A one-element array lets the lambda hand back the screen it matched, so no second
        // current() can return another one.
        Displayable[] shown = new Displayable[1];
        await(simpleName, () -> (shown[0] = current()) != null
                && shown[0].getClass().getSimpleName().equals(simpleName));
        return shown[0];
    }

    /** Waits until an alert with the title shows and returns it. */
    public Alert waitForAlert(String title) throws Exception {
        Displayable[] shown = new Displayable[1];
        await("alert " + title, () -> (shown[0] = current()) instanceof Alert && title.equals(shown[0].getTitle()));
        return (Alert) shown[0];
    }

    public static String describe(Displayable d) {
        if (d instanceof Alert) {
            return "Alert " + d.getTitle() + ": " + ((Alert) d).getString();
        }
        return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle();
    }

    /** Labels of the commands the current screen offers. */
    public Vector labels() throws Exception {
        Vector labels = new Vector();
        // getCommands is reached through Displayable's own declaration by reflection.
        Vector commands = (Vector) call(Displayable.class, current(), "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** Waits until the display has handled what is queued, as a user waits for the screen. */
    public void settle() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch falls once those are
        // handled; after 10 s the wait returns without an error.
        Display.getDisplay(midlet()).callSerially(done::countDown);
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Invokes the command with the label on the current screen, as the user's choice does. */
    public void press(String label) throws Exception {
        // Settling first lets a screen brought by the last action show before its commands are
        // read.
        settle();
        Displayable d = current();
        Vector commands = (Vector) call(Displayable.class, d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                CommandListener l = (CommandListener) call(Displayable.class, d, "getCommandListener");
                // The listener runs on the event thread as for a real press; what it throws
                // returns here as an AssertionError.
                onEventThread(() -> l.commandAction(c, d));
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + describe(d) + " " + labels());
    }

    /** Presses the key of the game action (or the key code, when action is 0) on the canvas. */
    public void key(int gameAction) throws Exception {
        settle();
        Canvas c = (Canvas) current();
        // A negative value is used as the key code itself; any other is mapped by the canvas from
        // the game action.
        int code = gameAction < 0 ? gameAction : c.getKeyCode(gameAction);
        // keyPressed is protected in Canvas, so it is opened by reflection; invoking it still
        // reaches the canvas's override.
        Method m = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        onEventThread(() -> m.invoke(c, code));
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the display's event thread, where the device delivers keys and commands. */
    private void onEventThread(Action action) throws Exception {
        // A one-element array carries a throwable out of the runnable to the test thread.
        Throwable[] failure = new Throwable[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        // An action still running after 20 s lets this return without a failure.
        done.await(20, java.util.concurrent.TimeUnit.SECONDS);
        if (failure[0] != null) {
            throw new AssertionError("Failed on the event thread", failure[0]);
        }
    }

    public static Object call(Class type, Object target, String method) throws Exception {
        // getDeclaredMethod finds only methods declared on the given type itself, so callers pass
        // the declaring class.
        Method m = type.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** Reads a field of an object of the MIDlet, by name, in its class or a superclass. */
    public static Object field(Object target, String name) throws Exception {
        // The walk goes up to Object; the first class declaring the name wins, so a subclass field
        // hides one of its superclass.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("No field " + name + " in " + target.getClass());
    }
}
