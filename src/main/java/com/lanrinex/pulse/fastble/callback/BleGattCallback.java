/*
 * Abstract connection listener: it extends Android's BluetoothGattCallback, so a single object can
 * take the platform's GATT events as well as the four lifecycle hooks it declares for connect
 * start, failure, success and disconnect. Subclasses must implement all four.
 */
package com.lanrinex.pulse.fastble.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;

import com.lanrinex.pulse.fastble.data.BleDevice;
import com.lanrinex.pulse.fastble.exception.BleException;

/**
 * The basic gatt callback which will receive callback about change of gatt.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleGattCallback extends BluetoothGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status);
}
