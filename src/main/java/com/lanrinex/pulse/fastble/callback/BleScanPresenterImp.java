package com.lanrinex.pulse.fastble.callback;

import com.lanrinex.pulse.fastble.data.BleDevice;

/**
 * Scan hooks shared by the list-based and scan-then-connect callbacks.
 */
public interface BleScanPresenterImp {

    /**
     * Callback when scan started.
     *
     * @param success
     */
    void onScanStarted(boolean success);

    /**
     * Callback when scanning.
     *
     * @param bleDevice
     */
    void onScanning(BleDevice bleDevice);

}
