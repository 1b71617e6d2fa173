/*
 * Wraps the BluetoothDevice a scan saw. BleManager compares devices by getMac, so two BleDevice
 * objects with the same address stand for the same device.
 */
package com.lanrinex.pulse.fastble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * A scanned device: the BluetoothDevice it was seen as.
 */
public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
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
}
