/*
 * Runs the subclass's disconnect() after a configured delay in seconds, posted on the Handler of
 * the thread that created this object; each new request first cancels the pending one.
 */
package com.weldelio.ble;

import android.os.Handler;

import com.lanrinex.tyusbsdk.pulse.LanrinexManager;

abstract class BleDelayController {

    private final Handler delayHandler = new Handler();

    private Runnable runnable;

    public void delayDisconnect() {
        cancelDelayDisconnect();
        this.runnable = () -> {
            disconnect();
        };
        final int delay = LanrinexManager.getConfig().delayDisconnect;
        // Zero disconnects at once, on the calling thread.
        if (delay == 0) {
            runnable.run();
        } else {
            // A delay of 3 becomes 3000 ms.
            delayHandler.postDelayed(runnable, delay * 1000L);
        }
    }

    abstract void disconnect();

    public void cancelDelayDisconnect() {
        if (this.runnable != null) {
            delayHandler.removeCallbacks(runnable);
        }
    }

}
