/*
 * Builds and shows modal prompts: single-button notices, two-option choices and a standard
 * AlertDialog. The layout-based builders inflate a layout into a Dialog themed simpleDialogStyle,
 * fill its text, wire the buttons to the caller's callback, make it non-cancelable and show it.
 * Every dialog is then added to the shared sDialogs list, and the dismiss listener set right after
 * removes it again, so the list holds the dialogs currently open. Callbacks are declared as small
 * nested interfaces.
 */
package com.lanrinex.tyusbsdk.pulse.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanrinex.zhimai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 对话框的提示
 */
public class DialogTipUtil {
    /**
     * Every dialog shown by this class is appended here and removed again when it is dismissed.
     */
    public static List<Dialog> sDialogs = new ArrayList<>();


    /**
     * 显示我知道了对话框，点击后回调
     */
    public static Dialog showIKnow(Context context, String text, final CommonCallback_I callback_i) {
        // A null context returns null with nothing shown. After hideDialog the callback fires with
        // an empty string, even when hideDialog left the dialog open.
        if (context == null) return null;
        Dialog dialog = new Dialog(context, R.style.simpleDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_i_know, null);
        TextView tv_content = view.findViewById(R.id.tv_content);
        tv_content.setText(text);
        TextView tv_i_know = view.findViewById(R.id.tv_i_know);
        tv_i_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog(dialog, context);
                if (callback_i != null) {
                    callback_i.onSuccess("");
                }
            }
        });

        dialog.setContentView(view, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Not cancelable: back and outside taps do nothing, so the button is the only way to close
        // it.
        dialog.setCancelable(false);
        dialog.show();
        // Registered after show; the dismiss listener removes it whichever path dismisses the
        // dialog, including a plain dismiss call.
        sDialogs.add(dialog);
        dialog.setOnDismissListener(d -> sDialogs.remove(d));
        return dialog;
    }

    /**
     * 显示我知道了对话框
     */
    static public Dialog showIKnow(Context context, String text) {
        // Same layout as the callback variant, but the button calls dismiss directly, with no
        // Activity check and no callback.
        Dialog dialog = new Dialog(context, R.style.simpleDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_i_know, null);
        TextView tv_content = view.findViewById(R.id.tv_content);
        tv_content.setText(text);
        TextView tv_i_know = view.findViewById(R.id.tv_i_know);
        tv_i_know.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(false);
        dialog.show();
        sDialogs.add(dialog);
        dialog.setOnDismissListener(d -> sDialogs.remove(d));
        return dialog;
    }

    public static Dialog showConnectDialog(Context context, String text, final CommonCallback_I callback_i) {
        if (context == null) return null;
        Dialog dialog = new Dialog(context, R.style.simpleDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_i_know, null);
        TextView tv_content = view.findViewById(R.id.tv_content);
        tv_content.setText(text);
        TextView tv_i_know = view.findViewById(R.id.tv_i_know);
        // Reuses the notice layout with the button relabelled; otherwise it behaves like showIKnow
        // with a callback.
        tv_i_know.setText("开始测脉");
        tv_i_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog(dialog, context);
                if (callback_i != null) {
                    callback_i.onSuccess("");
                }
            }
        });

        dialog.setContentView(view, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(false);
        dialog.show();
        sDialogs.add(dialog);
        dialog.setOnDismissListener(d -> sDialogs.remove(d));
        return dialog;
    }

    static public void show(
            Context context,
            Boolean showNegative,
            Boolean cancelable,
            String text,
            DialogInterface.OnClickListener onClickPositive,
            DialogInterface.OnClickListener onClickNegative) {

        // showNegative picks a confirm and cancel pair or a single acknowledge button. Both
        // Boolean arguments are unboxed, so neither may be null. Unlike the other builders, the
        // caller decides whether back cancels.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text);
        builder.setTitle("提示");


        builder.setInverseBackgroundForced(true);
        if (showNegative) {
            builder.setPositiveButton("确定", onClickPositive);
            builder.setNegativeButton("取消", onClickNegative);
        } else {
            builder.setPositiveButton("我知道了", onClickPositive);
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(cancelable);
        dialog.show();

        sDialogs.add(dialog);
        dialog.setOnDismissListener(d -> sDialogs.remove(d));
    }


    /**
     * leftClick and rightClick map to the tv_left and tv_right views of the layouts that use this
     * interface.
     */
    public interface OptionClickCallback_I {
        void leftClick();

        void rightClick();
    }


    /**
     * The builders here always pass an empty string as data.
     */
    public interface CommonCallback_I {
        void onSuccess(String data);
    }


    public interface DeviceSelectCallback {
        void onSuccess();
    }


    /**
     * 单手操作
     */
    public static Dialog showSingleHandDialog(Context context, final DialogTipUtil.OptionClickCallback_I callback_i) {
        // The callback runs before dismiss, and dismiss is called directly, without the Activity
        // check that hideDialog applies; callback_i must be non-null.
        if (context == null) return null;
        final Dialog dialog = new Dialog(context, R.style.simpleDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_single_hand, null);
        TextView tv_left = view.findViewById(R.id.tv_left);
        TextView tv_right = view.findViewById(R.id.tv_right);
        tv_left.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                callback_i.leftClick();
                dialog.dismiss();
            }
        });
        tv_right.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                callback_i.rightClick();
                dialog.dismiss();
            }
        });

        dialog.setContentView(view, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(false);
        dialog.show();
        sDialogs.add(dialog);
        dialog.setOnDismissListener(d -> sDialogs.remove(d));
        return dialog;
    }


    /**
     * 显示对话框
     */
    public static Dialog showSelectDialog(final Context context,
                                          String title,
                                          String text,
                                          int leftText,
                                          int rightText,
                                          final OptionClickCallback_I callback_i) {
        // leftText and rightText are string resource ids resolved by TextView.setText(int), while
        // title and text are plain strings; context must not be null.
        final Dialog dialog = new Dialog(context, R.style.simpleDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(title);
        TextView tv_content = view.findViewById(R.id.tv_content);
        tv_content.setText(text);
        TextView tv_left = view.findViewById(R.id.tv_left);
        tv_left.setText(leftText);
        TextView tv_right = view.findViewById(R.id.tv_right);
        tv_right.setText(rightText);

        tv_left.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The callback runs before hiding. If it finishes the activity, as the skip choice
                // in SuccessActivity does, the dialog is still dismissed.
                callback_i.leftClick();
                hideDialog(dialog, context);
            }
        });

        tv_right.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Mirrors the left option: callback first, then hideDialog.
                callback_i.rightClick();
                hideDialog(dialog, context);
            }
        });

        dialog.setContentView(view, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(false);
        dialog.show();
        sDialogs.add(dialog);
        dialog.setOnDismissListener(d -> sDialogs.remove(d));
        return dialog;
    }


    /**
     * 隐藏对话框
     *
     * @param dialog  对话框
     * @param context 上下文对象
     */
    private static void hideDialog(Dialog dialog, Context context) {
        // Dismisses only for a showing dialog whose context is an Activity not yet destroyed,
        // finishing or not. A non-Activity context or a destroyed activity leaves it untouched.
        if (dialog != null && dialog.isShowing() && isValidActivity(context)) {
            dialog.dismiss();
        }
    }

    /**
     * 判断Activity是否销毁了
     *
     * @param context 上下文对象
     * @return 判断结果
     */
    private static boolean isValidActivity(Context context) {
        // The application context or any other non-Activity context counts as invalid.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed();
        }
        return false;
    }


}
