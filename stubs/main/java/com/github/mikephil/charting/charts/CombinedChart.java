// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** A chart of line and bubble series, drawn in the draw order (later on top). */
public class CombinedChart extends BaseChart<CombinedData> {
    /**
     * MPAndroidChart also has BAR, CANDLE and SCATTER orders.
     */
    public enum DrawOrder { BUBBLE, LINE }

    private DrawOrder[] drawOrder = {DrawOrder.BUBBLE, DrawOrder.LINE};

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * MPAndroidChart ignores a null or empty order; this stub stores it, so a null order makes
     * drawData throw.
     */
    public void setDrawOrder(DrawOrder[] order) {
        drawOrder = order;
        invalidate();
    }

    @Override
    protected List<? extends IDataSet<? extends Entry>> allDataSets() {
        List<IDataSet<? extends Entry>> sets = new ArrayList<>();
        if (mData != null && mData.getLineData() != null) {
            sets.addAll(mData.getLineData().getDataSets());
        }
        if (mData != null && mData.getBubbleData() != null) {
            sets.addAll(mData.getBubbleData().getDataSets());
        }
        return sets;
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (mData == null) {
            return;
        }
        for (DrawOrder order : drawOrder) {
            if (order == DrawOrder.LINE && mData.getLineData() != null) {
                for (ILineDataSet set : mData.getLineData().getDataSets()) {
                    drawLineSet(canvas, set);
                }
            } else if (order == DrawOrder.BUBBLE && mData.getBubbleData() != null) {
                for (IBubbleDataSet set : mData.getBubbleData().getDataSets()) {
                    drawBubbleSet(canvas, set);
                }
            }
        }
    }
}
