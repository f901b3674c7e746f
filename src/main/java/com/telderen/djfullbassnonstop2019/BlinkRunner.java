/*
 * Repeats a task on the main looper: start posts this runnable at once, each run calls the task
 * and then reposts itself, and stop clears the flag and removes any pending post.
 */
package com.telderen.djfullbassnonstop2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second from start until stop.
 */
final class BlinkRunner implements Runnable {
    private static final long INTERVAL_MILLISECS = 500L;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    BlinkRunner(Runnable task) {
        this.task = task;
    }

    void start() {
        // The flag keeps a second start from posting a second chain of runs.
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    }
}
