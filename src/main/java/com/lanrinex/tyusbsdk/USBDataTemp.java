/*
 * One shared instance, created eagerly, holds the plugged device's description and current measure
 * id as public fields that callers write directly; clear() resets every field to null or 0 so
 * nothing of the previous device remains.
 */
package com.lanrinex.tyusbsdk;

/**
 * The current USB device and measurement, read by PulseParamTen when a record is saved.
 */
public class USBDataTemp {
    private static final USBDataTemp INSTANCE = new USBDataTemp();

    public String measure_id;
    /** Probe series: 7 or 3. */
    public int device_version;
    public String device_model;
    public String hardware_version;
    public String firmware_version;
    public String alg_version;

    public static USBDataTemp getInstance() {
        return INSTANCE;
    }

    public void clear() {
        measure_id = null;
        device_version = 0;
        device_model = null;
        hardware_version = null;
        firmware_version = null;
        alg_version = null;
    }
}
