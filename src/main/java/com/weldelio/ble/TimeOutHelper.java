/*
 * Runs a timeout and a progress count capped at 100 on one Handler, tied to the creating thread's
 * Looper. startTimer posts the timeout and a self-reposting progress tick; stopTimer resets the
 * count and drops every pending post.
 */
package com.weldelio.ble;

import android.os.Handler;

public class TimeOutHelper {
    private int pro = 0;
    private int interval = 1000;
    private Handler timeOutHandler = new Handler();
    private ITimeOut mITimeOut;

    public void setInterval(int interval) {
        this.interval = interval;
    }

    private void step() {
        // Past 100 the count stays put while ticks keep firing until stopTimer.
        if (pro < 100)
            pro++;
        timeOutHandler.postDelayed(progress, interval);
    }

    public void startTimer(ITimeOut mITimeOut, long timeOut) {
        // A hundredth of the timeout: 10000 ms gives 100 ms ticks, the first posted right away.
        interval = (int) (timeOut / 100f);
        this.mITimeOut = mITimeOut;
        timeOutHandler.postDelayed(timer, timeOut);//设置超时时间
        timeOutHandler.post(progress);
    }

    public void unregister() {
        this.mITimeOut = null;
    }

    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            stopTimer();
            if (mITimeOut != null)
                mITimeOut.onTimeOut();
        }
    };

    private Runnable progress = new Runnable() {
        @Override
        public void run() {
            step();
            if (mITimeOut != null)
                mITimeOut.step(pro);
        }
    };

    public interface ITimeOut {
        void step(int progress);

        void onTimeOut();
    }

    public void stopTimer() {
        pro = 0;
        timeOutHandler.removeCallbacksAndMessages(null);
    }
}
