package de.zenredor.cachetrack.ui;

/**
 * Runnable that starts the given thread when run.
 */
final class ThreadStartJob implements Runnable {
    private final Thread thread;

    ThreadStartJob(GpxFileListScreen outer, Thread thread) {
        this.thread = thread;
    }

    public final void run() {
        thread.start();
    }
}
