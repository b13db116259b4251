/*
 * Runs the MIDlet lifecycle. startApp binds the screens and services in ServiceLocator, loads the
 * current directory and the unit setting from Prefs, and then offers to restore recovery data,
 * shows the online info confirmation, or shows the main canvas directly. destroyApp saves recovery
 * data when the system ends the app and clears it when quit ends it; in both cases it writes the
 * preferences back. The class also keeps a back stack of screens, loads shared icons once at class
 * initialisation, and holds package-level helpers for the client id, the no-ads deadline and
 * opening the viewed page.
 */
package de.zenredor.cachetrack.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import de.zenredor.support.CacheStore;
import de.zenredor.support.Log;
import de.zenredor.support.Prefs;
import de.zenredor.support.RecordStoreCache;
import de.zenredor.cachetrack.AppController;
import de.zenredor.cachetrack.Geocache;
import de.zenredor.cachetrack.Jsr179Tracker;
import de.zenredor.cachetrack.RecoveryStore;
import de.zenredor.cachetrack.Settings;
import de.zenredor.cachetrack.TrackRecorder;
import de.zenredor.cachetrack.Tracker;
import de.zenredor.inject.ServiceLocator;

/**
 * This is the MIDlet. It registers the services, offers to restore unsaved
 * data and shows the start screen.
 */
public class CacheTrack extends MIDlet {

	/**
	 * All icons load once when the class initialises; loadImage returns null for an icon whose
	 * stream fails with IOException, so any of these fields can be null.
	 */
	public final static Image arrowUpIcon = loadImage("/icons/arrow_up.png");
	public final static Image arrowDownIcon = loadImage("/icons/arrow_down.png");
	public final static Image bulletRedIcon = loadImage("/icons/bullet_red.png");
	public final static Image bestFixIcon = loadImage("/icons/bestfix.png");
	public final static Image currentPositionIcon = loadImage("/icons/current.png");
	public final static Image waypoint1Icon = loadImage("/icons/wp1.png");
	public final static Image waypoint2Icon = loadImage("/icons/wp2.png");
	public final static Image waypoint3Icon = loadImage("/icons/wp3.png");
	public final static Image activeWaypointIcon = loadImage("/icons/activeWpMarker.png");
	public final static Image backgroundIcon = loadImage("/icons/backgrnd.png");
	public final static Image logoIcon = loadImage("/icons/zenreDor.png");
	public final static Image unknownCacheIcon = loadImage("/icons/iconUnknownCache.png");
	public final static Image earthCacheIcon = loadImage("/icons/iconEarthCache.png");
	public final static Image traditionalCacheIcon = loadImage("/icons/iconTraditionalCache.png");
	public final static Image multiCacheIcon = loadImage("/icons/iconMultiCache.png");

	/**
	 * Default used until a stored currentDirectory replaces it: root1 when microedition.platform
	 * names the wireless toolkit emulator, and otherwise a folder on drive E.
	 */
	private String currentDirectory = "SunMicrosystems_wtk".equals((System
			.getProperty("microedition.platform"))) ? "file:///root1/" : "file:///E:/Others/";

	/**
	 * Back stack: pushScreen appends and goBack removes and shows the last entry, so screens
	 * return in reverse push order.
	 */
	private Vector screenStack = new Vector();

	/**
	 * Set only by quit, and read by destroyApp to choose between clearing and saving recovery
	 * data.
	 */
	private boolean exiting = false;

	/** True once startApp has set up the MIDlet; a resume after pauseApp keeps what runs. */
	private boolean started = false;

	/** System of measurement. */
	private boolean metric = true;
	/**
	 * Resolved by name through loadClass on first use by the static helpers below, then cached
	 * here.
	 */
	private static Class prefsStoreClass;
	private static Class infoScreenClass;

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() {
		if (started) {
			return;
		}
		started = true;
		// Taken from the LogLevel application property before anything below writes to the log.
		Log.setLevel(getAppProperty("LogLevel"));
		// Each pair is bound to ServiceLocator before any get() call below.
		ServiceLocator.getInstance().bind(AppController.class, AppController.class);
		ServiceLocator.getInstance().bind(MainCanvas.class, MainCanvas.class);
		ServiceLocator.getInstance().bind(GpxFileListScreen.class, GpxFileListScreen.class);
		ServiceLocator.getInstance().bind(CacheListScreen.class, CacheListScreen.class);
		ServiceLocator.getInstance().bind(TrackMapCanvas.class, TrackMapCanvas.class);
		ServiceLocator.getInstance().bind(CacheDetailScreen.class, CacheDetailScreen.class);
		ServiceLocator.getInstance().bind(WaypointEditForm.class, WaypointEditForm.class);
		ServiceLocator.getInstance().bind(ProjectionForm.class, ProjectionForm.class);
		ServiceLocator.getInstance().bind(CacheLogsScreen.class, CacheLogsScreen.class);
		ServiceLocator.getInstance().bind(StageListScreen.class, StageListScreen.class);
		ServiceLocator.getInstance().bind(SolveForm.class, SolveForm.class);
		ServiceLocator.getInstance().bind(ImageChooser.class, ImageChooser.class);
		ServiceLocator.getInstance().bind(ImageViewer.class, ImageViewer.class);
		ServiceLocator.getInstance().bind(Prefs.class, Prefs.class);
		ServiceLocator.getInstance().bind(SplashCanvas.class, SplashCanvas.class);
		ServiceLocator.getInstance().bind(PreferencesForm.class, PreferencesForm.class);
		ServiceLocator.getInstance().bind(CacheMapScreen.class, CacheMapScreen.class);
		// Tracker and CacheStore are bound to the implementations Jsr179Tracker and
		// RecordStoreCache; every other pair here binds a class to itself.
		ServiceLocator.getInstance().bind(Tracker.class, Jsr179Tracker.class);
		ServiceLocator.getInstance().bind(TrackRecorder.class, TrackRecorder.class);
		ServiceLocator.getInstance().bind(CacheStore.class, RecordStoreCache.class);

		AppController controller = (AppController) ServiceLocator.getInstance().get(AppController.class);
		controller.attach(this);
		MainCanvas mainCanvas = (MainCanvas) ServiceLocator.getInstance().get(MainCanvas.class);

		Prefs prefs = (Prefs) ServiceLocator.getInstance().get(Prefs.class);
		try {
			// Stored values replace the defaults only when present; a RecordStoreException is
			// logged, and the defaults are kept.
			prefs.load();
			if (prefs.get("currentDirectory") != null) {
				currentDirectory = prefs.get("currentDirectory");
			}
			if (prefs.get("isMetric") != null) {
				// Any stored value other than exactly "true" turns metric off; destroyApp writes
				// "true" or "false".
				metric = "true".equals(prefs.get("isMetric"));
			}
		} catch (RecordStoreException e) {
			Log.logException("Problem getting prefs", e);
		}

		Object[] objs = null;
		// When recovery data exists, the user is asked through ConfirmAlert and CacheUpdater, and
		// this path skips the online info check.
		if ((objs = RecoveryStore.load()) != null) {
			Log.debug("loaded recovery data");
			CacheUpdater updater = new CacheUpdater(this, objs, controller, mainCanvas);
			ConfirmAlert alert = new ConfirmAlert("Do you want to get back your unsaved data?", mainCanvas, updater, Display.getDisplay(this));
			Display.getDisplay(this).setCurrent(alert);
		} else {
			SplashCanvas splash = (SplashCanvas) ServiceLocator.getInstance().get(SplashCanvas.class);
			if (shouldShowAds()) {
				// The splash canvas is shown while the page opens, and the main canvas is passed
				// as the next screen.
				showOnlineInfo(splash, mainCanvas);
			} else {
				Display.getDisplay(this).setCurrent(mainCanvas);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected void pauseApp() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean unconditional) {
		// exiting is false when the app ends without quit, so the current cache, settings, stages
		// and variables are saved for the next start; nothing is saved unless there is both a
		// cache and settings.
		if (!exiting) {
			TrackRecorder rec = (TrackRecorder) ServiceLocator.getInstance().get(TrackRecorder.class);
			AppController con = (AppController) ServiceLocator.getInstance().get(AppController.class);
			Geocache cache = con.getCurrentCache();
			Settings settings = rec.getSettings();
			if (cache != null && settings != null) {
				RecoveryStore.save(cache, settings, con.getStages(), con.getVariables());
				Log.debug("saved recovery data");
			}
		} else {
			// After quit, the recovery data is removed so that the next start offers no restore.
			RecoveryStore.clear();
			Log.debug("removed recovery data");
		}

		Prefs prefs = (Prefs) ServiceLocator.getInstance().get(Prefs.class);
		try {
			// Prefs is reloaded before the two keys are written and saved; a RecordStoreException
			// at any step is logged and skips the remaining steps.
			prefs.load();
			prefs.put("currentDirectory", currentDirectory);
			prefs.put("isMetric", "" + metric);
			prefs.save();
		} catch (RecordStoreException e) {
			Log.logException("Problem saving prefs", e);
		}
	}

	/**
	 * Exit the application.
	 */
	public final void quit() {
		// exiting must be set before destroyApp so that it clears recovery data instead of saving
		// it; notifyDestroyed then ends the MIDlet.
		exiting = true;
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}

	public final Display getDisplay() {
		return Display.getDisplay(this);
	}

	public final void goBack() {
		int size = screenStack.size();
		// On an empty stack only a debug line is logged, and the current screen stays.
		if (size > 0) {
			Displayable disp = (Displayable) screenStack.elementAt(size - 1);
			screenStack.removeElementAt(size - 1);
			Display.getDisplay(this).setCurrent(disp);
		} else {
			Log.debug("Back-page stack is empty.");
		}
	}

	public final void pushScreen(Displayable dispable) {
		screenStack.addElement(dispable);
	}

	/**
	 * An IOException is logged and null is returned; the stream is closed only after createImage
	 * succeeds.
	 */
	private final static Image loadImage(String name) {
		Image img = null;
		try {
			InputStream in = CacheTrack.class.getResourceAsStream(name);
			img = Image.createImage(in);
			in.close();
		} catch (IOException e) {
			Log.logException("Problem loading image " + name, e);
		}
		return img;
	}

	private boolean shouldShowAds() {
		boolean show;
		String id = getAppProperty("X-SPONSOR-ID");
		// A sponsor id with this prefix and suffix turns the ads off without consulting Prefs.
		if (id != null && id.startsWith("1706") && id.endsWith("1605")) {
			return false;
		}
		try {
			Prefs prefs = (Prefs) ServiceLocator.getInstance().get(
					prefsStoreClass == null ? (prefsStoreClass = loadClass("de.zenredor.support.Prefs")) : prefsStoreClass);
			prefs.load();
			// noAdsUntil holds a deadline in milliseconds; ads are shown when it is absent, when
			// it has passed, or when Prefs fails.
			String value = prefs.get("noAdsUntil");
			if (value == null) {
				show = true;
			} else {
				long stopNo = Long.parseLong(value);
				// Strictly greater, so a deadline equal to the current time counts as expired; for
				// example, a deadline of now plus 1000 ms hides the ads.
				if (stopNo > System.currentTimeMillis()) {
					show = false;
				} else {
					show = true;
				}
			}
		} catch (RecordStoreException e) {
			Log.logException("displayAdsAndNews", e);
			show = true;
		}
		return show;
	}

	/**
	 * Generates the client id once and stores it under clientid, so later calls return the stored
	 * value. If load fails the result is null; if save fails, the new id is returned unsaved and
	 * the next call generates another.
	 */
	private static String obtainClientId() {
		String clId = null;

		Prefs prefs = (Prefs) ServiceLocator.getInstance().get(
				prefsStoreClass == null ? (prefsStoreClass = loadClass("de.zenredor.support.Prefs")) : prefsStoreClass);
		try {
			prefs.load();

			String value = prefs.get("clientid");
			if (value == null) {
				// The id is the current time in milliseconds, an underscore and a random long,
				// which may be negative.
				clId = "" + System.currentTimeMillis() + "_" + new Random().nextLong();
				prefs.put("clientid", clId);
				prefs.save();
			} else {
				clId = value;
			}
		} catch (RecordStoreException e) {
			Log.logException("Error getting clientid.", e);
		}
		return clId;
	}

	/**
	 * Shows the online information page.
	 * 
	 * @param dis
	 *            screen shown while the page is opened
	 * @param next
	 *            next screen to view
	 */
	public final void showOnlineInfo(final Canvas dis, final Canvas next) {
		// The OnlineInfoTask constructor takes the track, the news canvas and then the alternate
		// canvas, so dis becomes the news canvas and next the alternate one.
		Runnable onOk = new OnlineInfoTask(this, dis, next);
		ConfirmAlert confirm = new ConfirmAlert(
				"CacheTrack is a free application. But you have to view an online page containing the latest news about CacheTrack once a day to use it. Is this Ok?",
				dis, onOk, getDisplay());
		confirm.show();
	}

	public final String getCurrentDirectory() {
		return currentDirectory;
	}

	public final void setCurrentDirectory(String currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	/**
	 * Checks if the screen should be set to metric system.
	 * 
	 * @return true if the system of measurement is metric.
	 */
	public final boolean isMetric() {
		return metric;
	}

	public final void setMetric(boolean metric) {
		this.metric = metric;
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lazy lookups
	 * inside expressions need no try block.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static String clientIdOf(final CacheTrack cacheTrack) {
		return obtainClientId();
	}

	static void resetAdTimeout(final CacheTrack cacheTrack) {
		// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is widened to long.
		final long MILIS_PER_DAY = 1000 * 60 * 60 * 24;
		try {
			Prefs prefs = (Prefs) ServiceLocator.getInstance().get(
					prefsStoreClass == null ? (prefsStoreClass = loadClass("de.zenredor.support.Prefs")) : prefsStoreClass);
			prefs.load();
			String value = prefs.get("noAdsUntil");
			// Moves the deadline to now plus one day unless the stored one is already later. A
			// deadline two days ahead stays unchanged; one from yesterday becomes now plus one
			// day.
			if (value == null || Long.parseLong(value) <= System.currentTimeMillis() + MILIS_PER_DAY) {
				prefs.put("noAdsUntil", System.currentTimeMillis() + MILIS_PER_DAY + "");
				prefs.save();
			}
		} catch (RecordStoreException e) {
			Log.logException("resetNoAdTimeout", e);
		}
	}

	static void openViewedPage(final CacheTrack cacheTrack, String clientId, Runnable onOk, Runnable onFail) {
		String url = "http://www.vendor.example/viewed.jsp?clientid=" + clientId;

		SplashCanvas dis = (SplashCanvas) ServiceLocator.getInstance().get(
				infoScreenClass == null ? (infoScreenClass = loadClass("de.zenredor.cachetrack.ui.SplashCanvas")) : infoScreenClass);

		// The server check runs on its own thread with the splash canvas, and onOk and onFail are
		// handed to ServerStatusChecker.
		new Thread(new ServerStatusChecker(cacheTrack, dis, url, onOk, onFail)).start();
	}
}
