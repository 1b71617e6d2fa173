/*
 * Drives the scroll from a Runnable that posts itself again. openAutoScroll records the speed and
 * direction, resets the clock and posts the first step. Each step then scrolls by the whole pixels
 * earned since the step before and posts the next one. The step reads the speed, direction,
 * carried fraction and last step time that openAutoScroll set. openAutoScroll always cancels any
 * pending step first, so only one chain of steps runs at a time.
 */
package com.lanrinex.tyusbsdk.pulse.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that scrolls by itself, along its layout manager's direction, at the speed set by
 * openAutoScroll. Once detached, View.postDelayed parks the next step, so scrolling ends with the
 * window.
 */
public class AutoScrollRecyclerView extends RecyclerView {
    private static final long FRAME_MS = 16;

    /**
     * Pixels per second; 0 stands still.
     */
    private int speed;
    private boolean reverse;
    /**
     * The fraction of a pixel carried over to the next step.
     */
    private float remainder;
    private long lastStepTime;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // Moves by the time really passed, so late steps do not slow the scroll.
            long now = SystemClock.uptimeMillis();
            // E.g. speed 100 and a 16 ms gap add 1.6 px: 1 px is scrolled and 0.6 carried, so
            // after the next 16 ms the total is 2.2, 2 px are scrolled and 0.2 carried.
            remainder += speed * (now - lastStepTime) / 1000f;
            lastStepTime = now;
            int step = (int) remainder;
            remainder -= step;
            if (step != 0 && getLayoutManager() != null) {
                int delta = reverse ? -step : step;
                if (getLayoutManager().canScrollHorizontally()) {
                    scrollBy(delta, 0);
                } else {
                    scrollBy(0, delta);
                }
            }
            postDelayed(this, FRAME_MS);
        }
    };

    public AutoScrollRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scrolls speed pixels a second, towards the start when reverse is true; 0 stops.
     */
    public void openAutoScroll(int speed, boolean reverse) {
        this.speed = speed;
        this.reverse = reverse;
        removeCallbacks(scrollStep);
        // Reset so the first step counts only the time since this call, not the time since an
        // earlier run.
        lastStepTime = SystemClock.uptimeMillis();
        if (speed != 0) {
            postDelayed(scrollStep, FRAME_MS);
        }
    }
}
