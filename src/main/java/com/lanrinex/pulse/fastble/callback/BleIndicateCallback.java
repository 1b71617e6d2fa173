/*
 * Abstract indicate listener extending BleBaseCallback: subclasses implement success and failure
 * hooks and receive changed characteristic values as byte arrays.
 */
package com.lanrinex.pulse.fastble.callback;

import com.lanrinex.pulse.fastble.exception.BleException;

public abstract class BleIndicateCallback extends BleBaseCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(final BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
    
}
