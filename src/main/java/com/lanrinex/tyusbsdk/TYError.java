package com.lanrinex.tyusbsdk;

/**
 * Why a TY device could not be connected.
 */
public enum TYError {
    /** No TY device for the asked hand is plugged in. */
    DEVICE_NOT_FOUND,
    /** The user refused access to the device. */
    PERMISSION_REJECTED,
    /** The device could not be opened or its interface claimed. */
    OPEN_FAILED
}
