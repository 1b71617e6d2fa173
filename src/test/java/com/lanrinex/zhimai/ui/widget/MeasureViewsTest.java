/*
 * Lays out the series-3 gradient and bubble views at one size and then at another, and checks that
 * the resize leaves one animation per view: the gradient still ends when asked, and the bubble
 * animator keeps a single update listener.
 */
package com.lanrinex.zhimai.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The animated views of the series-3 measuring screen when their size changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MeasureViewsTest {

    @Test
    public void aResizeKeepsOneAnimationPerView() {
        // a resize while the gradient runs, as squaring the layout does: ending it still ends it
        GradientView gradient = new GradientView(RuntimeEnvironment.getApplication());
        gradient.layout(0, 0, 300, 200);
        gradient.start();
        gradient.layout(0, 0, 300, 300);
        gradient.end();
        // Runs the next queued main-looper task before drawing, so the frame drawn is the one
        // after end().
        shadowOf(Looper.getMainLooper()).runOneTask();
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        gradient.draw(canvas);
        // LEGACY graphics mode records draw calls, so the first circle can be read back; a stroke
        // width of 0 shows the ended gradient.
        assertEquals(0f, shadowOf(canvas).getDrawnCircle(0).paint.getStrokeWidth(), 0f);

        // a second size, as on rotation, leaves the bubbles one step a frame
        Pulse3View bubbles = new Pulse3View(RuntimeEnvironment.getApplication());
        bubbles.layout(0, 0, 300, 300);
        bubbles.layout(0, 0, 400, 400);
        // Reads the private listener list of the animator in mAnimator by reflection; 1 after two
        // layouts, not 2, means the resize did not register a second listener.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(bubbles, "mAnimator"), "mUpdateListeners")).size());
    }
}
