/*
 * Starts false, so no row is chosen until the adapter sets one.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

/**
 * Base bean of a device in a choice list; the list's adapter keeps selected in step with its
 * chosen row.
 */
public class BleDeviceS {
    public boolean selected;
}
