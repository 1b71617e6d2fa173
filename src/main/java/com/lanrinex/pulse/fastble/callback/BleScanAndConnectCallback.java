/*
 * Merges the scan hooks of BleScanPresenterImp with the connection hooks of BleGattCallback; scan
 * completion reports one BleDevice, not a list.
 */
package com.lanrinex.pulse.fastble.callback;

import com.lanrinex.pulse.fastble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback implements BleScanPresenterImp {

    public void onLeScan(BleDevice bleDevice) {

    }

    public abstract void onScanFinished(BleDevice scanResult);

}
