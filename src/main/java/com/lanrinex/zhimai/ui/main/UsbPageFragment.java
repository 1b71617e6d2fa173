/*
 * A fragment whose whole view is fragment_usb_page, inflated by Fragment from the layout id given
 * to its constructor.
 */
package com.lanrinex.zhimai.ui.main;

import androidx.fragment.app.Fragment;

import com.lanrinex.zhimai.R;

/**
 * The USB tab's page; it holds tv_otg, which the main screen looks up once this tab is chosen.
 */
public class UsbPageFragment extends Fragment {

    public UsbPageFragment() {
        super(R.layout.fragment_usb_page);
    }
}
