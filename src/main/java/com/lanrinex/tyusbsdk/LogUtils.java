/*
 * Writes debug lines under the tag TYUsbSDK; the USB reader uses it when it stops.
 */
package com.lanrinex.tyusbsdk;

import android.util.Log;

/**
 * Debug log of the USB SDK.
 */
public class LogUtils {
    private static final String TAG = "TYUsbSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
