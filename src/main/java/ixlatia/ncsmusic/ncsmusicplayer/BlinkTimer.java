/*
 * Repeats a caller's runnable on the main looper every 500 ms. start posts tick only when not
 * running, so a second start does not double the rate, and tick reposts itself until stop removes
 * it.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the main thread every half second from start() until stop().
 */
public class BlinkTimer {
    private static final long PERIOD = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, PERIOD);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one period after start, not immediately.
            handler.postDelayed(tick, PERIOD);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
