// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;

import java.util.List;

/** A series drawn as filled circles; without normalizing a size is a radius in dp. */
public class BubbleDataSet extends DataSet<BubbleEntry> implements IBubbleDataSet {
    private boolean normalizeSize = true;

    public BubbleDataSet(List<BubbleEntry> entries, String label) {
        super(entries, label);
    }

    public void setNormalizeSizeEnabled(boolean enabled) { normalizeSize = enabled; }
    @Override public boolean isNormalizeSizeEnabled() { return normalizeSize; }

    @Override
    public float getMaxSize() {
        float max = 0;
        for (BubbleEntry e : entries) {
            max = Math.max(max, e.getSize());
        }
        return max;
    }
}
