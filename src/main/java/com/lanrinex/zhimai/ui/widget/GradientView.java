/*
 * Draws one circle of radius h/2 with a very wide stroke shaded by a radial gray-to-transparent
 * gradient, and an animator narrows that stroke to zero over 110 seconds. onSizeChanged sets the
 * geometry, the shader and the animator. start, pause and end only forward to the animator.
 * Measure3Activity starts it when a measurement begins and ends it on a result or on a cancel.
 */
package com.lanrinex.zhimai.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lanrinex.zhimai.R;

public class GradientView extends View {

    /**
     * Gradient stop positions as fractions of the gradient radius h/2: gray at the very centre,
     * then the two translucent grays, then transparent at the edge.
     */
    private float rate1 = 0.01f;
    private float rate2 = 0.5f;
    private float rate3 = 0.8f;
    private float rate4 = 1.0f;

    private int colorCenter;
    private int color1;
    private int color2;
    private int colorGray;
    private int color4;
    private int colorBorder;

    private Paint mPaint;
    private float centerX;
    private float centerY;
    private float radius;
    private float strokeWidth;
    private float maxStrokeWidth;
    private ValueAnimator mAnimator;

    public GradientView(Context context) {
        this(context, null);
    }

    public GradientView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        colorCenter = ContextCompat.getColor(context, R.color.violet);
        mPaint.setColor(colorCenter);

        colorGray = ContextCompat.getColor(context, R.color.gray);
        color1 = ContextCompat.getColor(context, R.color.gray_trans1);
        color2 = ContextCompat.getColor(context, R.color.gray_trans2);
        color4 = ContextCompat.getColor(context, R.color.gray_trans4);
        // fully transparent border
        colorBorder = Color.TRANSPARENT;
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stroke is centred on the circle line, so it reaches half its width on each side. For
        // a 100-pixel square, the radius is 50 and the stroke is 88, covering radii 6 to 94, which
        // fills almost to the centre.
        maxStrokeWidth = w * 0.88f;
        centerX = w / 2.0f;
        centerY = h / 2.0f;
        radius = h / 2.0f;

        // CLAMP holds the last stop beyond radius h/2, so the part of the stroke outside the
        // circle is drawn transparent.
        Shader shader = new RadialGradient(centerX, centerY, h / 2.0f, new int[]{
                colorGray, color1, color2, colorBorder
        }, new float[]{rate1, rate2, rate3, rate4}, Shader.TileMode.CLAMP);
        mPaint.setShader(shader);

        strokeWidth = maxStrokeWidth;
        mPaint.setStrokeWidth(strokeWidth);

        // Built here, so start, pause and end before the first layout do nothing. A later size
        // change keeps it, running or not; it reads the new maxStrokeWidth on its next frame.
        if (mAnimator == null) {
            mAnimator = ValueAnimator.ofFloat(0, 1);
            // 110 seconds with ValueAnimator's default accelerate-decelerate interpolator, so the
            // stroke shrinks slowly at first and at the end.
            mAnimator.setDuration(110000);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    // Progress 0 gives the full width, 0.5 gives half, and 1 gives zero. For 100
                    // pixels, at 0.5 the stroke is 44 and covers radii 28 to 72, so the shading
                    // withdraws from the centre toward the edge.
                    strokeWidth = maxStrokeWidth * (1 - progress);
                    mPaint.setStrokeWidth(strokeWidth);
                    invalidate();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, mPaint);
    }

    /**
     * end jumps the animator to its final value, so the listener receives 1 and the stroke width
     * becomes zero.
     */
    public void end(){
        if (mAnimator != null)
            mAnimator.end();
    }

    public void pause(){
        if (mAnimator != null)
            mAnimator.pause();
    }

    /**
     * start on a paused or finished animator begins again from 0, which restores the full stroke
     * width.
     */
    public void start(){
        if (mAnimator != null)
            mAnimator.start();
    }
}
