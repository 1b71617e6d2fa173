/*
 * Holds one rising bubble for Pulse3View: a centre that moves up at vy and sways at vx between
 * leftRangeX and rightRangeX, plus a radius and a fill paint. The constructor fixes the horizontal
 * band (startX, rangeX) and the top limit. reset picks new speeds, size, sway band and x within
 * that same band and puts y back at startY, so Pulse3View can reuse a ball after it passes the
 * top.
 */
package com.lanrinex.zhimai.ui.widget;

import android.content.Context;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import com.lanrinex.zhimai.R;

import java.util.Random;

public class Ball {
    /**
     * 圆心坐标
     */
    public float x;
    public float y;
    public float startX;
    public float startY;
    /**
     * Top limit for the centre; Pulse3View resets the ball once y falls below it. It includes the
     * first radius only, since reset leaves it unchanged.
     */
    public float rangeY;
    public float leftRangeX;
    public float rightRangeX;
    public float vx;
    public float vy;
    public int rangeX;
    /**
     * 半径
     */
    public int radius;
    public Paint paint;
    /**
     * Current sway direction, flipped by Pulse3View at the band edges; reset keeps the previous
     * value.
     */
    public boolean directRight = false;

    /**
     * The range must be at least 20 or nextInt(range/20) throws. With range 100: radius 2..6,
     * halfRange 12..23. x is picked so the sway band plus the radius stays within
     * startX..startX+100.
     */
    public Ball(float startX, int range, float startY,float rangeY,Context context){
        // vy falls in 50..300 and vx in 10..110; Pulse3View multiplies both by its fixed time step
        // on each frame.
        vy=50 + (float) Math.random() * 250;
        vx=10 + (float) Math.random() * 100;
        radius=range/40+new Random().nextInt(range/20);

        int halfRange=range/8+new Random().nextInt(range/8);
        x=startX+radius+halfRange+new Random().nextInt(range-radius*2-halfRange*2);
        this.startX=startX;
        this.rangeX=range;
        leftRangeX=x-halfRange;
        rightRangeX=x+halfRange;
        y=startY;
        this.startY=startY;
        this.rangeY=rangeY+radius;

        paint=new Paint();
        paint.setColor(ContextCompat.getColor(context,R.color.yellow));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Keeps the paint and its colour; the alpha is rewritten on every frame by Pulse3View, so no
     * fade state needs resetting.
     */
    public void reset(){
        vy=50 + (float) Math.random() * 250;
        vx=10 + (float) Math.random() * 100;
        radius=rangeX/40+new Random().nextInt(rangeX/20);

        int halfRange=rangeX/8+new Random().nextInt(rangeX/8);
        x=startX+radius+halfRange+new Random().nextInt(rangeX-radius*2-halfRange*2);
        leftRangeX=x-halfRange;
        rightRangeX=x+halfRange;
        y=startY;
    }
}
