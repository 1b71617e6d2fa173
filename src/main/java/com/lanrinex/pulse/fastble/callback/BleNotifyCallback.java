/*
 * Abstract notify listener on BleBaseCallback, with success and failure hooks and a hook receiving
 * changed characteristic data as raw bytes.
 */
package com.lanrinex.pulse.fastble.callback;

import com.lanrinex.pulse.fastble.exception.BleException;

public abstract class BleNotifyCallback extends BleBaseCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(final BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);

}
