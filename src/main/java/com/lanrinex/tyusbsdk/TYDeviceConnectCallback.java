/*
 * TYUsbDeviceService stores the callback of each connect and calls the failure method with the
 * TYError that ended the attempt.
 */
package com.lanrinex.tyusbsdk;

/**
 * Result of connectDefaultTYDevice / connectAccurateTYDevice, called on the main thread.
 */
public interface TYDeviceConnectCallback {
    void deviceConnectedSuccessCallback(String deviceName);

    void deviceConnectedFailureCallback(TYError error);
}
