package com.weldelio.ble;

/**
 * Describe:设备信息回调
 */
public interface IDeviceInterface {

    /**
     * 获取设备版本信息
     */
    void onVersion(int major, int minor, int patch, int build);

    /**
     * 获取设备状态 buttonStatus 按键状态，chargeFlag 充电状态
     */
    void onStatus(int buttonStatus, int chargeFlag);

    /**
     * 获取电量信息
     */
    void onLowPowerNotify(int mDeviceBattery);

    /**
     * 初始化tmp传感器失败
     */
    void onInitSensorFailed();

}
