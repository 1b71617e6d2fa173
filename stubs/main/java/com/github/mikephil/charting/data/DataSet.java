// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** Entries (kept by reference), their extent, and the common style of a series. */
public abstract class DataSet<E extends Entry> implements IDataSet<E> {
    protected List<E> entries;
    private int color = Color.rgb(140, 234, 255);
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 9f;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private float xMin, xMax, yMin, yMax;

    /** The label is not shown: the stand-in draws no legend. */
    public DataSet(List<E> entries, String label) {
        this.entries = entries;
        calcMinMax();
    }

    /** Replaces the entries with the given list. */
    public void setValues(List<E> values) {
        entries = values;
        calcMinMax();
    }

    @Override
    public int getEntryCount() { return entries.size(); }

    @Override
    public E getEntryForIndex(int index) { return entries.get(index); }

    @Override
    public void addEntry(E entry) {
        entries.add(entry);
        include(entry, entries.size() == 1);
    }

    @Override
    public void calcMinMax() {
        for (int i = 0; i < entries.size(); i++) {
            include(entries.get(i), i == 0);
        }
    }

    private void include(E e, boolean first) {
        if (first) {
            xMin = xMax = e.getX();
            yMin = yMax = e.getY();
        } else {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    @Override public float getXMin() { return xMin; }
    @Override public float getXMax() { return xMax; }
    @Override public float getYMin() { return yMin; }
    @Override public float getYMax() { return yMax; }
    public void setColor(int color) { this.color = color; }
    @Override public int getColor() { return color; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    @Override public boolean isDrawValuesEnabled() { return drawValues; }
    /** No icons are ever set here, so there is nothing to switch. */
    public void setDrawIcons(boolean enabled) { }
    /** The stand-in has no touch highlight, so there is nothing to switch. */
    public void setHighlightEnabled(boolean enabled) { }
    @Override public void setValueTextColor(int color) { valueTextColor = color; }
    @Override public int getValueTextColor() { return valueTextColor; }
    @Override public void setValueTextSize(float size) { valueTextSize = size; }
    @Override public float getValueTextSize() { return valueTextSize; }
    public void setAxisDependency(YAxis.AxisDependency dependency) { axisDependency = dependency; }
    @Override public YAxis.AxisDependency getAxisDependency() { return axisDependency; }
}
