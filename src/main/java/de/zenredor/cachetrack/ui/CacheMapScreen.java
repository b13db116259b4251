/*
 * Draws a set of geocaches around a view center, optionally over a stored static map image,
 * together with the current position, the distance to one selected cache and that cache's name.
 * bindServices has to run first, because setCaches and paint use the tracker and the map image
 * cache without checks. setCaches then installs the caches, resets the view and makes the screen
 * current. Each paint derives the center from viewMode and the zoom from zoomOffset, and keeps
 * that zoom for the load-map command. Key actions change the selection, zoom, view mode, backlight
 * and tracker. Tracker callbacks update the position, and MapLoaderThread stores downloaded images
 * through the static accessors.
 */
package de.zenredor.cachetrack.ui;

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

import de.zenredor.support.CacheStore;
import de.zenredor.support.ChainedException;
import de.zenredor.support.DataUtil;
import de.zenredor.support.DeviceLights;
import de.zenredor.support.Log;
import de.zenredor.cachetrack.Bounds;
import de.zenredor.cachetrack.GeoPoint;
import de.zenredor.cachetrack.Geocache;
import de.zenredor.cachetrack.LocationListener;
import de.zenredor.cachetrack.MapKey;
import de.zenredor.cachetrack.Projection;
import de.zenredor.cachetrack.Tracker;
import de.zenredor.cachetrack.Waypoint;
import de.zenredor.cachetrack.AppController;
import de.zenredor.cachetrack.cache.MapImageCache;
import de.zenredor.cachetrack.map.MapCache;
import de.zenredor.cachetrack.map.MapData;
import de.zenredor.cachetrack.map.MapResult;
import de.zenredor.cachetrack.map.TileRenderer;
import de.zenredor.inject.Injectable;
import de.zenredor.inject.ServiceLocator;

public class CacheMapScreen extends GridPointerCanvas implements Injectable, LocationListener, CommandListener
{

	/**
	 * Limit on zoomOffset in both directions; with the base zoom of 10 it keeps the painted zoom
	 * between 4 and 16.
	 */
	private static int maxZoom = 6;

	private CacheTrack cacheTrack = null;
	private Tracker tracker = null;
	private Coordinates position;
	private Geocache selected = null;
	/**
	 * Recomputed only by updateDistance and keeps its old value while the selection or position is
	 * missing, but paint shows "???" in that case.
	 */
	private float distance = 0;
	/**
	 * Index into caches that matches selected; the LEFT and RIGHT keys wrap it at both ends.
	 */
	private int selectedIndex = 0;
	/**
	 * Steps added to the base zoom of 10 by UP and DOWN, cleared by GAME_C and by setCaches.
	 */
	private int zoomOffset = 0;
	/**
	 * Accuracy of the last fix; a value of 0 hides the bracketed accuracy after the distance.
	 */
	private float accuracy;
	/**
	 * Starts true, so the distance line is not drawn red before the first location callback.
	 */
	private boolean gpsFix = true;
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command selectCommand = new Command("Select", Command.OK, 1);

	private Command loadMapCommand = new Command("Load map", Command.SCREEN, 18);
	private Command toggleMapCommand = new Command("Map on/off", Command.SCREEN, 19);

	private Alert writeErrorAlert = new Alert("Unable to write file", "There was an error while exporting data.", null,
			AlertType.ERROR);

	private Alert exportedAlert = new Alert("Exported", "Successfully exported data.", null, AlertType.INFO);

	private Alert landmarkErrorAlert = new Alert("Unable to export as landmarks",
			"There was an error while exporting data.", null, AlertType.ERROR);

	private Alert landmarkExportedAlert = new Alert("Exported", "Successfully exported data.", null, AlertType.INFO);

	// backlight level step, 0 switches the lights off
	private int backlightLevel = 0;

	/**
	 * Whether paint draws the stored map image; the toggle command flips it and setCaches turns it
	 * off.
	 */
	private boolean mapEnabled = false;
	/**
	 * Zoom used by the last paint, which the load-map command requests; it is -1 until the first
	 * paint.
	 */
	private int zoom = -1;

	private boolean ready = false;

	private MapData currentMap;
	private MapCache mapCache = new MapCache();
	private TileRenderer tileRenderer = new TileRenderer();
	private MapImageCache mapImageCache = null;
	/**
	 * 0 centers the view on the bounds of all caches, 1 on the selected cache; FIRE alternates the
	 * two.
	 */
	private int viewMode = 0;
	private Geocache[] caches;

	public CacheMapScreen()
	{
		setFullScreenMode(false);
		addCommand(selectCommand);
		addCommand(backCommand);
		addCommand(loadMapCommand);
		addCommand(toggleMapCommand);
		setCommandListener(this);
		// Each alert dismisses itself after 5000 ms.
		writeErrorAlert.setTimeout(5000);
		exportedAlert.setTimeout(5000);
		landmarkErrorAlert.setTimeout(5000);
		landmarkExportedAlert.setTimeout(5000);
	}

	/**
	 * Must run before setCaches or paint: mapImageCache and tracker are null until bound, and both
	 * are dereferenced without checks.
	 */
	public final void bindServices(ServiceLocator serviceLocator)
	{
		cacheTrack = ((AppController) serviceLocator.get(AppController.class)).getMidlet();
		tracker = (Tracker) serviceLocator.get(Tracker.class);
		tracker.setListener(this);
		CacheStore cacheStore = (CacheStore) serviceLocator.get(CacheStore.class);
		mapImageCache = new MapImageCache(cacheStore);
	}

	/**
	 * caches must hold at least one element, because caches[0] becomes the selection; an empty
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	public final void setCaches(Geocache[] caches)
	{
		this.caches = caches;
		// the screen that shows gets the positions
		tracker.setListener(this);
		setTitle("Choose geocache");
		mapEnabled = false;
		viewMode = 0;
		ready = false;
		// Both image caches are emptied here, and updateMapState calls loadEntries before it
		// checks for an image.
		tileRenderer.clear();
		mapImageCache.clear();
		zoomOffset = 0;
		Geocache geocache = selected = caches[0];
		selectedIndex = 0;
		this.cacheTrack.getDisplay().setCurrent(this);
		// Runs with viewMode 0 and zoomOffset 0, so the toggle command appears only if an image
		// exists for the caches' center at zoom 10 and the current width.
		updateMapState();
		this.currentMap = null;
		try
		{
			Coordinates coordinates = geocache.getCoordinates();
			double lat = coordinates.getLatitude();
			double lon = coordinates.getLongitude();
			// The nearest map is looked up around the first cache, which is also the initial
			// selection; a ChainedException is only logged and leaves currentMap null.
			MapResult r = mapCache.findNearest(lat, lon);
			if (r != null)
				this.currentMap = r.getMap();
			Log.debug("OSMapCacheResult is " + r);
		} catch (ChainedException ch)
		{
			Log.logException("Problem loading map.", ch);
		}

		Log.debug("currentOSMap is " + this.currentMap);
		updateCommands();
	}

	protected void paint(Graphics g)
	{
		// Clears to white first, then draws in order: map image, caches, position, fix icon,
		// distance line and cache name.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		Image mapImage = null;
		boolean hasMapImage = false;
		int width = getWidth();
		int height = getHeight();
		int centerx = width / 2;
		int centery = height / 2;
		Geocache[] caches = this.caches;
		// Center and zoom are derived again on every paint, so a FIRE or zoom key takes effect at
		// the next repaint.
		double lat = getCenterLatitude();
		double lon = getCenterLongitude();
		int zoom = getZoomLevel();
		this.zoom = zoom;
		if (mapEnabled)
		{
			// Looked up by screen width, center and zoom; without a match the caches are drawn on
			// white and the text gets no outline.
			mapImage = mapImageCache.getMapImage(getWidth(), lon, lat, zoom);
			if (mapImage != null)
			{
				g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				hasMapImage = true;
			}
		}
		drawCache(g, selected, lat, lon, zoom, centerx, centery);
		for (int i = 0; i < caches.length; i++)
			drawCache(g, caches[i], lat, lon, zoom, centerx, centery);

		if (position != null)
		{
			// The offset from the view center is added to the screen center, with the longitude
			// field as the vertical offset and the latitude field as the horizontal one, the same
			// as in drawCache.
			GeoPoint geoPoint = Projection.pixelOffset(position.getLongitude(), position.getLatitude(), lon, lat, zoom);
			int y = centery + (int) geoPoint.longitude;
			int x = centerx + (int) geoPoint.latitude;
			g.drawImage(CacheTrack.currentPositionIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
		}
		// The fix icon sits 16 px from the right edge and only shows while the tracker is active.
		int cx = getWidth() - 16;
		if (tracker.isActive())
			g.drawImage(CacheTrack.bestFixIcon, cx, 0, Graphics.TOP | Graphics.LEFT);
		StringBuffer sb = new StringBuffer();
		sb.append("Distance: ");
		// Units of both values follow cacheTrack.isMetric, and the accuracy is appended in
		// brackets only when it is non-zero.
		if (selected != null && position != null)
		{
			sb.append(DataUtil.formatDistance(distance, cacheTrack.isMetric()));
			if (accuracy != 0)
				sb
						.append(" (")
						.append(DataUtil.formatDistance(accuracy, cacheTrack.isMetric()))
						.append(")");
		} else
		{
			sb.append("???");
		}
		g.setFont(boldFont);
		// outline the text so it stays readable on top of the map
		if (hasMapImage)
		{
			// Four black copies, each shifted one pixel, form the outline before the white text
			// goes on top.
			g.setColor(0x000000);
			g.drawString(sb.toString(), -1, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(sb.toString(), 1, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(sb.toString(), 0, -1, Graphics.TOP | Graphics.LEFT);
			g.drawString(sb.toString(), 0, 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
		} else
			g.setColor(0x000000);
		// Without a GPS fix, the distance line turns red whatever colour was chosen above; the
		// name line is not affected.
		if (!gpsFix)
			g.setColor(0xFF5555);
		g.drawString(sb.toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setFont(smallFont);
		String name = selected != null ? selected.getName() : "";
		// The name sits one small-font height above the bottom edge; with no selection an empty
		// string is drawn.
		int top = getHeight() - smallFont.getHeight();
		if (hasMapImage)
		{
			g.setColor(0x000000);
			g.drawString(name, -1, top, Graphics.TOP | Graphics.LEFT);
			g.drawString(name, 1, top, Graphics.TOP | Graphics.LEFT);
			g.drawString(name, 0, top - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(name, 0, top + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
		} else
			g.setColor(0x000000);
		g.drawString(name, 0, top, Graphics.TOP | Graphics.LEFT);
	}

	public void commandAction(Command c, Displayable d)
	{
		// This test is outside the else-if chain below, so after the cache goes to the list screen
		// the back test still runs but cannot match.
		if (c == selectCommand)
		{
			CacheListScreen listScreen = (CacheListScreen) ServiceLocator.getInstance().get(CacheListScreen.class);
			listScreen.selectCache(selected, false);
		}
		if (c == backCommand)
			cacheTrack.goBack();
		else if (c == loadMapCommand)
		{
			// In viewMode 0 the request is centered on the caches' bounds and in viewMode 1 on the
			// selected cache, the same as paint.
			Coordinates coordinates = getCenter();
			double lat = coordinates.getLatitude();
			double lon = this.getCenter().getLongitude();
			if (this.viewMode == 1)
			{
				lat = this.selected.getCoordinates().getLatitude();
				lon = this.selected.getCoordinates().getLongitude();
			}
			// The key uses the zoom of the last paint and the full screen size.
			MapKey key = new MapKey(this.zoom, lat, lon, this.getWidth(), this.getHeight());
			String url = key.getStaticMapUrl();
			MapLoaderThread t = new MapLoaderThread(this, url, key);
			// The wait alert is shown before the thread starts; MapLoaderThread later replaces it
			// with this screen or with an error alert.
			WaitAlert alert = new WaitAlert();
			alert.showMessage("Loading map.", this.cacheTrack.getDisplay());
			t.start();
		} else if (c == toggleMapCommand)
		{
			mapEnabled = !mapEnabled;
			repaint();
		}
	}

	/**
	 * Averages the edges returned by computeBounds into a latitude and a longitude, with NaN
	 * altitude.
	 */
	private Coordinates getCenter()
	{
		Coordinates c = null;
		Geocache[] caches = this.caches;
		int count = caches.length;
		if (count == 0)
			c = caches[0].getCoordinates();
		else
		{
			Bounds bounds = computeBounds();
			c = new Coordinates((bounds.getLeft() + bounds.getRight()) / 2, (bounds.getTop() + bounds.getBottom()) / 2,
					Float.NaN);
		}
		return c;
	}

	private double getCenterLatitude()
	{
		double lat = 0.0D;
		// viewMode 1 reads the selected cache, which setCaches always sets to a non-null array
		// element.
		if (viewMode == 0)
		{
			Coordinates center = getCenter();
			lat = center.getLatitude();
		} else
			lat = selected.getCoordinates().getLatitude();
		return lat;
	}

	private double getCenterLongitude()
	{
		double lon = 0.0D;
		if (viewMode == 0)
		{
			Coordinates center = getCenter();
			lon = center.getLongitude();
		} else
			lon = selected.getCoordinates().getLongitude();
		return lon;
	}

	private int getZoomLevel()
	{
		// For example, zoomOffset 3 gives 13 and -6 gives 4; the 0 and 20 clamps only matter if
		// maxZoom exceeds 10.
		int i = 0;
		i = 10 + zoomOffset;
		if (i > 20)
			i = 20;
		if (i <= 0)
			i = 0;
		return i;
	}

	private void updateDistance()
	{
		// Leaves distance unchanged when there is no selection or no position yet.
		if (selected != null && position != null)
			distance = selected.distanceTo(position);
	}

	private void updateCommands()
	{
		// Both map commands are removed first; updateMapState adds the toggle back only when an
		// image matches the new center and zoom, and the load command returns in both view modes.
		removeCommand(toggleMapCommand);
		removeCommand(loadMapCommand);
		if (viewMode == 0 || viewMode == 1)
			updateMapState();
		if (viewMode == 0 || viewMode == 1)
			addCommand(loadMapCommand);
	}

	protected final void handleAction(int keyCode, int action)
	{
		if (action == Canvas.LEFT)
		{
			// For example, with three caches, LEFT from index 0 goes to 2, and RIGHT from 2 goes
			// back to 0.
			selectedIndex--;
			if (selectedIndex < 0)
				selectedIndex = caches.length - 1;
			selected = caches[selectedIndex];
			updateDistance();
			repaint();
		} else if (action == Canvas.RIGHT)
		{
			selectedIndex++;
			if (selectedIndex >= caches.length)
				selectedIndex = 0;
			selected = caches[selectedIndex];
			updateDistance();
			repaint();
		} else if (action == Canvas.UP)
		{
			zoomOffset++;
			if (zoomOffset >= maxZoom)
			{
				zoomOffset = maxZoom;
			}
			updateCommands();
			repaint();
		} else if (action == Canvas.DOWN)
		{
			zoomOffset--;
			if (zoomOffset < -maxZoom)
			{
				zoomOffset = -maxZoom;
			}
			updateCommands();
			repaint();
		} else if (action == Canvas.GAME_A || keyCode == Canvas.KEY_NUM1)
		{
			// cycle through the backlight levels
			backlightLevel++;
			// Levels run from 0 to 4; level 0 switches the lights off at once, while levels 1 to 4
			// only take effect at the next location update in onLocation.
			if (backlightLevel >= 5)
				backlightLevel = 0;
			if (backlightLevel == 0)
				DeviceLights.setLights(0, 0);
			repaint();
		} else if (action == Canvas.GAME_C)
		{
			zoomOffset = 0;
			updateCommands();
			repaint();
		} else if (action == Canvas.GAME_D)
		{
			// Starts or stops location tracking; the fix icon in paint shows the new state.
			tracker.setActive(!tracker.isActive());
			repaint();
		} else if (action == Canvas.FIRE)
		{
			// Alternates between 0 and 1 and refreshes the commands, because whether the toggle
			// command is offered depends on the image for the new center.
			viewMode = (viewMode + 1) % 2;
			updateCommands();
			repaint();
		}
	}

	private void drawCache(Graphics g, Waypoint geocache, double lat, double lon, int zoom, int centerx, int centery)
	{
		// The waypoint's pixel offset from the view center is added to the screen center; the
		// selected waypoint gets the active icon beneath its type icon, which is chosen from
		// "Parking Area", "Waypoint" or any other type.
		GeoPoint geoPoint = Projection.pixelOffset(geocache.getCoordinates().getLongitude(),
				geocache.getCoordinates().getLatitude(), lon, lat, zoom);
		int y = centery + (int) geoPoint.longitude;
		int x = centerx + (int) geoPoint.latitude;
		if (geocache == selected)
			g.drawImage(CacheTrack.activeWaypointIcon, x, y, Graphics.VCENTER | Graphics.HCENTER);
		if ("Parking Area".equals(geocache.getType()))
		{
			g.drawImage(CacheTrack.waypoint1Icon, x, y, Graphics.VCENTER | Graphics.HCENTER);
		} else if ("Waypoint".equals(geocache.getType()))
		{
			g.drawImage(CacheTrack.waypoint2Icon, x, y, Graphics.VCENTER | Graphics.HCENTER);
		} else
			g.drawImage(CacheTrack.waypoint3Icon, x, y, Graphics.VCENTER | Graphics.HCENTER);
	}

	public final void onLocation(Coordinates location, String source, float accuracy, boolean gpsFix)
	{
		position = location;
		this.accuracy = accuracy;
		this.gpsFix = gpsFix;
		updateDistance();
		repaint();
		// Below level 1 the lights are left alone; otherwise each fix sets them to 25 per level,
		// so level 3 gives 75.
		if (backlightLevel < 1)
			return;
		DeviceLights.setLights(0, backlightLevel * 25);
	}

	private void updateMapState()
	{
		// The lookup ignores mapEnabled, so the toggle is offered whenever an image exists for the
		// current center and zoom, even while the map is hidden.
		removeCommand(toggleMapCommand);
		double lat = getCenterLatitude();
		double lon = getCenterLongitude();
		int zoom = getZoomLevel();
		boolean hasMapImage = false;
		computeBounds();
		mapImageCache.loadEntries();
		Image mapImage = mapImageCache.getMapImage(getWidth(), lon, lat, zoom);
		if (mapImage != null)
			hasMapImage = true;
		if (hasMapImage)
			addCommand(toggleMapCommand);
	}

	private Bounds computeBounds()
	{

		// The infinities let the first coordinate set all four edges, and an empty array keeps
		// them; latitudes feed left and right, longitudes top and bottom.
		double left = Double.POSITIVE_INFINITY;
		double right = Double.NEGATIVE_INFINITY;
		double top = Double.POSITIVE_INFINITY;
		double bottom = Double.NEGATIVE_INFINITY;
		Geocache[] waypoints = caches;
		Vector coordinates = new Vector();
		for (int i = 0; i < waypoints.length; i++)
			coordinates.addElement(waypoints[i].getCoordinates());

		for (int i = 0; i < coordinates.size(); i++)
		{
			Coordinates c = (Coordinates) coordinates.elementAt(i);
			left = Math.min(c.getLatitude(), left);
			right = Math.max(c.getLatitude(), right);
			top = Math.min(c.getLongitude(), top);
			bottom = Math.max(c.getLongitude(), bottom);
		}
		Bounds bounds = new Bounds(left, top, right, bottom);
		return bounds;
	}

	// accessors used by MapLoaderThread
	static MapImageCache getMapImageCache(CacheMapScreen screen)
	{
		return screen.mapImageCache;
	}

	static void refreshMapState(CacheMapScreen screen)
	{
		// MapLoaderThread calls this after storing an image, so the toggle command can appear for
		// it.
		screen.updateMapState();
	}

	static CacheTrack getCacheTrack(CacheMapScreen screen)
	{
		return screen.cacheTrack;
	}

}
