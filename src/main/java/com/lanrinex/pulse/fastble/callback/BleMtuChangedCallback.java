/*
 * Abstract MTU listener on BleBaseCallback: a failure hook with a BleException and a hook
 * receiving the MTU as an int.
 */
package com.lanrinex.pulse.fastble.callback;

import com.lanrinex.pulse.fastble.exception.BleException;

public abstract class BleMtuChangedCallback extends BleBaseCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);

}
