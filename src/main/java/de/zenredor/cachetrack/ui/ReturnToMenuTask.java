/*
 * Runnable that, through the listener's cache, resets the midlet's ad timeout and then makes the
 * alternate canvas current; the reset comes before the screen change.
 */
package de.zenredor.cachetrack.ui;

final class ReturnToMenuTask implements Runnable {

	private final AlertCommandListener commandlistener;
	ReturnToMenuTask(AlertCommandListener listener) {
		this.commandlistener = listener;
	}

	public final void run() {
		CacheTrack.resetAdTimeout(OnlineInfoTask.trackOf(AlertCommandListener.getCache(this.commandlistener)));
		OnlineInfoTask.trackOf(AlertCommandListener.getCache(this.commandlistener)).getDisplay().setCurrent(OnlineInfoTask.altCanvasOf(AlertCommandListener.getCache(this.commandlistener)));
	}
}
