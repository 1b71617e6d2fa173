package com.weldelio.ble;

/**
 * Describe:设备信息回调
 */
public interface IDeviceInterface {

    /**
     * 获取设备版本信息
     */
    void onVersion(int hardware, int firmware, int data, int channel);

    /**
     * 获取设备状态 status 状态，battery 电量
     */
    void onStatus(int status, int battery);

    /**
     * 获取电量信息
     */
    void onLowPowerNotify(int battery);

    /**
     * 初始化tmp传感器失败
     */
    void onInitSensorFailed();

}
