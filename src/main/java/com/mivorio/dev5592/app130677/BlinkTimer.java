/*
 * Repeats a task on the main looper every 500 ms: start() schedules tick, tick runs the task and
 * then reposts itself, and stop() removes the pending post, which ends the chain.
 */
package com.mivorio.dev5592.app130677;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start and stop (the paused time
 * label of the screens blinks this way).
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clearing any pending tick first keeps a second start() from running two chains at once;
        // the first run comes one interval after start, not immediately.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
