/*
 * Filled by TYUsbDeviceService from a version frame and sent to the handler as message 9: yj and
 * gj come from four-byte fields, sj from a two-byte field.
 */
package com.lanrinex.tyusbsdk;

/**
 * Versions the device reports: hardware (yj), firmware (gj) and data (sj).
 */
public class TYDeviceSoftware {
    public int yjversion;
    public int gjversion;
    public int sjversion;

    public TYDeviceSoftware(int yjversion, int gjversion, int sjversion) {
        this.yjversion = yjversion;
        this.gjversion = gjversion;
        this.sjversion = sjversion;
    }
}
