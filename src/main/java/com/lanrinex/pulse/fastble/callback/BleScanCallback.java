/*
 * Scan listener over BleScanPresenterImp with an empty, overridable onLeScan; finishing a scan
 * delivers a list of BleDevice.
 */
package com.lanrinex.pulse.fastble.callback;

import com.lanrinex.pulse.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback implements BleScanPresenterImp {

    public void onLeScan(BleDevice bleDevice) {

    }

    public abstract void onScanFinished(List<BleDevice> scanResultList);

}
