package com.mivorio.dev137436.app231334;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period while started. The screens toggle the elapsed
 * time with it, so the time blinks while playback is paused.
 */
public class BlinkTimer {
    /** Time between two ticks. */
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, the first tick at once; starting again restarts the period. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    /** Stops ticking; the caller restores what the ticks toggled. */
    public void stop() {
        handler.removeCallbacks(loop);
    }
}
