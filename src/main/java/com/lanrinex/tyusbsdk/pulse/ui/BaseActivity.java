/*
 * Base for activities that supply either a layout id or a content view, plus an init step, around
 * shared setup. onCreate sets the content, makes the window full screen, registers with AppManager
 * and then calls init; onDestroy unregisters. getResources pins font scaling. The
 * popupPermissionTip overloads start permission requests, and onRequestPermissionsResult passes a
 * granted first result to onPermissionGet.
 */
package com.lanrinex.tyusbsdk.pulse.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanrinex.tyusbsdk.pulse.util.AppManager;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.tyusbsdk.pulse.util.LogUtil;
import com.lanrinex.tyusbsdk.pulse.util.statusbar.StatusBarUtil;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Simple name of the runtime subclass, so log tags name the concrete activity.
     */
    protected String TAG = this.getClass().getSimpleName();

    /**
     * False between onStart and onStop, true after onStop.
     */
    protected boolean isStopped;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-zero layout id is used; otherwise the view comes from initContentView, which is
        // null by default.
        if (initLayoutResId() != 0) {
            setContentView(initLayoutResId());
        } else {
            setContentView(initContentView());
        }

        // fullscreen
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        AppManager.getAppManager().addActivity(this);
        // Called last, after the content view is set and the activity is registered, so views can
        // be looked up here.
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
    }

    protected void setOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    protected void otherSet() {

    }

    /**
     * 布局文件
     *
     * @return 布局文件id
     */
    protected abstract int initLayoutResId();

    /**
     * 页面内容
     *
     * @return 页面内容视图
     */
    protected View initContentView() {
        // Used only when initLayoutResId returns 0.
        return null;
    }

    /**
     * 页面初始化
     */
    protected abstract void init();

    protected void removeViewData() {
    }

    /**
     * 不随系统字体大小影响
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Forces fontScale to 1.0 so sp text ignores the system font size; with density 2.0,
        // scaledDensity becomes 2.0 and 14sp draws at 28px whatever the user setting.
        if (resources != null && configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            // From API 17 the resources of a configuration context are returned, and scaledDensity
            // is reset on the metrics of the original resources; older releases update the
            // existing resources in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Context configurationContext = createConfigurationContext(configuration);
                resources = configurationContext.getResources();
                displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale;
            } else {
                resources.updateConfiguration(configuration, displayMetrics);
            }
        }

        return resources;
    }

    protected void onPermissionGet(int requestCode) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, so with several permissions onPermissionGet fires if
        // the first is granted whatever the rest are; an empty array, as on a cancelled request,
        // does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGet(requestCode);
        }
    }

    /**
     * 申请权限提示
     *
     * @param permission  权限名
     * @param tips        提示文字
     * @param requestCode 请求码
     */
    protected void popupPermissionTip(final String permission, int tips, final int requestCode) {
        // The request starts only from the dialog's click listener and uses the requestCode that
        // later reaches onPermissionGet.
        DialogTipUtil.show(this, false, false,
                getString(tips), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions = new String[]{permission};
                        ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                    }
                }, null);
    }

    protected void popupPermissionTip(final ArrayList<String> permission, int tips, final int requestCode) {
        DialogTipUtil.show(this, false, false,
                getString(tips), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions = permission.toArray(new String[permission.size()]);
                        LogUtil.w(TAG, "permission:" + permission);
                        ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                    }
                }, null);
    }

    /**
     * 申请权限提示
     *
     * @param permission 权限名
     * @param tips       提示文字
     */
    protected void popupPermissionTip(final String permission, int tips) {
        // Uses request code 1, so onPermissionGet receives 1 for prompts shown through this
        // overload.
        popupPermissionTip(permission, tips, 1);
    }

    /**
     * 根布局是否随着系统窗口改变页面的 padding
     *
     * @return true,改变，false，不变
     */
    protected boolean fitSystemWindows() {
        return true;
    }

    /**
     * 状态栏是否透明
     *
     * @return true，透明，false不透明
     */
    protected boolean translucentStatus() {
        return false;
    }

    /**
     * 是否进行状态栏内容的颜色反转(白变黑、黑变白)
     *
     * @return true，进行，false不进行
     */
    protected boolean changeStatus() {
        return true;
    }

    /**
     * 设置状态栏的颜色
     *
     * @return 颜色
     */
    protected int setStatusBarColor() {
        return ContextCompat.getColor(this, android.R.color.white);
    }

    /**
     * 状态栏的设置
     *
     * @param statusExtraPadding 根布局是否随着系统窗口改变页面的 padding
     * @param isTranslucent       状态栏是否透明
     * @param color              状态栏颜色
     */
    protected void setStatus(boolean statusExtraPadding, boolean isTranslucent, int color) {
        StatusBarUtil.setRootViewFitsSystemWindows(this, statusExtraPadding);
        if (isTranslucent) StatusBarUtil.setTranslucentStatus(this);
        else StatusBarUtil.setStatusBarColor(this, color);
        // Always asks for dark status bar content. If StatusBarUtil reports failure, a 0x55000000
        // tint (black, alpha 0x55 of 0xFF) replaces the color set above.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }
    }
}
