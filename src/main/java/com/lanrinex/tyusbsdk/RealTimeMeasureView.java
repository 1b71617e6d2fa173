/*
 * Shows a clipped progress bar with a moving value label and a 100-second countdown text, and
 * reports the seconds elapsed since the countdown began. startTimerCountDown starts the timer and
 * records the start time that getNowTime measures from. Detaching the view cancels a running
 * timer.
 */
package com.lanrinex.tyusbsdk;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinex.zhimai.R;

public class RealTimeMeasureView extends RelativeLayout {

    private ClipDrawable progressDrawable;

    private LinearLayout indicatorView;

    private TextView countDownTextView;

    private CountDownTimer countDownTimer;

    /**
     * Stays -1 until the first countdown starts; getNowTime returns it unchanged in that state.
     */
    private long beginTime = -1;

    public RealTimeMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 布局文件填充自身的View
        View rootView = LayoutInflater.from(context).inflate(R.layout.realtime_measure_view, this);
        ImageView progressImageView = rootView.findViewById(R.id.progressViewId);
        progressDrawable = (ClipDrawable) progressImageView.getDrawable();
        indicatorView = findViewById(R.id.indicatorId);
        countDownTextView = findViewById(R.id.countDownTextId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the field also lets startTimerCountDown start a new timer later. beginTime is
        // kept, so getNowTime goes on counting.
        if(countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setProgressValue(int value){
        // Maps 0 to 300 onto a fraction capped above at 1. ClipDrawable levels run 0 to 10000, so
        // a value of 150 gives 0.5 and level 5000.
        float percent = (float) (value / 300.0);
        if(percent > 1){
            percent = 1;
        }
        progressDrawable.setLevel((int)(percent * 10000));
        updateIndicatorView(percent, value);
    }

    // 更新指示器数值view
    private void updateIndicatorView(float percent, int value){
        RelativeLayout.LayoutParams lp = (LayoutParams) indicatorView.getLayoutParams();
        // The margin runs from -7 dp at 0 to 164 dp at full. For 0.5 it is 78.5 dp, which is 157
        // px at density 2.
        lp.bottomMargin = (int) ((-7 + 171 * percent) * getContext().getResources().getDisplayMetrics().density);
        TextView valueView = indicatorView.findViewById(R.id.indicatiorTextId);
        valueView.setText(String.valueOf(value));
        indicatorView.setLayoutParams(lp);
    }


    public void startTimerCountDown(){
        // Calls made while a timer runs are ignored. After onFinish clears the field, a new call
        // restarts the countdown and resets beginTime.
        if(countDownTimer == null){
            beginTime = System.currentTimeMillis();
            countDownTextView.setVisibility(VISIBLE);
            // A one-element array, so the anonymous timer can change the count.
            final int[] secondsLeft = {100};
            countDownTextView.setText(String.valueOf(secondsLeft[0]) + "s");
            // Runs 101 seconds with one-second ticks, each tick lowering the shown count by one
            // from 100.
            countDownTimer = new CountDownTimer(101000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    secondsLeft[0] = secondsLeft[0] - 1;
                    countDownTextView.setText(String.valueOf(secondsLeft[0])+"s");
                }

                @Override
                public void onFinish() {
                    // 倒计时结束之后的回调
                    countDownTextView.setText("0s");
                    countDownTimer = null;
                }
            };
            countDownTimer.start();
        }


    }

    public float getNowTime(){
        if(beginTime == -1){
            return beginTime;
        }
        long curTime = System.currentTimeMillis() - beginTime;
        // Converts elapsed milliseconds to seconds, so 2500 ms gives 2.5.
        return (float) (curTime / 1000.0);
    }




}
