// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BubbleEntry;

public interface IBubbleDataSet extends IDataSet<BubbleEntry> {
    /** When on, sizes are scaled so the largest bubble gets the largest radius. */
    boolean isNormalizeSizeEnabled();
    float getMaxSize();
}
