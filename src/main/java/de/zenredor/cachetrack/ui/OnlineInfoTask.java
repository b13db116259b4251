/*
 * Runs the online news step. It builds the news page URL from the client id, the device platform
 * and the MIDlet version, shows the news canvas, and asks the platform to open the URL. It then
 * queues a confirmation alert whose AlertCommandListener receives this task, the client id and the
 * alert. If any exception occurs, an error alert is shown for five seconds and the display returns
 * to the news canvas. The static accessors give other classes in the package the stored MIDlet and
 * canvases.
 */
package de.zenredor.cachetrack.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;

import de.zenredor.support.Log;

final class OnlineInfoTask implements Runnable {

	private final CacheTrack track;
	private final Canvas altCanvas;
	private final Canvas newsCanvas;

	OnlineInfoTask(final CacheTrack track, final Canvas newsCanvas, final Canvas altCanvas) {
		this.track = track;
		this.newsCanvas = newsCanvas;
		this.altCanvas = altCanvas;
	}

	public final void run() {
		String clientId = CacheTrack.clientIdOf(track);
		String url = "http://www.vendor.example/viewnews.jsp?clientid=" + clientId + "&device=" + System.getProperty("microedition.platform")
				+ "&version=" + track.getAppProperty("MIDlet-Version");
		try {
			// show online info
			track.getDisplay().setCurrent(newsCanvas);
			Log.debug("About to open: " + url);
			track.platformRequest(url);

			String title = "Start";
			Alert alert = new Alert(title, "Ok. I have read the information on the website. Go on using CacheTrack.", null, AlertType.CONFIRMATION);
			// FOREVER keeps the alert on screen until one of its commands is chosen.
			alert.setTimeout(Alert.FOREVER);
			AlertCommandListener listener = new AlertCommandListener(this, clientId, alert);
			alert.setCommandListener(listener);
			// Queued behind the news canvas above, so the alert is not replaced by it.
			track.getDisplay().callSerially(new ShowScreenTask(listener));
		} catch (Exception e) {
			Log.logException("Could not show ads.", e);
			Alert alert = new Alert("Error displaying online info page.", "An error occured while displaying online info page.", null,
					AlertType.ERROR);
			alert.setTimeout(5000);
			track.getDisplay().setCurrent(alert, newsCanvas);
		}
	}

	static CacheTrack trackOf(OnlineInfoTask task) {
		return task.track;
	}

	static Canvas altCanvasOf(OnlineInfoTask task) {
		return task.altCanvas;
	}

	static Canvas newsCanvasOf(OnlineInfoTask task) {
		return task.newsCanvas;
	}
}
