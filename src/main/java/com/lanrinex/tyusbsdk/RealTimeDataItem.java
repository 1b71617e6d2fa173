/*
 * Made by TYUsbDeviceService from each real-time frame and sent to the handler as message 7; the
 * values are already divided by 100.
 */
package com.lanrinex.tyusbsdk;

import java.util.List;

/**
 * One real-time point: the device time in ms as an integer string and the 96 filtered sensor
 * values (cun 0..31, guan 32..63, chi 64..95).
 */
public class RealTimeDataItem {
    public String time;
    public List<Float> dataArray;

    public RealTimeDataItem(String time, List<Float> dataArray) {
        this.time = time;
        this.dataArray = dataArray;
    }
}
