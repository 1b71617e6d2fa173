/*
 * Serializable record extending BleDeviceS with a selection flag and a public BleDevice field,
 * both left for callers to set.
 */
package com.weldelio.bean;

import com.lanrinex.pulse.fastble.data.BleDevice;
import com.lanrinex.tyusbsdk.pulse.bean.BleDeviceS;

import java.io.Serializable;

public class BleDeviceD extends BleDeviceS implements Serializable{

    public boolean selected;   //标志用户是否选中，选择测量设备使用

    public BleDevice mDevice;

}
