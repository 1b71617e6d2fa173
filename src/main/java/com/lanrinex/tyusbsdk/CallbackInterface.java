/*
 * Receiver of a CountTimer: onTick gets the milliseconds left at each tick, and onFinish comes
 * once when no time is left, unless the timer was cancelled.
 */
package com.lanrinex.tyusbsdk;

/**
 * CountTimer callbacks, called on the main thread.
 */
public interface CallbackInterface {
    void onTick(long millisUntilFinished);

    void onFinish();
}
