/*
 * Event wrapper for an int type; the constructor accepts any int, not only the two TYPE constants.
 */
package com.weldelio.ble;

public class BleEvent {

    //蓝牙断开
    public static final int TYPE_DISCONNECT = 1;

    //光纤传感器异常
    public static final int TYPE_SENSOR_ERROR = 2;

    public int type;

    public BleEvent(int type) {
        this.type = type;
    }
}
