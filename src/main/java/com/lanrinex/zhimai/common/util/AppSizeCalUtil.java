/*
 * Reads the display width in pixels from the context's resources, as the current configuration
 * reports it.
 */
package com.lanrinex.zhimai.common.util;

import android.content.Context;

/**
 * Screen sizes.
 */
public class AppSizeCalUtil {

    /**
     * The screen width in pixels.
     */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
