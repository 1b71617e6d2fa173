// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Collections;
import java.util.List;

/** A chart of line series. */
public class LineChart extends BaseChart<LineData> {
    /**
     * MPAndroidChart also offers a LineChart(Context) constructor; this stub has only this one.
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<? extends IDataSet<? extends Entry>> allDataSets() {
        return mData == null ? Collections.<ILineDataSet>emptyList() : mData.getDataSets();
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (mData == null) {
            return;
        }
        for (ILineDataSet set : mData.getDataSets()) {
            drawLineSet(canvas, set);
        }
    }
}
