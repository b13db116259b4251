package de.zenredor.cachetrack.ui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.location.Coordinates;

import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;
import de.zenredor.cachetrack.DescriptionFormatter;
import de.zenredor.cachetrack.Geocache;
import de.zenredor.cachetrack.LocationListener;
import de.zenredor.cachetrack.Variables;
import de.zenredor.cachetrack.AppController;
import de.zenredor.cachetrack.Tracker;
import de.zenredor.support.Log;
import de.zenredor.support.Sorter;

/**
 * Shows a list of geocaches found in the GPX files.
 * 
 * It shows the list of caches and loads the contents of the caches (resolve locations in descriptions, etc.).
 * It also sorts the caches subsequently by name, distance, am so on.
 *
 */
public class CacheListScreen extends List implements Injectable, LocationListener, CommandListener {

	private CacheTrack midlet;

	private Command selectCommand = new Command("Select", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command infoCommand = new Command("Info", Command.SCREEN, 1);
	private Command sortByNameCommand = new Command("Sort by Name", Command.SCREEN, 3);
	private Command sortByDistanceCommand = new Command("Sort by Distance", Command.SCREEN, 4);
	private Command sortByDifficultyCommand = new Command("Sort by Difficulty", Command.SCREEN, 5);
	private Command sortByTerrainCommand = new Command("Sort by Terrain", Command.SCREEN, 6);
	private Command sortByContainerCommand = new Command("Sort by Container", Command.SCREEN, 7);
	private Command showWaypointsCommand = new Command("Show as waypoints", Command.SCREEN, 2);

	private WaitAlert progressView = null;
	private Alert errorAlert = null;

	private Geocache[] caches = new Geocache[0];
	private Vector fileNames;

	private boolean coordinatesRequested;
	private Coordinates currentCoordinates;

	public CacheListScreen() {
		// Selecting an entry of an IMPLICIT list fires selectCommand.
		super("Choose a cache", List.IMPLICIT);
		this.progressView = new WaitAlert();
		this.errorAlert = new Alert("Error", "There was an error while processing your request.", null, AlertType.ERROR);
		// Alert shown for 5000 ms.
		this.errorAlert.setTimeout(5000);
		addCommand(this.backCommand);
		addCommand(this.selectCommand);
		addCommand(this.infoCommand);
		addCommand(this.showWaypointsCommand);
		addCommand(this.sortByNameCommand);
		addCommand(this.sortByDistanceCommand);
		addCommand(this.sortByDifficultyCommand);
		addCommand(this.sortByTerrainCommand);
		addCommand(this.sortByContainerCommand);
		setSelectCommand(this.selectCommand);
		setCommandListener(this);
	}

	/**
	 * Injects the used services.
	 * 
	 * @param serviceLocator a service locator containing the required services.
	 */
	public final void bindServices(ServiceLocator serviceLocator) {
		midlet = ((AppController)serviceLocator.get(AppController.class)).getMidlet();
	}
	
	/**
	 * Shows a list of caches.
	 * 
	 * @param displayNames the display names of the caches.
	 * @param fileNames the file names searched for solver and waypoint files.
	 */
	public final void setCaches(String[] displayNames, Vector fileNames) {
		// Emptied first so commands issued while loading see no stale caches.
		this.caches = new Geocache[0];
		this.fileNames = fileNames;
		this.progressView.showMessage("Please wait while loading the geocache file.", this.midlet.getDisplay());
		deleteAll();
		GeocacheFileLoader runner = new GeocacheFileLoader(this, displayNames);
		// Loading runs on its own thread, started from callSerially so the wait alert is shown
		// first.
		this.midlet.getDisplay().callSerially(new ThreadStartTask(runner));
	}

	/**
	 * Handles the commend buttons.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == this.backCommand) {
			this.midlet.goBack();
			
		} else if (command == this.selectCommand && getSelectedIndex() > -1) {
			Log.debug(new StringBuffer().append("Choosen ").append(this.caches[getSelectedIndex()]).toString());
			selectCache(this.caches[getSelectedIndex()], true);
		
		} else if (command == this.infoCommand && getSelectedIndex() > -1) {
			Geocache cacheEntry = this.caches[getSelectedIndex()];
			Alert infoAlert = new Alert(cacheEntry.getName(), cacheEntry.getLongDescription(), null, AlertType.INFO);
			infoAlert.setTimeout(5000);
			this.midlet.getDisplay().setCurrent(infoAlert, this);
			
		} else if (command == this.sortByNameCommand) {
			sortByName();

		} else if (command == this.sortByDistanceCommand) {
			sortByDistance();
			
		} else if (command == this.sortByDifficultyCommand) {
			sortByDifficulty();
			
		} else if (command == this.sortByTerrainCommand) {
			sortByTerrain();
			
		} else if (command == this.sortByContainerCommand) {
			sortByContainer();
			
		} else if (command == this.showWaypointsCommand && this.caches.length > 0){
			this.midlet.pushScreen(this);
			CacheMapScreen mapScreen = (CacheMapScreen)ServiceLocator.getInstance().get(CacheMapScreen.class);
			mapScreen.setCaches(this.caches);
		}
	}

	/**
	 * Refresh the list so the order of the entries is the same as the order of the caches array.
	 */
	private void refreshList() {
		deleteAll();
		for (int i = 0; i < this.caches.length; i++) {
			Image icon = CacheTrack.unknownCacheIcon;
			String type = this.caches[i].getType();
			if (type != null) {
				// Matched by substring; the first match wins and any other type keeps the unknown
				// icon.
				if (type.indexOf("Earthcache") > -1) {
					icon = CacheTrack.earthCacheIcon;
				} else if (type.indexOf("Traditional") > -1) {
					icon = CacheTrack.traditionalCacheIcon;
				} else if (type.indexOf("Multi") > -1) {
					icon = CacheTrack.multiCacheIcon;
				}
			}
			append(this.caches[i].getName(), icon);
		}
		if (this.caches.length > 0) {
			setSelectedIndex(0, true);
		}
		this.midlet.getDisplay().setCurrent(this);
	}

	/**
	 * Sorts the caches ascending by their name.
	 */
	private void sortByName() {
		if (this.caches != null) {
			// Helper wrappers carry the sort key; the caches array is rewritten in sorted order
			// afterwards.
			NameComparator[] sortItems = new NameComparator[this.caches.length];
			for (int i = 0; i < sortItems.length; i++) {
				sortItems[i] = new NameComparator(this);
				sortItems[i].item = this.caches[i];
			}
			// sort the helper array
			Sorter.sort(sortItems);

			// copy the sorted items back to the original array
			for (int i = 0; i < sortItems.length; i++) {
				this.caches[i] = sortItems[i].item;
			}
			refreshList();
		}
	}

	/**
	 * Sorts the caches ascending by their distance (ascending).
	 */
	private void sortByDistance() {
		// The location listener is registered once; the first request usually finds no coordinates
		// yet.
		if (!this.coordinatesRequested) {
			this.coordinatesRequested = true;
			Tracker tracker = (Tracker)ServiceLocator.getInstance().get(Tracker.class);
			tracker.setListener(this);
		}
		// Until onLocation delivers a fix, sorting by distance only shows this notice.
		if (this.currentCoordinates == null) {
			Alert info = new Alert("No coordinates available", "No coordinates available yet. Please wait and try again later.", null, AlertType.INFO);
			this.midlet.getDisplay().setCurrent(info, this);
			return;
		} else {
			Coordinates position = this.currentCoordinates;
			if (this.caches != null) {
				DistanceComparator[] sortItems = new DistanceComparator[this.caches.length];
				for (int i = 0; i < sortItems.length; i++) {
					// Every wrapper shares the same position so all distances are measured from
					// one point.
					sortItems[i] = new DistanceComparator(this, position);
					sortItems[i].cache = this.caches[i];
				}
				// sort the helper array
				Sorter.sort(sortItems);
	
				// copy the sorted items back to the original array
				for (int i = 0; i < sortItems.length; i++) {
					this.caches[i] = sortItems[i].cache;
				}
				refreshList();
			}
		}
	}

	/**
	 * Sorts the caches ascending by their difficulty.
	 */
	private void sortByDifficulty() {
		if (this.caches != null) {
			ValueComparator[] sortItems = new ValueComparator[this.caches.length];
			for (int i = 0; i < sortItems.length; i++) {
				sortItems[i] = new ValueComparator(this);
				sortItems[i].item = this.caches[i];
			}
			// sort the helper array
			Sorter.sort(sortItems);

			// copy the sorted items back to the original array
			for (int i = 0; i < sortItems.length; i++) {
				this.caches[i] = sortItems[i].item;
			}
			refreshList();
		}
	}

	/**
	 * Sorts the caches ascending by their terrain.
	 */
	private void sortByTerrain() {
		if (this.caches != null) {
			NumericValueComparator[] sortItems = new NumericValueComparator[this.caches.length];
			for (int i = 0; i < sortItems.length; i++) {
				sortItems[i] = new NumericValueComparator(this);
				sortItems[i].item = this.caches[i];
			}
			// sort the helper array
			Sorter.sort(sortItems);

			// copy the sorted items back to the original array
			for (int i = 0; i < sortItems.length; i++) {
				this.caches[i] = sortItems[i].item;
			}
			refreshList();
		}
	}

	/**
	 * Sorts the caches ascending by their container.
	 */
	private void sortByContainer() {
		if (this.caches != null) {
			SizeComparator[] sortItems = new SizeComparator[this.caches.length];
			for (int i = 0; i < sortItems.length; i++) {
				sortItems[i] = new SizeComparator(this);
				sortItems[i].item = this.caches[i];
			}
			// sort the helper array
			Sorter.sort(sortItems);

			// copy the sorted items back to the original array
			for (int i = 0; i < sortItems.length; i++) {
				this.caches[i] = sortItems[i].item;
			}
			refreshList();
		}
	}

	/**
	 * Callback method for receiving a location when the distance should be calculated.
	 */
	public final void onLocation(Coordinates coordinates, String info, float accuracy, boolean validFix) {
		// Only stored; the list is not resorted until the user sorts again.
		this.currentCoordinates = coordinates;
	}

	/**
	 * Marks the cache as selected, then loads its solver file and shows the cache details (if requested).
	 * 
	 * @param cache the cache to select. 
	 * @param show true to show the cache details.
	 */
	public final void selectCache(Geocache cache, boolean show) {
		((AppController)ServiceLocator.getInstance().get(AppController.class)).setCurrentCache(cache);
		((AppController)ServiceLocator.getInstance().get(AppController.class)).setVariables(new Variables());
		Geocache geocache = ((AppController)ServiceLocator.getInstance().get(AppController.class)).getCurrentCache();
		String gcCode = geocache.getCode();
		// search the filenames for a ctm file that matches the gccode
		// The map file is named after the cache code; the match ignores case but the listed
		// name is kept so the file opens with its real spelling.
		String actualFilename = new StringBuffer().append(gcCode).append(".ctm").toString();
		boolean matchContent = false;
		for (int i = 0; i < this.fileNames.size(); i++) {
			if (actualFilename.equalsIgnoreCase((String)this.fileNames.elementAt(i))) {
				matchContent = true;
				actualFilename = (String)this.fileNames.elementAt(i);
				break;
			}
		}
		if (!matchContent) {
			// Null tells the cache there is no map file.
			actualFilename = null;
		}
		
		geocache.setMapFileName(actualFilename);
		
		DescriptionFormatter.formatDescription(geocache, this.fileNames, this.midlet.getCurrentDirectory());
		DeferredShow deferredShow = new DeferredShow(this, show);
		
		this.progressView.showMessage("Please wait while loading the geocache file.", this.midlet.getDisplay());
		
		// Solver loading runs on a new thread; DeferredShow decides afterwards whether details
		// appear.
		this.midlet.getDisplay().callSerially(new ThreadStartTask(new SolverLoader(this, gcCode, deferredShow)));
		
	}
	static CacheTrack getCacheTrack(CacheListScreen screen) {
		return screen.midlet;
	}
	static String findWaypointFile(CacheListScreen screen, String filename) {
		String testFilename = filename;
		// Throws StringIndexOutOfBoundsException when the name has no ".gpx"; for "north.GPX" the
		// lookup is "north-wpts.gpx", matched ignoring case.
		String actualFilename = testFilename.substring(0, testFilename.toLowerCase().indexOf(".gpx"));
		actualFilename = new StringBuffer().append(actualFilename).append("-wpts.gpx").toString();
		testFilename = actualFilename;
		String waypointFilename = null;
		// search the filenames for a wpts file that matches the name
		for (int i = 0; i < screen.fileNames.size(); i++) {
			actualFilename = (String)screen.fileNames.elementAt(i);
			if (testFilename.equalsIgnoreCase(actualFilename)) {
				waypointFilename = actualFilename;
				break;
			}
		}
		// Null when no file in the list matches.
		return waypointFilename;
	}
	
	static Geocache[] getCaches(CacheListScreen screen) {
		return screen.caches;
	}
	/**
	 * Returns the array it was given, so callers can assign in one expression.
	 */
	static Geocache[] replaceCaches(CacheListScreen screen, Geocache[] caches) {
		screen.caches = caches;
		return caches;
	}
	static void refreshListFor(CacheListScreen screen) {
		screen.refreshList();
	}

	static Alert getErrorAlert(CacheListScreen screen) {
		return screen.errorAlert;
	}
	static Vector getFileNames(CacheListScreen screen) {
		return screen.fileNames;
	}
}
