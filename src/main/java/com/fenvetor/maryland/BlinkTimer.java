/*
 * Drives a repeating callback through one main-looper Handler: start() posts a Runnable that
 * reposts itself, and stop() removes whichever post is pending.
 */
package com.fenvetor.maryland;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
public final class BlinkTimer {

    private static final long PERIOD = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;
    private boolean running;

    public BlinkTimer(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Reposting after tick.run() counts each interval from the end of the tick, not
                // from its start.
                handler.postDelayed(this, PERIOD);
            }
        };
    }

    /** Starting a running timer changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one PERIOD after start(), not at once.
            handler.postDelayed(repeat, PERIOD);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
