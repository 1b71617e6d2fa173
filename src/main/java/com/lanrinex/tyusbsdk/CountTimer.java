/*
 * Schedules one Runnable on a main-looper handler that re-posts itself. Each run computes the time
 * left from a fixed stop time, calls onTick and waits the interval again, until the time is up and
 * onFinish runs. start must come first; cancel sets a flag the runnable checks before doing
 * anything and again after onTick.
 */
package com.lanrinex.tyusbsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread, like CountDownTimer: onTick every countDownInterval with the
 * time left, then onFinish. cancel stops it, also from inside onTick.
 */
public class CountTimer {
    private final long millisInFuture;
    private final long countDownInterval;
    private final CallbackInterface callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long stopTimeInFuture;
    /**
     * Set by cancel and checked after onTick too, so a cancel from inside onTick stops the
     * re-post.
     */
    private boolean cancelled;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // elapsedRealtime keeps counting through wall-clock changes and sleep.
            long left = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (left <= 0) {
                callback.onFinish();
                return;
            }
            callback.onTick(left);
            if (!cancelled) {
                // The last wait is cut to the time left. With 10000 and 3000, ticks come with
                // about 10000, 7000, 4000 and 1000 ms left, then a 1000 ms wait leads to onFinish.
                handler.postDelayed(this, Math.min(countDownInterval, left));
            }
        }
    };

    public CountTimer(long millisInFuture, long countDownInterval, CallbackInterface callback) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.callback = callback;
    }

    public void start() {
        cancelled = false;
        handler.removeCallbacks(tick);
        // The stop time is fixed here, so calling start again restarts the full count.
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.post(tick);
    }

    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(tick);
    }
}
