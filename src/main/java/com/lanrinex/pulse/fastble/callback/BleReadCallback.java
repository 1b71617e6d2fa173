/*
 * Abstract read listener on BleBaseCallback: the success hook gets the bytes read, the failure
 * hook a BleException.
 */
package com.lanrinex.pulse.fastble.callback;

import com.lanrinex.pulse.fastble.exception.BleException;

public abstract class BleReadCallback extends BleBaseCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(final BleException exception);

}
