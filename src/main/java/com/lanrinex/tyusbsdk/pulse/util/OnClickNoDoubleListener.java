/*
 * Subclasses put their click handling in onNoDoubleClick, and each listener instance keeps its own
 * time gate.
 */
package com.lanrinex.tyusbsdk.pulse.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming within MIN_CLICK_DELAY_MS of the last one it let
 * through, so a double tap acts once.
 */
public abstract class OnClickNoDoubleListener implements View.OnClickListener {
    public static final long MIN_CLICK_DELAY_MS = 1000;

    /**
     * Starting one delay below zero lets the first click through even right after boot, when
     * uptime is still near 0.
     */
    private long lastClickTime = -MIN_CLICK_DELAY_MS;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        // Only accepted clicks move lastClickTime. Taps at 5000, 5600 and 6000 ms pass, are
        // ignored, and pass, since 6000 - 5000 = 1000 is not below the delay.
        if (now - lastClickTime >= MIN_CLICK_DELAY_MS) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
