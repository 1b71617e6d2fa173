package com.lanrinex.pulse.fastble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * A scanned device: the BluetoothDevice with the signal strength it was seen at.
 */
public class BleDevice {

    private final BluetoothDevice device;
    private final int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The advertised name; null when the device has none.
     */
    @SuppressLint("MissingPermission")
    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }
}
