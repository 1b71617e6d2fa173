// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A chart view over data of type T: maps x to the visible window (setVisibleXRangeMaximum,
 * moveViewToX, pinch zoom, drag) and y to the axis each data set depends on, then draws the axes
 * and, clipped to the content area, the data. Sizes of lines, circles and text are in dp; the
 * view port offsets are in px.
 */
public abstract class BaseChart<T> extends View {

    /** The description text; the app only switches it off, so it is never drawn. */
    public static class Description extends ComponentBase {
    }

    protected T mData;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    /**
     * The grid background is on until switched off, unlike the library's line chart, where it is
     * off by default.
     */
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean highlightPerDrag = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float[] offsets;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float viewLeftX = Float.NaN;
    private float zoomX = 1f;
    private float zoomY = 1f;
    private float phaseX = 1f;

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF content = new RectF();
    private final float density;
    private float left;
    private float visible;
    private final float[][] yRange = new float[2][2];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public BaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!scaleEnabled) {
                    return false;
                }
                zoomX = Math.max(1f, zoomX * detector.getScaleFactor());
                if (pinchZoom) {
                    zoomY = Math.max(1f, zoomY * detector.getScaleFactor());
                }
                invalidate();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragEnabled || content.width() <= 0) {
                    return false;
                }
                // The window follows the finger and stops with it.
                viewLeftX = left + distanceX * visible / content.width();
                invalidate();
                return true;
            }
        });
    }

    public T getData() { return mData; }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    /** Redraws after the data changed; call the data's notifyDataChanged first. */
    public void notifyDataSetChanged() { invalidate(); }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    /** On: pinching zooms both axes; off: only x. */
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    /** There is no highlight here; the choice is only kept. */
    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDrag = enabled; }
    /** A drag stops with the finger here; the coefficient is only kept. */
    public void setDragDecelerationFrictionCoef(float coef) { dragDecelerationFrictionCoef = coef; }

    /** Fixed px offsets of the content area; without them room is left for the enabled axes. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsets = new float[]{left, top, right, bottom};
        invalidate();
    }

    /** At most this x range is shown at once. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
        invalidate();
    }

    /** Moves the left edge of the window to x, kept within the data. */
    public void moveViewToX(float x) {
        viewLeftX = x;
        invalidate();
    }

    /** Reveals the data from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Every data set of the chart, for the ranges. */
    protected abstract List<? extends IDataSet<? extends Entry>> allDataSets();

    /** Draws the data into the content area. */
    protected abstract void drawData(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeRanges();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, 0);
        drawYAxis(canvas, axisRight, 1);
        // No legend is ever drawn and no room is left for one, unlike the library, which draws an
        // enabled legend.
        drawXAxis(canvas);
        canvas.save();
        canvas.clipRect(content);
        drawData(canvas);
        canvas.restore();
    }

    private void computeRanges() {
        if (offsets != null) {
            content.set(offsets[0], offsets[1], getWidth() - offsets[2], getHeight() - offsets[3]);
        } else {
            float axisRoom = 40 * density;
            float edge = 10 * density;
            content.set(axisLeft.isEnabled() ? axisRoom : edge,
                    xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.TOP ? 20 * density : edge,
                    getWidth() - (axisRight.isEnabled() ? axisRoom : edge),
                    getHeight() - (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? 20 * density : edge));
        }
        float dataMin = Float.MAX_VALUE;
        float dataMax = -Float.MAX_VALUE;
        float[][] y = {{Float.MAX_VALUE, -Float.MAX_VALUE}, {Float.MAX_VALUE, -Float.MAX_VALUE}};
        for (IDataSet<? extends Entry> set : allDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            dataMin = Math.min(dataMin, set.getXMin());
            dataMax = Math.max(dataMax, set.getXMax());
            int a = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? 0 : 1;
            y[a][0] = Math.min(y[a][0], set.getYMin());
            y[a][1] = Math.max(y[a][1], set.getYMax());
        }
        float min = xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : (dataMin == Float.MAX_VALUE ? 0 : dataMin);
        float max = xAxis.getAxisMaximum() != null ? xAxis.getAxisMaximum() : (dataMax == -Float.MAX_VALUE ? 1 : dataMax);
        if (max <= min) {
            max = min + 1;
        }
        visible = Math.min(max - min, visibleXRangeMaximum) / zoomX;
        left = Float.isNaN(viewLeftX) ? min : Math.max(min, Math.min(viewLeftX, max - visible));
        for (int a = 0; a < 2; a++) {
            YAxis axis = a == 0 ? axisLeft : axisRight;
            float lo = y[a][0] == Float.MAX_VALUE ? 0 : y[a][0];
            float hi = y[a][1] == -Float.MAX_VALUE ? 1 : y[a][1];
            float span = Math.max(hi - lo, 1f);
            lo = axis.getAxisMinimum() != null ? axis.getAxisMinimum() : lo - span * axis.getSpaceBottom() / 100f;
            hi = axis.getAxisMaximum() != null ? axis.getAxisMaximum() : hi + span * axis.getSpaceTop() / 100f;
            if (hi <= lo) {
                hi = lo + 1;
            }
            yRange[a][0] = lo;
            yRange[a][1] = lo + (hi - lo) / zoomY;
        }
    }

    protected float px(float x) {
        return content.left + (x - left) / visible * content.width();
    }

    protected float py(float y, YAxis.AxisDependency dependency) {
        float[] r = yRange[dependency == YAxis.AxisDependency.LEFT ? 0 : 1];
        return content.bottom - (y - r[0]) / (r[1] - r[0]) * content.height();
    }

    /** Whether x is within the part of the window revealed so far. */
    protected boolean revealed(float x) {
        return x <= left + visible * phaseX;
    }

    private float[] labels(AxisBase axis, float min, float max) {
        // Labels start at the range minimum and are evenly spaced, unlike the library, which
        // rounds the interval and the first label to round numbers.
        float step = (max - min) / (axis.getLabelCount() - 1);
        step = Math.max(step, axis.getGranularity());
        if (step <= 0) {
            return new float[]{min};
        }
        int n = (int) Math.floor((max - min) / step + 1e-4) + 1;
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            values[i] = min + i * step;
        }
        return values;
    }

    private void styleText(ComponentBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(component.getTextColor());
        paint.setTextSize(component.getTextSize() * density);
        paint.setTypeface(component.getTypeface());
    }

    private static String format(float v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, int a) {
        if (!axis.isEnabled()) {
            return;
        }
        float lineX = a == 0 ? content.left : content.right;
        for (float v : labels(axis, yRange[a][0], yRange[a][1])) {
            float y = py(v, axis.getAxisDependency());
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(axis.getGridColor());
                paint.setStrokeWidth(axis.getGridLineWidth() * density);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            styleText(axis);
            paint.setTextAlign(a == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(format(v), a == 0 ? lineX - 4 * density : lineX + 4 * density, y + paint.getTextSize() / 3, paint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(axis.getAxisLineColor());
            paint.setStrokeWidth(axis.getAxisLineWidth() * density);
            canvas.drawLine(lineX, content.top, lineX, content.bottom, paint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottom ? content.bottom : content.top;
        for (float v : labels(xAxis, left, left + visible)) {
            float x = px(v);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(xAxis.getGridColor());
                paint.setStrokeWidth(xAxis.getGridLineWidth() * density);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            styleText(xAxis);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(format(v), x, bottom ? lineY + paint.getTextSize() + 2 * density : lineY - 4 * density, paint);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(xAxis.getAxisLineWidth() * density);
            canvas.drawLine(content.left, lineY, content.right, lineY, paint);
        }
    }

    /** Draws one line series: the line (straight or cubic), its circles and its values. */
    protected void drawLineSet(Canvas canvas, ILineDataSet set) {
        Path path = new Path();
        float prevX = 0;
        float prevY = 0;
        int drawn = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (!revealed(e.getX())) {
                break;
            }
            float x = px(e.getX());
            float y = py(e.getY(), set.getAxisDependency());
            if (drawn == 0) {
                path.moveTo(x, y);
            } else if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // Both control points sit at the x midpoint, each at its end's height, unlike the
                // library, which bends the curve by the data set's cubic intensity using the
                // neighbouring entries.
                float mid = (prevX + x) / 2;
                path.cubicTo(mid, prevY, mid, y, x, y);
            } else {
                path.lineTo(x, y);
            }
            prevX = x;
            prevY = y;
            drawn++;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(set.getColor());
        paint.setStrokeWidth(set.getLineWidth() * density);
        canvas.drawPath(path, paint);
        for (int i = 0; i < drawn; i++) {
            Entry e = set.getEntryForIndex(i);
            float x = px(e.getX());
            float y = py(e.getY(), set.getAxisDependency());
            if (x < content.left - 10 || x > content.right + 10) {
                continue;
            }
            if (set.isDrawCirclesEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, set.getCircleRadius() * density, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(set.getCircleHoleColor());
                    // The hole is always half the circle radius, unlike the library, which uses
                    // the data set's own hole radius.
                    canvas.drawCircle(x, y, set.getCircleRadius() * density / 2, paint);
                }
            }
            drawValue(canvas, set, e, x, y);
        }
    }

    /** Draws one bubble series. */
    protected void drawBubbleSet(Canvas canvas, IBubbleDataSet set) {
        float maxSize = set.getMaxSize();
        float maxRadius = Math.min(content.width(), content.height()) / 8;
        for (int i = 0; i < set.getEntryCount(); i++) {
            BubbleEntry e = set.getEntryForIndex(i);
            if (!revealed(e.getX())) {
                continue;
            }
            float x = px(e.getX());
            float y = py(e.getY(), set.getAxisDependency());
            float radius = set.isNormalizeSizeEnabled()
                    ? (maxSize > 0 ? e.getSize() / maxSize * maxRadius : 0)
                    : e.getSize() * density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor());
            canvas.drawCircle(x, y, radius, paint);
            drawValue(canvas, set, e, x, y);
        }
    }

    private void drawValue(Canvas canvas, IDataSet<?> set, Entry e, float x, float y) {
        // Values are drawn however many entries are shown, unlike the library, which skips them
        // once the visible entries pass the chart's maximum visible count.
        if (set.isDrawValuesEnabled() && set.getValueTextSize() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(set.getValueTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(format(e.getY()), x, y - 5 * density, paint);
        }
    }
}
