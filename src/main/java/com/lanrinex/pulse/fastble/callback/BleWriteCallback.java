/*
 * Abstract write listener on BleBaseCallback: success reports current and total counts plus the
 * bytes just written, failure a BleException.
 */
package com.lanrinex.pulse.fastble.callback;

import com.lanrinex.pulse.fastble.exception.BleException;

public abstract class BleWriteCallback extends BleBaseCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(final BleException exception);

}
