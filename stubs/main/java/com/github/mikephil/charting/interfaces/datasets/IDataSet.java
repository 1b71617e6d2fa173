// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

/** Entries of one series and how they are drawn. */
public interface IDataSet<E extends Entry> {
    int getEntryCount();
    E getEntryForIndex(int index);
    void addEntry(E entry);
    void calcMinMax();
    float getXMin();
    float getXMax();
    float getYMin();
    float getYMax();
    int getColor();
    YAxis.AxisDependency getAxisDependency();
    boolean isDrawValuesEnabled();
    int getValueTextColor();
    float getValueTextSize();
    void setValueTextColor(int color);
    void setValueTextSize(float size);
}
