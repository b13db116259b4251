/*
 * Runnable whose run starts the wrapped thread, so starting a thread can be handed over as a task.
 */
package de.zenredor.cachetrack.ui;

final class ThreadStartTask implements Runnable {
    private final Thread thread;

    ThreadStartTask(Thread thread) {
        this.thread = thread;
    }

    public final void run() {
        thread.start();
    }
}
