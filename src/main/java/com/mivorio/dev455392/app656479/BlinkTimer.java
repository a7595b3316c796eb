/*
 * Repeats a task on the main looper every INTERVAL_MILLIS by having tick post itself again after
 * each run. start and stop add and remove that one callback, so the timer is either idle or has
 * exactly one tick pending.
 */
package com.mivorio.dev455392.app656479;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), e.g. to blink the
 * time of a paused track.
 */
public class BlinkTimer {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting from inside run keeps the chain going; removeCallbacks in stop breaks it,
            // since only this one tick is ever queued.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start restarts the beat instead of doubling it. */
    public void start() {
        handler.removeCallbacks(tick);
        // post rather than a direct run, so the first tick happens on the main thread even when
        // start is called from another thread.
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
