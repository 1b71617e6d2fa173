package com.lanrinex.zhimai.common.util;

import android.app.Dialog;

import com.lanrinex.pulse.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class DialogTipsUtil {

    /**
     * Static, so any dialog added here stays referenced app-wide until it is removed.
     */
    public static List<Dialog> sDialogs = new ArrayList<>();



    public interface OptionClickCallback_I {
        void leftClick();

        void rightClick();
    }

    // 通用回调接口
    public interface CommonCallback_I {
        void onSuccess(String tag);
    }

    public interface DeviceSelectCallback {
        void onSuccess(BleDevice bleDevice);
    }


}
