/*
 * Base for screens that react when the pulse device disconnects or reports a sensor fault. It
 * subscribes to the default EventBus in init, receives each BleEvent on the main thread, shows a
 * one-button notice and then runs a subclass hook. Subclasses can turn the notice off, change what
 * tapping it does (finishing the screen by default) or add work after an event; on destroy the
 * shared BleController data is cleared and the subscription and any open notice are removed.
 */
package com.lanrinex.zhimai.ui.activity;

import android.app.Dialog;
import android.util.Log;

import com.weldelio.ble.BleController;
import com.weldelio.ble.BleEvent;
import com.lanrinex.tyusbsdk.pulse.ui.BaseActivity;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.zhimai.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BleStateActivity extends BaseActivity {

    private Dialog disconnectDialog;

    @Override
    protected void init() {
        // Keeps a repeated init from registering the same subscriber twice, which EventBus
        // rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleDisconnected(BleEvent bleEvent) {

        Log.w("BleStateActivity", getClass().getSimpleName() + "onBleDisconnected");

        String msgDisconnect = "";
        if (bleEvent.type == BleEvent.TYPE_DISCONNECT) {
            // 脉冲仪拔出
            msgDisconnect = getString(R.string.device_disconnect);
        } else if (bleEvent.type == BleEvent.TYPE_SENSOR_ERROR) {
            // 脉冲仪故障
            msgDisconnect = getString(R.string.device_fault);
        }

        // The notice is skipped when a subclass returns false or the screen is stopped;
        // otherAction still runs either way.
        if (showDisconnectedDialog() && !isStopped) {
            Log.w("BleStateActivity", getClass().getSimpleName() + "isFinishing():" + isFinishing());
            Log.w("BleStateActivity", getClass().getSimpleName() + "isDestroyed():" + isDestroyed());
            // A notice still showing from an earlier event makes way for this one.
            if (disconnectDialog != null && disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
            disconnectDialog =
                    DialogTipUtil.showIKnow(this, msgDisconnect, value -> dialogClickAction());
        }
        otherAction();
    }

    /**
     * 断开后的其他处理，供子类重写
     */
    protected void otherAction() {
    }

    // 点击断开提示弹窗后的处理，子类可重写
    protected void dialogClickAction() {
        finish();
    }

    // 返回false时不显示断开提示弹窗
    protected boolean showDisconnectedDialog() {
        return true;
    }

    @Override
    protected void onDestroy() {
        /**释放BleController中的数据*/
        BleController.getInstance().clearData();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroy();
        // Keeps a notice that is still open from outliving the destroyed screen.
        if (disconnectDialog != null && disconnectDialog.isShowing()) {
            disconnectDialog.dismiss();
        }
    }

}
