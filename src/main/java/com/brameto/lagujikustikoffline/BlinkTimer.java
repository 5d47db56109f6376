/*
 * Schedules a repeating callback on the main thread. start() posts the first tick at the current
 * uptime. Each tick runs the callback and reposts itself one interval after its planned time.
 * stop() removes the pending tick.
 */
package com.brameto.lagujikustikoffline;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs a Runnable on the main thread, at once and then every half second, between start() and
 * stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    /** Uptime of the next tick; ticks are spaced from it, so slow runs do not add drift */
    private long nextTick;

    /**
     * Each tick is timed from the planned uptime, not the real one. Started at uptime 1000, it
     * runs at 1000, 1500 and 2000 even if every run takes 120 ms. If the main thread stalls past
     * several intervals, the overdue ticks then run back to back.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            nextTick += INTERVAL_MS;
            handler.postAtTime(this, nextTick);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starts ticking, or starts over if already ticking.
     */
    public void start() {
        // Removing first keeps a single chain of ticks, so calling start() twice never doubles the
        // rate.
        handler.removeCallbacks(tick);
        nextTick = SystemClock.uptimeMillis();
        handler.postAtTime(tick, nextTick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
