package com.lanrinex.pulse.fastble.callback;

/**
 * Base of the operation callbacks (notify, indicate, read, write, rssi, mtu). BleManager calls
 * them on the main thread.
 */
public abstract class BleBaseCallback {
}
