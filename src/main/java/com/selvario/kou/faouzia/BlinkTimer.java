/*
 * Calls the given Runnable on the main thread every 500 ms while running. start posts a loop once;
 * each run fires the tick and posts itself again. stop clears the shared running flag and removes
 * any pending post.
 */
package com.selvario.kou.faouzia;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread about every half second between start() and stop(). */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private volatile boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The flag is checked on every run, so a loop already taken off the queue when stop
            // ran neither ticks nor posts itself again.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing when already running. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
