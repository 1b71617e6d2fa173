/*
 * Abstract RSSI listener on BleBaseCallback: success delivers the signal strength as an int,
 * failure a BleException.
 */
package com.lanrinex.pulse.fastble.callback;

import com.lanrinex.pulse.fastble.exception.BleException;

public abstract class BleRssiCallback extends BleBaseCallback {

    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiSuccess(int rssi);

}
