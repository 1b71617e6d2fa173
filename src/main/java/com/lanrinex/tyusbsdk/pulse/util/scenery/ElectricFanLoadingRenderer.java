/*
 * Animates the fan from the clock alone: start stamps startTime, and each draw works out the angle
 * from the time passed, so the frame rate never changes the speed. A limited run is ended inside
 * draw, which resets startTime once repeatCount turns have passed. draw also reports whether the
 * fan is still turning, so LoadingView knows whether to ask for another frame. Instances come only
 * from Builder, which leaves repeatCount at 0.
 */
package com.lanrinex.tyusbsdk.pulse.util.scenery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.AnimationUtils;

/**
 * A three-bladed fan in its guard ring, turning once a second while started. Drawn by LoadingView.
 */
public class ElectricFanLoadingRenderer {
    private static final long TURN_MS = 1000;
    private static final int COLOR = 0xFFFF9A3D;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF blade = new RectF();
    private final float ringWidth;
    /**
     * Turns before the fan stops by itself; 0 turns until stop.
     */
    private int repeatCount;
    /**
     * When the current run started, or -1 while stopped.
     */
    private long startTime = -1;

    private ElectricFanLoadingRenderer(Context context) {
        // Two density-independent pixels, e.g. 6 px at density 3.
        ringWidth = 2 * context.getResources().getDisplayMetrics().density;
        paint.setColor(COLOR);
    }

    /**
     * @param repeatCount turns before the fan stops by itself; 0 keeps it turning until stopped
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void start() {
        startTime = AnimationUtils.currentAnimationTimeMillis();
    }

    public void stop() {
        startTime = -1;
    }

    /**
     * Draws the fan centred in width x height at its current angle.
     *
     * @return true while it is turning, so the caller draws again next frame
     */
    public boolean draw(Canvas canvas, int width, int height) {
        float angle = 0;
        boolean turning = false;
        if (startTime >= 0) {
            long elapsed = AnimationUtils.currentAnimationTimeMillis() - startTime;
            // With repeatCount 2 the fan turns while elapsed is under 2000 ms; at 2000 ms it stops
            // and is drawn at angle 0.
            turning = repeatCount <= 0 || elapsed < repeatCount * TURN_MS;
            if (turning) {
                // E.g. 1250 ms elapsed is 250 ms into a turn, which is 90 degrees.
                angle = (elapsed % TURN_MS) * 360f / TURN_MS;
            } else {
                startTime = -1;
            }
        }
        float cx = width / 2f;
        float cy = height / 2f;
        // The radius leaves room for the ring's stroke inside the smaller side. A view too small
        // to draw in still returns the turning state, so the frame loop carries on.
        float r = Math.min(width, height) / 2f - ringWidth;
        if (r <= 0) {
            return turning;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        canvas.drawCircle(cx, cy, r, paint);

        paint.setStyle(Paint.Style.FILL);
        // A single blade above the centre, reaching from 0.1 r to 0.85 r out and 0.4 r wide;
        // drawing it rotated by 0, 120 and 240 degrees gives the three blades.
        blade.set(cx - r * 0.2f, cy - r * 0.85f, cx + r * 0.2f, cy - r * 0.1f);
        for (int i = 0; i < 3; i++) {
            // save and restore keep each rotation from adding onto the next one.
            canvas.save();
            canvas.rotate(angle + i * 120, cx, cy);
            canvas.drawOval(blade, paint);
            canvas.restore();
        }
        canvas.drawCircle(cx, cy, r * 0.15f, paint);
        return turning;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ElectricFanLoadingRenderer build() {
            return new ElectricFanLoadingRenderer(context);
        }
    }
}
