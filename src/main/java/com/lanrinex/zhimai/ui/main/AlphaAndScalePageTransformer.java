/*
 * ViewPager calls transformPage for each page on screen with its offset from the centre, and the
 * page's scale and alpha change linearly with that offset.
 */
package com.lanrinex.zhimai.ui.main;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks and fades the pages beside the current one: full size and opaque in the middle,
 * MIN_SCALE and MIN_ALPHA one page or more away.
 */
public class AlphaAndScalePageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        // E.g. position -0.5 gives scale 0.925 and alpha 0.75; beyond ±1 the clamp holds both at
        // their minimum.
        float distance = Math.min(Math.abs(position), 1f);
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
