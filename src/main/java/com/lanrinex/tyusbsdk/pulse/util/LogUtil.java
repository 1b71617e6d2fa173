/*
 * Passes warning and error messages, with their tag, to android.util.Log unchanged.
 */
package com.lanrinex.tyusbsdk.pulse.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public class LogUtil {

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
