/*
 * Plots three amplitude series, cun, guan and chi, as colored lines against elapsed time on one
 * chart inflated from a layout. The constructor configures the chart and wraps three lists in data
 * sets once. Each addData call appends one point to every list, refreshes the chart data and, when
 * a sample is above 200, replaces the left-axis ceiling. The x axis is fixed at 0 to 100 and the y
 * axis starts at 0 to 200, with only the left axis shown.
 */
package com.lanrinex.tyusbsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.lanrinex.zhimai.R;

import java.util.ArrayList;
import java.util.List;

public class RealTimeAmpGraphView extends RelativeLayout{


    /**
     * Backing lists for the three series. The data sets built in init hold these same lists, and
     * addData appends to them and hands them back through setValues.
     */
    private ArrayList<Entry> cunValues;
    private ArrayList<Entry> guanValues;
    private ArrayList<Entry> chiValues;
    private LineChart chart;
    public RealTimeAmpGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates the layout into this view, configures the chart and attaches three empty data sets.
     * addData relies on cun, guan and chi sitting at data set indices 0, 1 and 2, in the order
     * they are passed to LineData.
     */
    private void init(Context context) {
        // 布局文件填充自身的View
        View rootView = LayoutInflater.from(context).inflate(R.layout.realtime_amp_graph_view, this);

        cunValues = new ArrayList<>();
        guanValues = new ArrayList<>();
        chiValues = new ArrayList<>();
        chart = rootView.findViewById(R.id.lineChart);
        chart.getDescription().setEnabled(false);
        // enable touch gestures
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        // enable scaling, disable dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(false);
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);
        chart.setBackgroundColor(Color.WHITE);
        chart.getAxisRight().setEnabled(false);
        chart.animateX(1500);
        // 图例对象
        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        XAxis xAxis = chart.getXAxis();

        xAxis.setTextSize(10f);
        xAxis.setTypeface(Typeface.DEFAULT_BOLD);
        xAxis.setTextColor(Color.parseColor("#555555"));
        // Fixed range of 0 to 100 on x, so points with a time beyond 100 lie outside it. With
        // granularity 25 and five labels, ticks fall at 0, 25, 50, 75 and 100.
        xAxis.setAxisMaximum(100f);
        xAxis.setAxisMinimum(0f);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.parseColor("#F6F6F6"));
        xAxis.setAxisLineWidth(2f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(5);
        xAxis.setGranularity(25f);

        final YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(10f);
        leftAxis.setTypeface(Typeface.DEFAULT_BOLD);
        leftAxis.setTextColor(Color.parseColor("#555555"));
        // Default ceiling of 200, which addData replaces when a sample exceeds it. Granularity 50
        // with five labels gives 0, 50, 100, 150 and 200.
        leftAxis.setAxisMaximum(200f);
        leftAxis.setAxisMinimum(0);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridLineWidth(2f);
        leftAxis.setGridColor(Color.parseColor("#F6F6F6"));
        leftAxis.setDrawAxisLine(false);
        leftAxis.setGranularityEnabled(true);

        leftAxis.setLabelCount(5);
        leftAxis.setGranularity(50f);



        // 设置数据

        LineDataSet set1 = new LineDataSet(cunValues, "cun");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(Color.parseColor("#4f81bd"));
        set1.setCircleColor(Color.parseColor("#4f81bd"));
        set1.setLineWidth(2f);
        set1.setCircleRadius(3f);
        set1.setFillAlpha(65);
        set1.setFillColor(Color.parseColor("#4f81bd"));
        set1.setDrawCircleHole(false);

        LineDataSet set2 = new LineDataSet(guanValues, "guan");
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        set2.setColor(Color.parseColor("#c0504d"));
        set2.setCircleColor(Color.parseColor("#c0504d"));
        set2.setLineWidth(2f);
        set2.setCircleRadius(3f);
        set2.setFillAlpha(65);
        set2.setFillColor(Color.parseColor("#c0504d"));
        set2.setDrawCircleHole(false);

        LineDataSet set3 = new LineDataSet(chiValues, "chi");
        set3.setAxisDependency(YAxis.AxisDependency.LEFT);
        set3.setColor(Color.parseColor("#9bbb5a"));
        set3.setCircleColor(Color.parseColor("#9bbb5a"));
        set3.setLineWidth(2f);
        set3.setCircleRadius(3f);
        set3.setFillAlpha(65);
        // Unlike the other two sets, the chi fill color carries its own alpha of 200 on top of the
        // fill alpha.
        set3.setFillColor(ColorTemplate.colorWithAlpha(Color.parseColor("#9bbb5a"), 200));
        set3.setDrawCircleHole(false);

        // 创建一个数据集的数据对象
        LineData data = new LineData(set1, set2,set3);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(0f);

        // 设置数据
        chart.setData(data);
        chart.invalidate();

    }
    /**
     * amplitudes need at least 4 elements. Element 0 is ignored, and elements 1, 2 and 3 feed
     * cun, guan and chi. A time of -1 matches what RealTimeMeasureView.getNowTime returns before
     * its countdown starts, so such samples are dropped.
     */
    public void addData(List<Integer> amplitudes, float time){
        // Short samples and the -1 time are rejected before any list changes, so the three series
        // always stay the same length.
        if(amplitudes.size() < 4 || time == -1){
            return;
        }
        cunValues.add(new Entry(time, amplitudes.get(1)));
        guanValues.add(new Entry(time,amplitudes.get(2)));
        chiValues.add(new Entry(time, amplitudes.get(3)));
        // The chart was given data in init, so this refresh runs on every accepted sample and
        // casts the first three data sets back to LineDataSet.
        if (chart.getData() != null &&
                chart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
            LineDataSet set3 = (LineDataSet) chart.getData().getDataSetByIndex(2);
            set1.setValues(cunValues);
            set2.setValues(guanValues);
            set3.setValues(chiValues);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        }
        // 任一数值超过200时，以三者最大值重新设置y轴最大值
        if( amplitudes.get(1) > 200 || amplitudes.get(2) > 200 || amplitudes.get(3) > 200){

            int maxAmplitude = amplitudes.get(1) > amplitudes.get(2) ? amplitudes.get(1) : amplitudes.get(2);
            maxAmplitude = maxAmplitude > amplitudes.get(3) ? maxAmplitude : amplitudes.get(3);
            chart.getAxisLeft().setAxisMaximum(maxAmplitude);
        }

        // One redraw covers both the data refresh and any axis change.
        chart.invalidate();
    }
}
