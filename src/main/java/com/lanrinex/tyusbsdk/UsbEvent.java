package com.lanrinex.tyusbsdk;

/**
 * Posted on EventBus when a measuring screen closes because the device was unplugged.
 */
public class UsbEvent {
}
