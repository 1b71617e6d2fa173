/*
 * Keeps the showing dialog in one static field, so show and close called from any screen act on
 * the same dialog.
 */
package com.lanrinex.tyusbsdk.pulse.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One non-cancelable progress dialog at a time: show replaces the one showing, close dismisses it.
 */
public class ProgressDialogUtil {
    private static ProgressDialog sDialog;

    public static void show(Context context, String message) {
        close();
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        sDialog = dialog;
    }

    /**
     * Safe to call when nothing is showing; Dialog.dismiss posts to the UI thread when called
     * from another thread, as the report page's script bridge does.
     */
    public static void close() {
        ProgressDialog dialog = sDialog;
        // The field is cleared before dismissing, so a show that runs during the dismiss keeps its
        // new dialog.
        sDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
