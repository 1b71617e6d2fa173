// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): only what the app calls.
package com.github.mikephil.charting.data;

/** The line and bubble data of a CombinedChart. */
public class CombinedData {
    private LineData lineData;
    private BubbleData bubbleData;

    public void setData(LineData data) { lineData = data; }
    public void setData(BubbleData data) { bubbleData = data; }
    public LineData getLineData() { return lineData; }
    public BubbleData getBubbleData() { return bubbleData; }

    public void notifyDataChanged() {
        if (lineData != null) {
            lineData.notifyDataChanged();
        }
        if (bubbleData != null) {
            bubbleData.notifyDataChanged();
        }
    }
}
