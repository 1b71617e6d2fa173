/*
 * Builds a one-off OTG tip dialog and declares three callback interfaces. The dialog fills its
 * window and can't be cancelled, so it closes only when dismissed. Its close icon only dismisses
 * it, while its confirm button dismisses it and then opens system settings. Each shown dialog
 * joins the static sDialogs list, and its dismiss listener removes it again, so the list holds
 * only dialogs still open.
 */
package com.lanrinex.zhimai.common.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinex.pulse.fastble.data.BleDevice;
import com.lanrinex.tyusbsdk.pulse.util.OnClickNoDoubleListener;
import com.lanrinex.zhimai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 提示对话框
 */
public class DialogTipsUtil {

    /**
     * Holds every dialog shown by showIKnowOtg until it is dismissed.
     */
    public static List<Dialog> sDialogs = new ArrayList<>();


    /**
     * OTG提示，点击“我知道了”打开系统设置
     */
    public static Dialog showIKnowOtg(Context context, String content) {
        Dialog dialog = new Dialog(context, R.style.simpleDialogStyle);
        // It is inflated with no parent, so the layout's own root size is dropped, and
        // setContentView below supplies the full-size params instead.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_i_know_otg, null);

        TextView tv_content = view.findViewById(R.id.tv_content);
        tv_content.setGravity(Gravity.CENTER);
        tv_content.setText(content);

        ImageView iv_close = view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
            }
        });

        TextView tv_i_know = view.findViewById(R.id.tv_i_know);
        tv_i_know.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed first, then the general system settings screen is
                // opened.
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                context.startActivity(intent);
            }
        });

        // The content fills the dialog window.
        dialog.setContentView(view, new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The back key and outside touches do not dismiss this dialog.
        dialog.setCancelable(false);
        dialog.show();
        // Added only after show succeeds. The listener on the next line removes the dialog on any
        // dismiss, whichever button or outside code closes it.
        sDialogs.add(dialog);
        dialog.setOnDismissListener(d -> sDialogs.remove(d));
        return dialog;
    }



    public interface CommonCallback_I {
        void onSuccess(String json);

    }

    /**
     * Two-option choice: leftClick is the left button, rightClick the right one.
     */
    public interface OptionClickCallback_I {
        void leftClick();

        void rightClick();
    }


    /**
     * Receives the BleDevice chosen from a device list.
     */
    public interface DeviceSelectCallback {
        void onSuccess(BleDevice bleDevice);
    }
}
