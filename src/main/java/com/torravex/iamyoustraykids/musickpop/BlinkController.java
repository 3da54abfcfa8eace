package com.torravex.iamyoustraykids.musickpop;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second, from start() until reset().
 */
final class BlinkController {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable runnable) {
        this.runnable = runnable;
    }

    void start() {
        // Already running: one tick chain only
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void reset() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
