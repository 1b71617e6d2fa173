/*
 * A fragment whose whole view is fragment_ble_page, inflated by Fragment from the layout id given
 * to its constructor.
 */
package com.lanrinex.zhimai.ui.main;

import androidx.fragment.app.Fragment;

import com.lanrinex.zhimai.R;

/**
 * The BLE tab's page.
 */
public class BlePageFragment extends Fragment {

    public BlePageFragment() {
        super(R.layout.fragment_ble_page);
    }
}
