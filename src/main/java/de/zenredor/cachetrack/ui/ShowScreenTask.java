/*
 * Runnable that shows the listener's alert; with the two-argument setCurrent, the news canvas is
 * shown once that alert is dismissed.
 */
package de.zenredor.cachetrack.ui;

final class ShowScreenTask implements Runnable {

	private final AlertCommandListener commandlistener;
	ShowScreenTask(AlertCommandListener listener) {
		this.commandlistener = listener;
	}

	public final void run() {
		OnlineInfoTask.trackOf(AlertCommandListener.getCache(this.commandlistener)).getDisplay().setCurrent(AlertCommandListener.getAlert(this.commandlistener), OnlineInfoTask.newsCanvasOf(AlertCommandListener.getCache(this.commandlistener)));
	}
}
