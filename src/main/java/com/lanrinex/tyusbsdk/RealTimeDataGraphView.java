/*
 * Draws three stacked strip charts, each showing ten channels of a real-time data row as
 * vertically offset smooth lines, with red bubble markers at period start and end times. init
 * inflates the layout and gives every chart ten empty line sets and ten empty bubble sets.
 * addLinePoint takes one row, picks thirty values from it by index, shifts each into its own band
 * and appends it at the next x, recording the row's time string in timeArray. addBubblePoint later
 * looks times up in timeArray to place markers, so it can only find times already passed to
 * addLinePoint.
 */
package com.lanrinex.tyusbsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BubbleData;
import com.github.mikephil.charting.data.BubbleDataSet;
import com.github.mikephil.charting.data.BubbleEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBubbleDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.lanrinex.zhimai.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RealTimeDataGraphView extends LinearLayout {

    /**
     * Filled as charts 0, 1 and 2 by both add methods; each chart reads a different block of the
     * data row.
     */
    private final CombinedChart[] charts = new CombinedChart[3];

    // 真实最小的y轴数值
    private float minTrueY = -40;
    // 真实最大的y轴数值
    private float maxTrueY = 40;
    // 真实最大的x轴数值
    private int maxX = 135;
    // 总线条数量
    private int lineSize = 10;
    // 两条曲线之间的y轴数值间隔
    private float intervalY = 0;

    /**
     * Running maximum of every raw value read by addLinePoint, starting from 0; minRealY below is
     * the matching running minimum.
     */
    private float maxRealY = 0;

    private float minRealY = 0;

    /**
     * One list per addLinePoint call, holding that row's thirty raw values in chart-then-line
     * order.
     */
    private List<List<Float>> chartsData = new ArrayList<>();

    /**
     * Time strings in arrival order. Position j matches x value j of every line entry, which
     * addBubblePoint uses to turn a time into an x.
     */
    private List<String> timeArray = new ArrayList<>();

    public RealTimeDataGraphView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 布局文件填充自身的View
        View rootView = LayoutInflater.from(context).inflate(R.layout.realtime_data_graph_view, this);
        charts[0] = rootView.findViewById(R.id.chart1);
        charts[1] = rootView.findViewById(R.id.chart2);
        charts[2] = rootView.findViewById(R.id.chart3);
        for(int i = 0 ; i < charts.length; i++){
            setupChart(charts[i]);
        }
    }
    private final int[] colors = {
            Color.rgb(217,102,67),
            Color.rgb(20,144,121),
            Color.rgb(55,99,73),
            Color.rgb(102,199,238),
            Color.rgb(238,105,105),
            Color.rgb(39,109,151),
            Color.rgb(102,142,238),
            Color.rgb(177,102,238),
            Color.rgb(238,110,213),
            Color.rgb(0,141,180)

    };
    /**
     * Gives one chart its look and empty data: touch off, axes and legend hidden, and a fixed y
     * range so the bands stay in place as data arrives.
     */
    private void setupChart(CombinedChart chart) {
        chart.getDescription().setEnabled(false);
        chart.setDrawGridBackground(false);
        // disable touch gestures
        chart.setTouchEnabled(false);
        // disable scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(false);

        // Bubbles are drawn after lines, so markers sit on top of the curves.
        chart.setDrawOrder(new CombinedChart.DrawOrder[] { CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.BUBBLE });

        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setViewPortOffsets(10, 0, 10, 0);

        CombinedData data = new CombinedData();
        ArrayList<ILineDataSet> lineDataSets = new ArrayList<ILineDataSet>();
        // 创建 lineSize 条 LineDataSet
            for (int i = 0; i < lineSize; i++) {
                ArrayList<Entry> values = new ArrayList<Entry>();
                LineDataSet set = new LineDataSet(values, "");
                set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                // 从后面的颜色开始取色
                int color = colors[colors.length - 1 -i % colors.length];
                set.setDrawValues(false);
                set.setCircleColor(Color.rgb(235,51,32));
                set.setCircleHoleColor(Color.rgb(235,51,32));
                set.setCircleRadius(1.5f);
                set.setDrawCircles(false);

                set.setColor(color);
                set.setLineWidth(1f);

                lineDataSets.add(set);
            }
        data.setData(new LineData(lineDataSets));


        ArrayList<IBubbleDataSet> bubbleSet = new ArrayList<>();
        // 创建 lineSize 条气泡数据

            for(int i = 0 ; i < lineSize; i++){
                ArrayList<BubbleEntry> bubbleEntries = new ArrayList<>();
                BubbleDataSet bubbleDataSet = new BubbleDataSet(bubbleEntries, "");
                bubbleDataSet.setColor(Color.rgb(235,51,32));
                bubbleDataSet.setDrawValues(false);
                bubbleDataSet.setDrawIcons(false);
                bubbleDataSet.setHighlightEnabled(false);
                // Size normalization is off, so bubble sizes are not scaled against the largest
                // bubble in the set.
                bubbleDataSet.setNormalizeSizeEnabled(false);

                bubbleSet.add(bubbleDataSet);
            }
            data.setData(new BubbleData(bubbleSet));


        // 设置数据
        chart.setData(data);


        // 图例对象
        Legend legend = chart.getLegend();
        legend.setEnabled(false);


        // 左侧坐标轴，即 Y轴
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisLeft().setSpaceTop(40);
        chart.getAxisLeft().setSpaceBottom(40);
        // 右侧坐标轴
        chart.getAxisRight().setEnabled(false);
        // X轴
        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);



        // 坐标轴的范围
        chart.getAxisLeft().setAxisMaximum((maxTrueY - minTrueY + intervalY) * lineSize);
        // With the defaults the ceiling is (40 - (-40) + 0) * 10 = 800, which fits ten bands of 80
        // stacked from 0.
        chart.getAxisLeft().setAxisMinimum(0);
        chart.animateX(1000);
    }

    private Handler timerHandler = new Handler();

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {


        }
    };


    // 添加数据点
    public void addLinePoint(RealTimeDataItem realTimeData){

        // timeArray grows by exactly one per call, in step with each line set's entry count, which
        // keeps time index and x value equal.
        timeArray.add(realTimeData.time);
        List<Float> columnData = new ArrayList<>();

        for(int x = 0 ; x < charts.length ; x++){
            CombinedChart chart = charts[x];

            // 渲染数据点
            CombinedData cd = chart.getData();
            if(cd != null) {
                LineData ld = cd.getLineData();
                for (int i = 0; i < ld.getDataSets().size(); i++) {
                    ILineDataSet set = ld.getDataSetByIndex(i);
                    // 真实数据要取对应列的数据
                    int realTimeDataIndex = 0;
                    // Each chart reads every third value of its block: chart 0 uses indices 1, 4
                    // up to 28, chart 1 uses 33 to 60 and chart 2 uses 65 to 92. dataArray
                    // therefore needs at least 93 elements.
                    if (x == 0) {
                        realTimeDataIndex = i * 3 + 1;
                    } else if (x == 1) {
                        realTimeDataIndex = i * 3 + 33;
                    } else if (x == 2) {
                        realTimeDataIndex = i * 3 + 65;
                    }
                    float value = realTimeData.dataArray.get(realTimeDataIndex).floatValue();
                    if (value > maxRealY) {
                        maxRealY = value;
                    }

                    if (value < minRealY) {
                        minRealY = value;

                    }
                    columnData.add(value);
                    ld.addEntry(new Entry(set.getEntryCount(),
                                    (float) (value + (maxTrueY - minTrueY) * 0.5 + intervalY * 0.5 +
                                    i * (maxTrueY - minTrueY + intervalY * 0.5))), i);
                }

                cd.notifyDataChanged();
                chart.notifyDataSetChanged();
                // Limits the visible window to maxX x positions and moves the view along as
                // entries are added, since the user cannot scroll.
                chart.setVisibleXRangeMaximum(maxX);
                chart.moveViewToX(cd.getLineData().getEntryCount());
            }
        }
        chartsData.add(columnData);

    }

    /**
     * periodTimes holds begin/end time pairs per chart (elements 0,1 for chart 0; 2,3 for chart 1;
     * 4,5 for chart 2), so it needs at least 6 elements. A value ≤ 0 means no marker.
     */
    public void addBubblePoint( List<Integer> periodTimes){
        // 周期描点

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Streams need API 24, so the log line is skipped on older devices.
                LogUtils.d("周期描点" + periodTimes.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
            for(int x = 0; x < charts.length; x++){
                CombinedChart chart = charts[x];
                CombinedData cd = chart.getData();
                if(cd != null){
                    BubbleData bd = cd.getBubbleData();
                    LineData ld = cd.getLineData();
                    // All bubble sets in a chart use that chart's begin and end time; only the y
                    // differs, taken from the matching line i.
                    for(int i = 0; i < bd.getDataSets().size();i++){
                        // 周期的开始时刻
                        int beginTime = periodTimes.get(x * 2);
                        // 周期的结束时刻
                        int endTime = periodTimes.get(x * 2 + 1);
                        if(beginTime > 0 ) {
                            int firstX = -1;
                            //为了避免搜索耗费时间，只从最近的maxX + 20点的地方开始搜索
                            int start =  timeArray.size() - maxX - 20 < 0 ? 0: timeArray.size() - maxX - 20;
                            // 寻找点在数据中的位置
                            for (int j = start; j < timeArray.size(); j++) {
                                // Each stored time is parsed as an integer, so every time passed
                                // to addLinePoint must be a plain integer string, or this throws
                                // NumberFormatException.
                                if (beginTime == Integer.parseInt(timeArray.get(j))) {
                                    firstX = j;
                                    break;
                                }
                            }
                            // Only a match past position 0 gets a marker. A time that is not found
                            // leaves firstX at -1 and adds nothing.
                            if(firstX > 0) {
                                // The bubble sits on line i at that x, using the y of the line
                                // entry with the same index. This relies on index and x being
                                // equal.
                                bd.addEntry(new BubbleEntry(firstX, ld.getDataSetByIndex(i).getEntryForIndex(firstX).getY(), 3), i);
                            }
                        }
                        if(endTime > 0){
                            int secondX = -1;
                            int start = timeArray.size() - maxX - 20 < 0 ? 0 : timeArray.size() - maxX - 20;
                            for(int j = start; j < timeArray.size(); j++){
                                if(endTime == Integer.parseInt(timeArray.get(j))){
                                    secondX = j;
                                    break;
                                }
                            }
                            // Same lookup and the same position rule as for the begin time.
                            if(secondX > 0 ){
                                bd.addEntry(new BubbleEntry(secondX, ld.getDataSetByIndex(i).getEntryForIndex(secondX).getY(), 3), i);
                            }
                        }
                    }
                }
            }

    }








}
