/*
 * Draws the current cache, its extra waypoints, the recorded track and the device position on a
 * canvas around a chosen center, with an optional cached static map image and a rendered OSMap
 * frame behind them. Fixes arrive through onLocation, which stores the position, recomputes the
 * distance to the selected waypoint and repaints. Key presses in handleAction change the
 * selection, zoom offset, center mode, tracker and backlight, while menu commands start worker
 * threads (exporters, map loaders) or push other screens. bindServices must run before refresh,
 * and refresh before painting, because both use the services it looks up. The static accessors at
 * the end give helper classes in this package access to the recorder, alerts, selection and map
 * caches.
 */
package de.zenredor.cachetrack.ui;

import de.zenredor.inject.ServiceLocator;
import de.zenredor.inject.Injectable;
import de.zenredor.cachetrack.AppController;
import de.zenredor.cachetrack.GeoPoint;
import de.zenredor.cachetrack.LocationListener;
import de.zenredor.cachetrack.MapKey;
import de.zenredor.cachetrack.Projection;
import de.zenredor.cachetrack.TrackRecorder;
import de.zenredor.cachetrack.Tracker;
import de.zenredor.cachetrack.Waypoint;
import de.zenredor.cachetrack.cache.MapImageCache;
import de.zenredor.cachetrack.map.MapCache;
import de.zenredor.cachetrack.map.MapData;
import de.zenredor.cachetrack.map.MapResult;
import de.zenredor.cachetrack.map.OsMapFrame;
import de.zenredor.cachetrack.map.TileRenderer;
import de.zenredor.support.CacheStore;
import de.zenredor.support.ChainedException;
import de.zenredor.support.DataUtil;
import de.zenredor.support.DeviceLights;
import de.zenredor.support.Log;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Coordinates;

import de.zenredor.cachetrack.TrackPoint;

/**
 * Acts as the map screen, as the receiver of location fixes from the Tracker and as its own
 * command listener.
 */
public class TrackMapCanvas extends GridPointerCanvas implements Injectable, LocationListener, CommandListener {

	/**
	 * The midlet, taken from the controller in bindServices; used for the display, pushScreen and
	 * the metric setting.
	 */
	private CacheTrack cacheTrack = null;

	/**
	 * The tracker whose listener is set to this canvas; its active state also drives the tracking
	 * indicator icon.
	 */
	private Tracker locationTracker = null;

	/**
	 * Holds the recorded points that drawTrack draws and that the back and export commands check.
	 */
	private TrackRecorder trackRecorder = null;

	private AppController controller = null;

	/**
	 * Last fix from onLocation. It is null until the first fix, so centering falls back to the
	 * main waypoint and the status shows "???".
	 */
	private javax.microedition.location.Coordinates position;
	/**
	 * Either the main cache (selectedIndex 0) or waypoints[selectedIndex - 1] of the current
	 * cache.
	 */
	private Waypoint selectedWaypoint = null;

	/**
	 * Updated only when both a selection and a fix exist, so otherwise it keeps its last value.
	 */
	private float distance = 0f;

	/**
	 * 0 selects the main cache and 1..n select the extra waypoints, with n being the waypoint
	 * count; handleAction wraps it in both directions.
	 */
	private int selectedIndex = 0;

	/**
	 * Added to the base zoom 15 and clamped by handleAction to -maxZoomOffset..maxZoomOffset, so
	 * with 6 it ranges from -6 to 6.
	 */
	private int zoomOffset = 0;

	private static int maxZoomOffset = 6;

	/**
	 * A value of 0 keeps the accuracy out of the status line.
	 */
	private float accuracy;

	/**
	 * When false, the status line is drawn in red.
	 */
	private boolean gpsFix = true;

	/**
	 * Set by refresh when points exist and by updateCommands while recording; nothing in this
	 * class clears it except refresh, so export stays offered after recording stops.
	 */
	private boolean hasRecording = false;

	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * The constructor adds most commands, but updateCommands removes and re-adds the recording,
	 * export, solve and map commands according to the current state.
	 */
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command detailsCommand = new Command("Cache details", Command.SCREEN, 1);
	private Command startRecordingCommand = new Command("Start recording", Command.SCREEN, 10);
	private Command stopRecordingCommand = new Command("Stop recording", Command.SCREEN, 11);
	private Command exportTrackCommand = new Command("Export track", Command.SCREEN, 12);
	private Command deleteWaypointCommand = new Command("Delete waypoint", Command.SCREEN, 13);
	private Command addWaypointCommand = new Command("Add waypoint", Command.SCREEN, 14);
	private Command editWaypointCommand = new Command("Edit waypoint", Command.SCREEN, 15);
	private Command exportLandmarksCommand = new Command("Export waypoints as landmarks", Command.SCREEN, 16);
	private Command solveCommand = new Command("Solve", Command.SCREEN, 17);
	private Command loadMapCommand = new Command("Load map", Command.SCREEN, 18);
	private Command mapToggleCommand = new Command("Map on/off", Command.SCREEN, 19);
	private Command loadOsMapCommand = new Command("Load OSMap", Command.SCREEN, 20);
	private Command loadOsMapFileCommand = new Command("Load OSMap from file", Command.SCREEN, 21);
	private Command osMapToggleCommand = new Command("OSMap on/off", Command.SCREEN, 22);

	/**
	 * Shown before KmlExporter starts; the exporter reaches the matching alerts through the static
	 * accessors below.
	 */
	private WaitAlert exportWaitScreen = new WaitAlert("Please wait for the data to export.");
	private Alert exportErrorAlert = new Alert("Unable to write file", "There was an error while exporting data.", null, AlertType.ERROR);
	private Alert exportSuccessAlert = new Alert("Exported", "Successfully exported data.", null, AlertType.INFO);

	/**
	 * Shown before LandmarkExporter starts, and paired with the landmark alerts below.
	 */
	private WaitAlert landmarkWaitScreen = new WaitAlert("Please wait for the data to export.");
	private Alert landmarkErrorAlert = new Alert("Unable to export as landmarks", "There was an error while exporting data.", null, AlertType.ERROR);
	private Alert landmarkSuccessAlert = new Alert("Exported", "Successfully exported data.", null, AlertType.INFO);

	/**
	 * 0 leaves the lights off; levels 1..4 are sent as level * 25 on each fix.
	 */
	private int backlightLevel = 0;

	/**
	 * Turns the static map image on or off in paint; toggled by mapToggleCommand.
	 */
	private boolean showMap = false;

	/**
	 * The zoom of the last paint, which loadMapCommand builds its MapKey from; it stays -1 until
	 * the first paint.
	 */
	private int zoomLevel = -1;

	/*
	 * The OSMap
	 */
	private boolean showOsMap = false;
	/**
	 * Set by refresh to the nearest cached map around the main cache, or by loaders through
	 * setOsMap; paint draws it only when showOsMap is also true.
	 */
	private MapData osMap;

	/**
	 * Searched by refresh for the map nearest the main cache; loaders reach it through
	 * getOsMapCache.
	 */
	private MapCache osMapCache = new MapCache();
	/**
	 * Renders frames of osMap in paint; refresh clears it.
	 */
	private TileRenderer osMapRenderer = new TileRenderer();

	/**
	 * Created in bindServices over the CacheStore service; stays null until then.
	 */
	private MapImageCache mapImageCache = null;

	/**
	 * How to center the map. 0 = use the current location (the main waypoint while there is none). 1 = use the position of the main waypoint. 2 =
	 * use the coordinates of the selected waypoint.
	 */
	private int targetMode = 0;

	/**
	 * Adds the fixed commands and sets this canvas as their listener; the state-dependent commands
	 * come later from updateCommands.
	 */
	public TrackMapCanvas() {
		this.setFullScreenMode(false);
		this.addCommand(backCommand);
		this.addCommand(detailsCommand);
		this.addCommand(deleteWaypointCommand);
		this.addCommand(addWaypointCommand);
		this.addCommand(editWaypointCommand);
		this.addCommand(exportLandmarksCommand);
		this.addCommand(solveCommand);
		this.addCommand(loadMapCommand);
		this.addCommand(mapToggleCommand);
		this.addCommand(loadOsMapCommand);
		this.addCommand(loadOsMapFileCommand);
		this.addCommand(osMapToggleCommand);

		this.setCommandListener(this);

		// All four result alerts close after 5000 ms.
		exportErrorAlert.setTimeout(5000);
		exportSuccessAlert.setTimeout(5000);

		landmarkErrorAlert.setTimeout(5000);
		landmarkSuccessAlert.setTimeout(5000);
	}

	/**
	 * The listener is registered here, so onLocation can arrive as soon as bindServices
	 * returns.
	 */
	public final void bindServices(ServiceLocator serviceLocator) {
		// The controller is fetched first, because the midlet is obtained from it.
		controller = (AppController) serviceLocator.get(AppController.class);
		cacheTrack = controller.getMidlet();

		locationTracker = (Tracker) serviceLocator.get(Tracker.class);
		locationTracker.setListener(this);

		trackRecorder = (TrackRecorder) serviceLocator.get(TrackRecorder.class);

		CacheStore cacheStore = (CacheStore) serviceLocator.get(CacheStore.class);
		// Each bind creates a new image cache over the shared CacheStore.
		mapImageCache = new MapImageCache(cacheStore);
	}

	/**
	 * Resets all view state: both maps off, targetMode 0, zoom offset 0, main waypoint selected at
	 * index 0. This must run after bindServices, because it uses controller, trackRecorder and
	 * mapImageCache.
	 */
	public final void refresh() {

		// Uses the main cache name as the title; the controller must already hold a current cache.
		this.setTitle(controller.getCurrentCache().getName());
		// the screen that shows gets the positions
		locationTracker.setListener(this);

		// Resets the view: centering on the position or main cache, both maps off and the base
		// zoom.
		showMap = false;
		targetMode = 0;
		showOsMap = false;
		// Clears the rendered tiles and the image cache, so no background from a previous cache
		// remains.
		osMapRenderer.clear();
		mapImageCache.clear();
		zoomOffset = 0;
		hasRecording = false;
		this.selectedWaypoint = controller.getCurrentCache();
		selectedIndex = 0;

		// we have a recording that can be exported
		if (trackRecorder.getSettings() != null && trackRecorder.getSettings().getPoints() != null && trackRecorder.getSettings().getPoints().size() > 0) {
			hasRecording = true;
		}

		// With targetMode just set to 0, this checks for a cached image around the position, or
		// the main cache when there is no fix.
		updateMapCommand();

		// update map
		osMap = null;
		try {
			Coordinates position = controller.getCurrentCache().getCoordinates();
			double targetLatitude = position.getLatitude();
			double targetLongitude = position.getLongitude();
			// Searches around the main cache, not around the device position.
			MapResult result = osMapCache.findNearest(targetLatitude, targetLongitude);
			if (result != null) {
				osMap = result.getMap();
			}

			Log.debug("OSMapCacheResult is " + result);
		} catch (ChainedException e) {
			Log.logException("Problem loading map.", e);
		}

		Log.debug("currentOSMap is " + osMap);

		// Runs after osMap is set, because the OSMap toggle command is offered only when a map
		// exists.
		this.updateCommands();

		// Shown once its commands are set: this runs on a worker thread, and MicroEmulator's event
		// thread fails when the commands change while it shows the canvas.
		cacheTrack.getDisplay().setCurrent(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected void paint(Graphics g) {
		// Clears to white; everything else is drawn in layers on top.
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		boolean hasMap = false;

		int width = this.getWidth();
		int height = this.getHeight();
		int centerX = width / 2;
		int centerY = height / 2;

		Vector points = this.trackRecorder.getSettings().getPoints();

		Waypoint[] waypoints = controller.getCurrentCache().getWaypoints();
		double currentLatitude = this.currentLatitude();
		double currentLongitude = this.currentLongitude();
		// Paint keeps this zoom so that loadMapCommand requests an image at the zoom now on
		// screen.
		int zoom = this.currentZoom();

		this.zoomLevel = zoom;

		if (showMap) {
			// The image is looked up by screen width, center and zoom; when none is cached nothing
			// is drawn and hasMap stays false.
			Image mapImage = this.mapImageCache.getMapImage(this.getWidth(), currentLongitude, currentLatitude, zoom);
			if (mapImage != null) {
				g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				hasMap = true;
			}
		}

		if (showOsMap && osMap != null) {
			long start = System.currentTimeMillis();
			// Renders into a buffer twice the screen size (480x640 for a 240x320 screen), and
			// draws the frame at the screen center shifted by the frame's offset.
			OsMapFrame frame = osMapRenderer.renderTile(osMap, currentLatitude, currentLongitude, zoom, this.getWidth() << 1, this.getHeight() << 1,
					this.getWidth(), this.getHeight());
			g.drawImage(frame.getImage(), this.getWidth() / 2 + frame.getX(), this.getHeight() / 2 + frame.getY(), Graphics.HCENTER | Graphics.VCENTER);
			long end = System.currentTimeMillis();
			Log.trace("Map draw in (ms):" + (end - start));
			hasMap = true;
		}

		// Drawing order is backgrounds, track, waypoints, position icon, indicators, then text, so
		// later layers cover earlier ones.
		drawTrack(points, currentLongitude, currentLatitude, zoom, centerX, centerY, hasMap, g);

		this.drawWaypoints(g, currentLatitude, currentLongitude, zoom, centerY, centerX, waypoints);

		GeoPoint point;
		if (this.position != null) {
			// Projection.pixelOffset returns a GeoPoint. Its longitude field is added to centerY and
			// its latitude field to centerX. drawTrack and drawWaypoint use the same mapping.
			point = Projection.pixelOffset(this.position.getLongitude(), this.position.getLatitude(), currentLongitude, currentLatitude, zoom);
			int y = centerY + (int) point.longitude;
			int x = centerX + (int) point.latitude;
			g.drawImage(CacheTrack.currentPositionIcon, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}

		// indicator when recording is on
		int xPos = this.getWidth() - 16;
		if (this.trackRecorder.isRecording()) {
			g.drawImage(CacheTrack.bulletRedIcon, xPos, 0, Graphics.TOP | Graphics.LEFT);
			xPos -= 8;
		}

		// indicator when tracking is on
		if (this.locationTracker.isActive()) {
			g.drawImage(CacheTrack.bestFixIcon, xPos, 0, Graphics.TOP | Graphics.LEFT);
		}

		// The status text is built once and drawn up to five times below.
		StringBuffer status = new StringBuffer();
		status.append("Distance: ");
		// The distance is shown only once a selected waypoint and a position fix both exist.
		// The accuracy is appended in parentheses only when it is non-zero.
		if (this.selectedWaypoint != null && this.position != null) {
			status.append(DataUtil.formatDistance(distance, cacheTrack.isMetric()));
			if (this.accuracy != 0f) {
				status.append(" (");
				status.append(DataUtil.formatDistance(this.accuracy, cacheTrack.isMetric()));
				status.append(")");
			}
		} else {
			status.append("???");
		}

		g.setFont(boldFont);
		// Over a map, four black copies offset by one pixel outline the white text so it stays
		// readable.
		if (hasMap) {
			g.setColor(0);
			g.drawString(status.toString(), -1, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(status.toString(), 1, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(status.toString(), 0, -1, Graphics.TOP | Graphics.LEFT);
			g.drawString(status.toString(), 0, 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
		} else {
			g.setColor(0);
		}
		// Applied after the outline, so a missing fix turns the top text red in both cases.
		if (!this.gpsFix) {
			g.setColor(0xff5555);
		}
		g.drawString(status.toString(), 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setFont(smallFont);
		// With no selection the name line is empty.
		String name = this.selectedWaypoint != null ? this.selectedWaypoint.getName() : "";
		// Places the name line on the bottom edge of the canvas.
		int y = this.getHeight() - smallFont.getHeight();
		if (hasMap) {
			g.setColor(0);
			g.drawString(name, -1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(name, 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(name, 0, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(name, 0, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
		} else {
			g.setColor(0);
		}
		g.drawString(name, 0, y, Graphics.TOP | Graphics.LEFT);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Each branch compares by identity with a field command and returns, so only one branch
		// runs.
		if (command == backCommand) {
			Runnable task = new DiscardTrackTask(this);
			// Leaving with recorded points asks for confirmation first, because DiscardTrackTask
			// follows. With no points it runs at once.
			if (this.trackRecorder.getSettings().getPoints().size() > 0) {
				ConfirmAlert confirm = new ConfirmAlert("Do you want to go back? All recorded trackings will be deleted.", this, task, cacheTrack.getDisplay());
				confirm.show();
			} else {
				task.run();
			}
			return;
		}

		// updateCommands swaps start for stop, and the next paint shows the recording bullet.
		if (command == startRecordingCommand) {
			this.trackRecorder.startRecording();
			this.updateCommands();
			return;
		}

		if (command == stopRecordingCommand) {
			this.trackRecorder.stopRecording();
			this.updateCommands();
			return;
		}

		if (command == detailsCommand) {
			// The canvas is pushed before the details screen is refreshed, in the same order as
			// the edit, add and solve branches.
			cacheTrack.pushScreen(this);

			CacheDetailScreen detailsScreen = (CacheDetailScreen) ServiceLocator.getInstance().get(CacheDetailScreen.class);
			detailsScreen.refresh();

			return;
		}

		if (command == exportTrackCommand) {
			// The exporter runs on its own thread while the wait screen shows.
			this.exportWaitScreen.show(cacheTrack.getDisplay());
			KmlExporter exporter = new KmlExporter(this);
			exporter.start();
			return;
		}

		if (command == deleteWaypointCommand) {
			// The main cache is compared by identity, and a missing selection gets the same error.
			if (this.selectedWaypoint == null || this.selectedWaypoint == this.controller.getCurrentCache()) {
				Alert errorAlert = new Alert("Error", "You can't delete the main waypoint.", null, AlertType.ERROR);
				cacheTrack.getDisplay().setCurrent(errorAlert);
				return;
			}
			DeleteWaypointTask task = new DeleteWaypointTask(this);
			ConfirmAlert confirm = new ConfirmAlert("Do you want to delete waypoint '" + this.selectedWaypoint.getName() + "'", this, task, cacheTrack
					.getDisplay());
			confirm.show();
			return;
		}

		if (command == addWaypointCommand) {
			// The new stage is placed at the current fix, or at the selected waypoint when there
			// is no fix. It is added to the cache before the edit form opens.
			Waypoint stage = new Waypoint();
			javax.microedition.location.Coordinates coords = this.position;
			if (coords == null) {
				coords = this.selectedWaypoint.getCoordinates();
			}
			// The coordinates are stored as decimal strings through string concatenation.
			stage.setLatitude("" + coords.getLatitude());
			stage.setLongitude("" + coords.getLongitude());
			stage.setName("Stage ");
			stage.setType("Waypoint");
			controller.getCurrentCache().addWaypoint(stage);

			cacheTrack.pushScreen(this);

			WaypointEditForm editForm = (WaypointEditForm) ServiceLocator.getInstance().get(WaypointEditForm.class);
			editForm.edit(stage);
			return;
		}

		if (command == editWaypointCommand) {
			if (this.selectedWaypoint == null) {
				// With nothing selected, the only feedback is the info sound.
				AlertType.INFO.playSound(cacheTrack.getDisplay());
				return;
			}
			cacheTrack.pushScreen(this);

			WaypointEditForm editForm = (WaypointEditForm) ServiceLocator.getInstance().get(WaypointEditForm.class);
			editForm.edit(this.selectedWaypoint);
			return;
		}

		if (command == exportLandmarksCommand) {
			this.landmarkWaitScreen.show(cacheTrack.getDisplay());
			LandmarkExporter exporter = new LandmarkExporter(this);
			exporter.start();
			return;
		}

		if (command == solveCommand) {
			cacheTrack.pushScreen(this);

			StageListScreen solver = (StageListScreen) ServiceLocator.getInstance().get(StageListScreen.class);
			solver.reload();
			this.repaint();

			return;
		}

		if (command == loadMapCommand) {
			// Centers on the main cache unless targetMode is 2. Mode 0 does not use the device
			// position here, unlike paint.
			double latitude = controller.getCurrentCache().getCoordinates().getLatitude();
			double longitude = controller.getCurrentCache().getCoordinates().getLongitude();
			if (targetMode == 2) {
				latitude = this.selectedWaypoint.getCoordinates().getLatitude();
				longitude = this.selectedWaypoint.getCoordinates().getLongitude();
			}
			// Uses the zoom of the last paint and the full canvas size as the image key and
			// request.
			MapKey mapKey = new MapKey(this.zoomLevel, latitude, longitude, this.getWidth(), this.getHeight());
			String url = mapKey.getStaticMapUrl();

			MapImageLoader loader = new MapImageLoader(this, url, mapKey);
			WaitAlert mapWaitAlert = new WaitAlert();
			mapWaitAlert.showMessage("Loading map.", cacheTrack.getDisplay());

			loader.start();
			return;
		}

		if (command == mapToggleCommand) {
			showMap = !showMap;
			this.repaint();
			return;
		}

		if (command == loadOsMapCommand) {
			double latitude = controller.getCurrentCache().getCoordinates().getLatitude();
			double longitude = controller.getCurrentCache().getCoordinates().getLongitude();
			// Builds a box 0.025 degrees each way around the main cache as "W,S,E,N". For lat 50.0
			// and lon 8.0 this spans about 7.975 to 8.025 in longitude and 49.975 to 50.025 in
			// latitude.
			double W = longitude - 0.025;
			double S = latitude - 0.025;
			double E = longitude + 0.025;
			double N = latitude + 0.025;
			String url = W + "," + S + "," + E + "," + N;
			OsmUrlLoader loader = new OsmUrlLoader(this, url, latitude, longitude);
			WaitAlert mapWaitAlert = new WaitAlert();
			mapWaitAlert.showMessage("Loading map.", cacheTrack.getDisplay());

			loader.start();
			return;
		}

		if (command == osMapToggleCommand) {
			showOsMap = !showOsMap;
			this.repaint();
			return;
		}

		if (command == loadOsMapFileCommand) {
			// Loads the OSMap from the cache's map file; the command is offered only when that
			// name is set.
			MapFileLoader loader = new MapFileLoader(this);
			WaitAlert mapWaitAlert = new WaitAlert();
			mapWaitAlert.showMessage("Loading map.", cacheTrack.getDisplay());

			loader.start();
			return;
		}

	}

	/**
	 * Joins points with lines, skipping more points the further a point is from the end of the
	 * track, so long tracks stay fast to draw.
	 */
	private void drawTrack(Vector points, double currentLongitude, double currentLatitude, int zoom, int centerX, int centerY, boolean hasMap, Graphics g) {
		GeoPoint point;
		int size = points.size();

		// take enough points to remain fluid
		int skip = skipFactor(0, size);
		int i = 1 + skip;
		while (i < size) {
			// The start index subtracts the skip again, giving the previous drawn point. With 500
			// points and i 4, this is point 2.
			TrackPoint from = (TrackPoint) points.elementAt(i - 1 - skipFactor(i, size));
			javax.microedition.location.Coordinates c = from.getCoordinates();

			point = Projection.pixelOffset(c.getLongitude(), c.getLatitude(), currentLongitude, currentLatitude, zoom);
			int y = centerY + (int) point.longitude;
			int x = centerX + (int) point.latitude;

			TrackPoint to = (TrackPoint) points.elementAt(i);
			c = to.getCoordinates();
			point = Projection.pixelOffset(c.getLongitude(), c.getLatitude(), currentLongitude, currentLatitude, zoom);
			int y2 = centerY + (int) point.longitude;
			int x2 = centerX + (int) point.latitude;

			int color = 0xcccccc;
			// the most recent lines are drawn darker
			if (i >= size - 12) {
				color = color - (0x111111 * (12 - (size - i)));
			}
			// Over a map the gray is inverted and floored at 0xaaaaaa, so lines stay light:
			// 0x111111 becomes 0xeeeeee, and 0xcccccc becomes 0x333333, which is raised to
			// 0xaaaaaa.
			if (hasMap) {
				color = 0xffffff - color;
				if (color < 0xaaaaaa) {
					color = 0xaaaaaa;
				}
			}
			g.setColor(color);
			g.drawLine(x, y, x2, y2);
			// Jumps ahead by the skip at i, then moves to the next point.
			i += skipFactor(i, size);
			i++;
		}
	}

	/**
	 * Number of track points to skip, growing with the number of points still ahead.
	 */
	private static int skipFactor(int current, int max) {
		// Returns 0 for fewer than 360 points ahead, 1 below 720, 2 below 1080 and 3 beyond. For
		// example, 800 points ahead give 2.
		int ahead = max - current;
		if (ahead < 360) {
			return 0;
		}
		if (ahead < 720) {
			return 1;
		}
		if (ahead < 1080) {
			return 2;
		}

		return 3;
	}

	private void drawWaypoints(Graphics g, double currentLatitude, double currentLongitude, int zoom, int centerY, int centerX, Waypoint[] waypoints) {
		// The main cache is drawn first, so extra waypoints at the same spot cover it.
		drawWaypoint(g, controller.getCurrentCache(), currentLatitude, currentLongitude, zoom, centerY, centerX);
		for (int i = 0; i < waypoints.length; i++) {
			this.drawWaypoint(g, waypoints[i], currentLatitude, currentLongitude, zoom, centerY, centerX);
		}
	}

	private double currentLatitude() {
		// Mode 1, or mode 0 without a fix, centers on the main cache; mode 0 with a fix uses the
		// position; mode 2 uses the selected waypoint. currentLongitude follows the same rules.
		if (targetMode == 1 || (targetMode == 0 && this.position == null)) {
			return controller.getCurrentCache().getCoordinates().getLatitude();
		} else if (targetMode == 0) {
			return position.getLatitude();
		} else {
			return selectedWaypoint.getCoordinates().getLatitude();
		}
	}

	private double currentLongitude() {
		if (targetMode == 1 || (targetMode == 0 && this.position == null)) {
			return controller.getCurrentCache().getCoordinates().getLongitude();
		} else if (targetMode == 0) {
			return position.getLongitude();
		} else {
			return selectedWaypoint.getCoordinates().getLongitude();
		}
	}

	private int currentZoom() {
		// Base zoom 15 plus the offset, clamped to 0..20. With the offset limited to ±6 the result
		// is 9..20, since 15 + 6 = 21 is cut to 20.
		int zoom = 15 + this.zoomOffset;
		if (zoom > 20) {
			zoom = 20;
		}
		if (zoom <= 0) {
			zoom = 0;
		}
		return zoom;
	}

	private void updateDistance() {
		// Both must be present; otherwise the previous distance stays.
		if (this.selectedWaypoint != null && this.position != null) {
			this.distance = this.selectedWaypoint.distanceTo(this.position);
		}
	}

	/**
	 * Updates the menu commands to the current state.
	 */
	private void updateCommands() {
		// Removes every state-dependent command first, so each rebuild adds it at most once.
		this.removeCommand(startRecordingCommand);
		this.removeCommand(stopRecordingCommand);
		this.removeCommand(exportTrackCommand);
		this.removeCommand(solveCommand);
		this.removeCommand(mapToggleCommand);
		this.removeCommand(loadMapCommand);
		this.removeCommand(osMapToggleCommand);
		this.removeCommand(loadOsMapFileCommand);

		// Offers exactly one of start or stop, matching the recorder state.
		if (this.trackRecorder.isRecording()) {
			this.addCommand(this.stopRecordingCommand);
			this.hasRecording = true;
		} else {
			this.addCommand(startRecordingCommand);
		}

		if (this.hasRecording) {
			this.addCommand(exportTrackCommand);
		}

		// Solve is offered only when the controller has stages.
		if (controller.getStages() != null) {
			this.addCommand(solveCommand);
		}

		// In mode 0 the map toggle removed above is not re-added here, and load map is not
		// offered.
		if (targetMode == 1 || targetMode == 2) {
			this.updateMapCommand();
		}

		if (targetMode == 1 || targetMode == 2) {
			this.addCommand(loadMapCommand);
		}

		// The OSMap toggle needs a loaded map.
		if (this.osMap != null) {
			this.addCommand(osMapToggleCommand);
		}

		if (controller.getCurrentCache().getMapFileName() != null) {
			this.addCommand(loadOsMapFileCommand);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zenredor.cachetrack.ui.GridPointerCanvas#handleAction(int, int)
	 */
	protected final void handleAction(int keyCode, int gameAction) {
		// LEFT wraps from 0 to the last waypoint. With 3 waypoints the index goes 0 to 3, which
		// selects waypoints[2].
		if (gameAction == Canvas.LEFT) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = controller.getCurrentCache().getWaypoints().length + 0;
			}

			if (selectedIndex == 0) {
				this.selectedWaypoint = this.controller.getCurrentCache();
			} else {
				this.selectedWaypoint = this.controller.getCurrentCache().getWaypoints()[selectedIndex - 1];
			}
			this.updateDistance();
			this.repaint();
			return;
		}
		// RIGHT wraps past the last waypoint back to 0, the main cache.
		if (gameAction == Canvas.RIGHT) {
			selectedIndex++;
			if (selectedIndex > controller.getCurrentCache().getWaypoints().length + 0) {
				selectedIndex = 0;
			}

			if (selectedIndex == 0) {
				this.selectedWaypoint = this.controller.getCurrentCache();
			} else {
				this.selectedWaypoint = this.controller.getCurrentCache().getWaypoints()[selectedIndex - 1];
			}
			this.updateDistance();
			this.repaint();
			return;
		}
		// Zoom changes rebuild the commands, because updateMapCommand checks for an image at the
		// new zoom.
		if (gameAction == Canvas.UP) {
			this.zoomOffset++;
			if (this.zoomOffset >= maxZoomOffset) {
				this.zoomOffset = maxZoomOffset;
			}
			this.updateCommands();
			this.repaint();
			return;
		}
		if (gameAction == Canvas.DOWN) {
			this.zoomOffset--;
			if (this.zoomOffset < -maxZoomOffset) {
				this.zoomOffset = -maxZoomOffset;
			}
			this.updateCommands();
			this.repaint();
			return;
		}

		if (gameAction == Canvas.GAME_A || keyCode == Canvas.KEY_NUM1) {
			// Presses cycle backlightLevel through 0..4. Returning to 0 turns the lights off. Levels
			// 1..4 take effect on the next location update.
			backlightLevel++;
			if (backlightLevel >= 5) {
				backlightLevel = 0;
			}
			if (backlightLevel == 0) {
				DeviceLights.setLights(0, 0);
			}
			this.repaint();
			return;
		}

		if (gameAction == Canvas.GAME_C) {
			// GAME_C returns to the base zoom 15.
			this.zoomOffset = 0;
			this.updateCommands();
			this.repaint();
			return;
		}

		if (gameAction == Canvas.GAME_D) {
			// Toggles tracking, and the repaint updates the indicator icon.
			this.locationTracker.setActive(!this.locationTracker.isActive());
			this.repaint();
			return;
		}

		if (gameAction == Canvas.FIRE) {
			// FIRE cycles the center mode 0, 1, 2 and back to 0.
			this.targetMode = (this.targetMode + 1) % 3;
			this.updateCommands();
			this.repaint();
			return;
		}
	}

	/**
	 * Draw a single waypoint on the screen.
	 */
	private void drawWaypoint(Graphics g, Waypoint waypoint, double currentLatitude, double currentLongitude, int zoom, int centerY, int centerX) {
		GeoPoint point;
		point = Projection.pixelOffset(waypoint.getCoordinates().getLongitude(), waypoint.getCoordinates().getLatitude(), currentLongitude, currentLatitude, zoom);
		int y = centerY + (int) point.longitude;
		int x = centerX + (int) point.latitude;

		// The selected marker is drawn first, under the type icon.
		if (waypoint == selectedWaypoint) {
			g.drawImage(CacheTrack.activeWaypointIcon, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
		// The icon is chosen by exact type string; any other type gets the third icon.
		if ("Parking Area".equals(waypoint.getType())) {
			g.drawImage(CacheTrack.waypoint1Icon, x, y, Graphics.HCENTER | Graphics.VCENTER);
		} else if ("Waypoint".equals(waypoint.getType())) {
			g.drawImage(CacheTrack.waypoint2Icon, x, y, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			g.drawImage(CacheTrack.waypoint3Icon, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.zenredor.cachetrack.LocationListener#onLocation(javax.microedition.location.Coordinates, java.lang.String, float, boolean)
	 */
	public final void onLocation(Coordinates position, String info, float accuracy, boolean gpsFix) {
		// Stores the fix even without gpsFix; the flag only colors the status line.
		this.position = position;
		this.accuracy = accuracy;
		this.gpsFix = gpsFix;

		this.updateDistance();
		this.repaint();

		// Level 4 gives 100 on each fix; at level 0 the lights are left as they are.
		if (backlightLevel >= 1) {
			DeviceLights.setLights(0, backlightLevel * 25);
		}

	}

	/**
	 * Returns the last fix, or null before the first one.
	 */
	public final javax.microedition.location.Coordinates getPosition() {
		return position;
	}

	/**
	 * Lets loaders re-check whether a cached image now exists for the current view.
	 */
	public final void mapUpdated() {
		this.updateMapCommand();
	}

	/**
	 * Computes the same width, center and zoom as paint, so the toggle is offered only when paint
	 * would find an image.
	 */
	private void updateMapCommand() {
		this.removeCommand(this.mapToggleCommand);

		double currentLatitude = this.currentLatitude();
		double currentLongitude = this.currentLongitude();
		int zoom = this.currentZoom();
		boolean addMapToggle = false;

		// Refreshes the main cache and reloads the cache entries before the image lookup.
		this.controller.getCurrentCache().refresh();
		MapImageCache mapCache = this.mapImageCache;
		mapCache.loadEntries();

		Image mapImage = mapCache.getMapImage(this.getWidth(), currentLongitude, currentLatitude, zoom);
		if (mapImage != null) {
			addMapToggle = true;
		}
		if (addMapToggle) {
			this.addCommand(mapToggleCommand);
		}
	}

	/**
	 * The static accessors below give helper classes in this package access to private state
	 * without making it public.
	 */
	static TrackRecorder getRecorder(TrackMapCanvas x) {
		return x.trackRecorder;
	}

	static CacheTrack getCacheTrack(TrackMapCanvas x) {
		return x.cacheTrack;
	}

	static AppController getController(TrackMapCanvas x) {
		return x.controller;
	}

	/**
	 * Builds a 14-digit local time stamp: a four-digit year, then two digits each for month, day,
	 * hour, minute and second. Calendar months start at 0, so January gives "01".
	 */
	static String buildTimestamp() {
		StringBuffer timestamp = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		timestamp.append(DataUtil.padLeft("" + cal.get(Calendar.YEAR), 4, '0'));
		timestamp.append(DataUtil.padLeft("" + (1 + cal.get(Calendar.MONTH)), 2, '0'));
		timestamp.append(DataUtil.padLeft("" + cal.get(Calendar.DAY_OF_MONTH), 2, '0'));
		timestamp.append(DataUtil.padLeft("" + cal.get(Calendar.HOUR_OF_DAY), 2, '0'));
		timestamp.append(DataUtil.padLeft("" + cal.get(Calendar.MINUTE), 2, '0'));
		timestamp.append(DataUtil.padLeft("" + cal.get(Calendar.SECOND), 2, '0'));
		return timestamp.toString();
	}

	static Alert getExportErrorAlert(TrackMapCanvas x) {
		return x.exportErrorAlert;
	}

	static Alert getExportSuccessAlert(TrackMapCanvas x) {
		return x.exportSuccessAlert;
	}

	static Waypoint getSelectedWaypoint(TrackMapCanvas x) {
		return x.selectedWaypoint;
	}

	/**
	 * Returns the value just stored.
	 */
	static Waypoint setSelectedWaypoint(TrackMapCanvas x, Waypoint y) {
		return x.selectedWaypoint = y;
	}

	/**
	 * Always sets the index to 0, the main cache, ignores y and returns 0; selectedWaypoint is
	 * left unchanged.
	 */
	static int resetSelectedIndex(TrackMapCanvas x, int y) {
		x.selectedIndex = 0;
		return 0;
	}

	static Alert getLandmarkErrorAlert(TrackMapCanvas x) {
		return x.landmarkErrorAlert;
	}

	static Alert getLandmarkSuccessAlert(TrackMapCanvas x) {
		return x.landmarkSuccessAlert;
	}

	static MapImageCache getMapImageCache(TrackMapCanvas x) {
		return x.mapImageCache;
	}

	/**
	 * Runs the same image check as mapUpdated.
	 */
	static void triggerMapUpdate(TrackMapCanvas x) {
		x.updateMapCommand();
	}

	/**
	 * Returns the stored map; callers can then call refreshCommands to offer the OSMap toggle.
	 */
	static MapData setOsMap(TrackMapCanvas x, MapData y) {
		return x.osMap = y;
	}

	static MapData getOsMap(TrackMapCanvas x) {
		return x.osMap;
	}

	static MapCache getOsMapCache(TrackMapCanvas x) {
		return x.osMapCache;
	}

	/**
	 * Rebuilds the state-dependent commands from outside the class.
	 */
	static void refreshCommands(TrackMapCanvas x) {
		x.updateCommands();
	}

}
