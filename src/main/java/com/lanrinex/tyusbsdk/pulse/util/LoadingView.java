/*
 * Hosts an ElectricFanLoadingRenderer and keeps a frame loop going. startAnimation and
 * stopAnimation change the renderer's state and invalidate the view. onDraw asks the renderer to
 * draw and, while it reports that it is turning, asks for another frame. The loop ends by itself
 * on the first frame where draw returns false.
 */
package com.lanrinex.tyusbsdk.pulse.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.lanrinex.tyusbsdk.pulse.util.scenery.ElectricFanLoadingRenderer;

/**
 * Draws its renderer and redraws every frame while the renderer is turning. A hidden view is not
 * drawn, so it costs nothing until it shows.
 */
public class LoadingView extends View {
    private ElectricFanLoadingRenderer renderer;

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingRenderer(ElectricFanLoadingRenderer renderer) {
        this.renderer = renderer;
        invalidate();
    }

    public void startAnimation() {
        if (renderer != null) {
            renderer.start();
            invalidate();
        }
    }

    public void stopAnimation() {
        if (renderer != null) {
            renderer.stop();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no renderer nothing is drawn and no further frame is requested.
        if (renderer != null && renderer.draw(canvas, getWidth(), getHeight())) {
            postInvalidateOnAnimation();
        }
    }
}
