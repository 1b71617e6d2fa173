/*
 * Makes a new tab page on every call; any position other than 0, e.g. 1 or 5, gives the USB page.
 */
package com.lanrinex.zhimai.ui.main;

import androidx.fragment.app.Fragment;

/**
 * The pages of the main screen's tabs: 0 is the BLE page, 1 the USB page.
 */
public class FragmentFactory {

    public static Fragment create(int position) {
        return position == 0 ? new BlePageFragment() : new UsbPageFragment();
    }
}
