package com.aldenor.orpheodroidcontroller.download.tourml;

/**
 * Pause, resume and cancel requests from the UI thread, seen by a worker thread between chunks.
 * A cancel also releases a worker waiting in a pause.
 */
public class ThreadControl {

    private boolean paused = false;
    private boolean cancelled = false;

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Blocks the calling thread while paused and not cancelled.
     */
    public synchronized void waitIfPaused() throws InterruptedException {
        while (paused && !cancelled) {
            wait();
        }
    }
}
