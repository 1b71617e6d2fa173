/*
 * Runs a two-hand pulse measurement session. The user picks Bluetooth or USB on a tab, connects a
 * device, measures the left and right hands in separate screens, then submits the pair for a
 * combined report. init runs view lookup, tab setup, a token fetch, dialog building,
 * device-listener registration and a UI reset in that order, and the reset needs the views found
 * first. leftMaiId and rightMaiId are the shared state: each is filled from an activity result,
 * decides which hand buttons are lit and active in updateMeasureStatus, and is sent by saveMai. A
 * request that reports an expired token records itself in retryType and calls getToken, and
 * getToken's success handler replays that request.
 */
package com.lanrinex.zhimai.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weldelio.bean.BleDeviceD;
import com.weldelio.ble.BleController;
import com.weldelio.ble.BleEvent;
import com.weldelio.ble.IDeviceInterface;
import com.google.android.material.tabs.TabLayout;
import com.jakewharton.rxbinding2.view.RxView;
import com.lanrinex.pulse.fastble.BleManager;
import com.lanrinex.pulse.fastble.callback.BleGattCallback;
import com.lanrinex.pulse.fastble.callback.BleScanCallback;
import com.lanrinex.pulse.fastble.data.BleDevice;
import com.lanrinex.pulse.fastble.exception.BleException;
import com.lanrinex.pulse.fastble.scan.BleScanRuleConfig;
import com.lanrinex.tyusbsdk.ResultListener;
import com.lanrinex.tyusbsdk.USBDataTemp;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.bean.PulseResult;
import com.lanrinex.tyusbsdk.pulse.net.HttpImpl;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.net.TokenOverDueHttpImpl;
import com.lanrinex.tyusbsdk.pulse.ui.MeasureHandsActivity;
import com.lanrinex.tyusbsdk.pulse.ui.SuccessActivity;
import com.lanrinex.tyusbsdk.pulse.util.AppManager;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.tyusbsdk.pulse.util.LogUtil;
import com.lanrinex.tyusbsdk.pulse.util.ProgressDialogUtil;
import com.lanrinex.tyusbsdk.pulse.util.QTimeUtil;
import com.lanrinex.tyusbsdk.pulse.util.ToastUtil;
import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.common.util.AppSizeCalUtil;
import com.lanrinex.zhimai.common.util.DialogTipsUtil;
import com.lanrinex.zhimai.ui.DeviceSAdapter;
import com.lanrinex.zhimai.ui.activity.measure.BleMeasureFlowActivity;
import com.lanrinex.zhimai.ui.activity.measure.Measure3Activity;
import com.lanrinex.zhimai.ui.main.AlphaAndScalePageTransformer;
import com.lanrinex.zhimai.ui.main.FragmentFactory;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Overrides initLayoutResId and init from BleStateActivity, and implements ResultListener with an
 * empty onResult.
 */
public class MeasureMainActivity extends BleStateActivity implements ResultListener {
    /**
     * Names the request that getToken replays after a successful token fetch. 0 means none, and in
     * that case a token success initialises the BLE controller instead. Each success handler of a
     * replayable request sets it back to 0.
     */
    private int retryType = 0;
    private static final int RETRY_LEFT = 201;
    private static final int RETRY_RIGHT = 202;
    private static final int RETRY_SAVE = 203;

    /**
     * Request codes passed to startActivityForResult; onActivityResult acts on REQUEST_ENABLE_BT
     * and the two hand codes.
     */
    public static final int REQUEST_ENABLE_BT = 100;
    public static final int REQUEST_MEASURE_LEFT = 101;
    public static final int REQUEST_MEASURE_RIGHT = 102;
    public static final int REQUEST_TO_RESULT = 103;
    /**
     * Result code a measurement screen returns for a failed hand. It shares the value 203 with
     * RETRY_SAVE, but one is compared with resultCode and the other with retryType, so they never
     * meet.
     */
    public static final int RESULT_MEASURE_FAIL = 203;
    private static final int REQUEST_PERMISSION_CODE = 106;

    /**
     * Values for connectMode, chosen by the selected tab.
     */
    public static final int CONNECT_MODE_USB = 1;
    public static final int CONNECT_MODE_BLE = 2;
    /**
     * Set only in onTabSelected. While it holds neither mode value, doConnect does nothing, and
     * the BLE-only disconnect and cancel-scan steps are skipped.
     */
    private int connectMode;

    private ImageView ivBack;

    private TextView mTvScan;
    private TextView mTvOtg;
    private TabLayout mTl;
    private ViewPager mVp;

    private ConstraintLayout mClMain;
    private ConstraintLayout mClSecond;
    private ImageView mIvBg;
    private LinearLayout mLlBack;
    private ImageView mIvDevice;
    private TextView mTvLeft;
    private TextView mTvRight;
    private TextView mTvTypeLeft;
    private TextView mTvTypeRight;
    private TextView mTvSubmit;
    private RecyclerView mRecyclerView;
    private TextView mTvConnect;
    /**
     * Device picker dialog, built once in initDeviceDialog and shown again by every scan.
     */
    private Dialog mDialog;
    /**
     * Assigned when the OTG tip is shown, and kept so that onDestroy can dismiss it.
     */
    private Dialog otgDialog;

    /**
     * Created on the first scan and reused afterwards. Until then clearDeviceSAdapter does
     * nothing.
     */
    private DeviceSAdapter mDeviceSAdapter;
    private ScaleAnimation scaleAnimation;
    private List<String> mTabTitle;
    /**
     * Permissions still missing. checkAndRequestPermissions adds to it and
     * onRequestPermissionsResult removes the ones granted.
     */
    private ArrayList<String> mMissPermissions = new ArrayList<>();

    /**
     * Either 3 or 7, set from the hardware version reported in onVersion. 3 sends hand
     * measurements to Measure3Activity and any other value to BleMeasureFlowActivity.
     */
    private int currentDeviceType = 3;

    /**
     * Measurement ids per hand, set only when that hand's screen returns RESULT_OK and cleared by
     * resetToMeasure. Null means the hand is not measured yet.
     */
    private String leftMaiId;
    private String rightMaiId;

    @Override
    protected int initLayoutResId() {
        return R.layout.activity_measure_main;
    }

    /**
     * The order is needed: resetToMeasure writes to the hand labels and buttons without null
     * checks, so initViews must run first. getToken starts asynchronously and does not block the
     * calls after it.
     */
    @Override
    protected void init() {
        initViews();
        initTab();
        getToken();
        initDeviceDialog();
        setDeviceStatusListener();
        // Starts with no hand measured. Submit is then disabled, and both hand buttons are wired
        // to fetch a new measurement id.
        resetToMeasure();
    }

    /**
     * Looks up the layout's views once and attaches the click handlers. Later code relies on these
     * fields being set.
     */
    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        mTl = findViewById(R.id.tl);
        mVp = findViewById(R.id.vp);
        mIvDevice = findViewById(R.id.iv_device);
        mTvOtg = findViewById(R.id.tv_otg);
        mTvScan = findViewById(R.id.tv_scan);
        mClMain = findViewById(R.id.cl_main);
        mClSecond = findViewById(R.id.cl_second);
        mIvBg = findViewById(R.id.iv_bg);
        mTvSubmit = findViewById(R.id.tv_submit);
        mLlBack = findViewById(R.id.ll_back);
        mTvLeft = findViewById(R.id.tv_left);
        mTvTypeLeft = findViewById(R.id.tv_type_left);
        mTvRight = findViewById(R.id.tv_right);
        mTvTypeRight = findViewById(R.id.tv_type_right);

        mTvSubmit.setOnClickListener(v -> submit());

        // The same button starts a Bluetooth scan or opens the USB measuring screen, depending on
        // the selected tab.
        mTvScan.setOnClickListener(v -> doConnect());
        // Only a BLE link is dropped here, and the scan list is emptied in either mode. This
        // handler itself does not switch the layout back.
        mLlBack.setOnClickListener(v -> {
            if (connectMode == CONNECT_MODE_BLE) {
                BleController.getInstance().disconnect();
            }
            clearDeviceSAdapter();
        });

        ivBack.setColorFilter(Color.WHITE);
        ivBack.setOnClickListener(v -> finish());
    }

    private void initTab() {
        mTabTitle = new ArrayList<>();
        mTabTitle.add(getString(R.string.device_ble));
        mTabTitle.add(getString(R.string.device_usb));

        // Scales from 1.0 to 1.2 around the label's centre over 200 ms. fillAfter keeps the
        // selected label enlarged until onTabUnselected clears the animation.
        scaleAnimation = new ScaleAnimation(1.0F
                , 1.2F, 1.0F, 1.2F,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        scaleAnimation.setFillAfter(true);
        mTl.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is the Bluetooth tab and 1 the USB tab, the same order as the entries
                // in mTabTitle. Both tabs give the scan button the same text.
                if (tab.getPosition() == 0) {
                    connectMode = CONNECT_MODE_BLE;
                    mTvScan.setText(R.string.pulse_connect2);
                } else if (tab.getPosition() == 1) {
                    connectMode = CONNECT_MODE_USB;
                    mTvScan.setText(R.string.pulse_connect2);
                    // The OTG tip listener is attached only when mTvOtg is null at this point, and
                    // the view is looked up again before that.
                    if (mTvOtg == null) {
                        mTvOtg = findViewById(R.id.tv_otg);
                        mTvOtg.setOnClickListener(v -> otgDialog = DialogTipsUtil.showIKnowOtg(MeasureMainActivity.this, getString(R.string.otg_tip_3)));
                    }
                }
                // TabView keeps its label in a private field, so it is reached by reflection
                TabLayout.TabView view = tab.view;
                try {
                    Field textViewField = view.getClass().getDeclaredField("textView");
                    textViewField.setAccessible(true);
                    TextView textView = (TextView) textViewField.get(view);
                    textView.startAnimation(scaleAnimation);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Clears the animation that fillAfter kept, so the label that lost selection goes
                // back to normal size.
                TabLayout.TabView view = tab.view;
                try {
                    Field textViewField = view.getClass().getDeclaredField("textView");
                    textViewField.setAccessible(true);
                    TextView textView = (TextView) textViewField.get(view);
                    textView.clearAnimation();
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Links tabs and pages, so swiping the pager also changes the selected tab, and the tab
        // titles come from getPageTitle below.
        mTl.setupWithViewPager(mVp);
        // Page i is built by FragmentFactory.create(i). The page count is the number of titles, so
        // two pages exist.
        mVp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return FragmentFactory.create(i);
            }

            @Override
            public int getCount() {
                return mTabTitle.size();
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return mTabTitle.get(position);
            }
        });

        // The gap between pages is 3% of the width from AppSizeCalUtil.getWidth. For example, 1080
        // gives 32.4, which the int cast cuts to a 32 px margin.
        mVp.setPageMargin((int) (AppSizeCalUtil.getWidth(this) * 0.03));
        // A limit of 3 is above the two pages that exist, so neither page is destroyed when off
        // screen.
        mVp.setOffscreenPageLimit(3);
        mVp.setPageTransformer(true, new AlphaAndScalePageTransformer());
    }

    /**
     * Fetches an authorization token. On failure the user chooses between skip and retry. Skip
     * clears the measurement state, notifies any skip listener and closes this screen; retry calls
     * getToken again.
     */
    private void getToken() {
        HttpUtil.getInstance().getRequestQueue(this).check(new HttpImpl<String>() {
            @Override
            public void showError(String error) {

                DialogTipUtil.showSelectDialog(MeasureMainActivity.this, getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1), R.string.measure_skip, R.string.dialog_tip_retry,
                        new DialogTipUtil.OptionClickCallback_I() {
                            @Override
                            public void leftClick() {
                                LanrinexManager.getInstance().clearMeasure();
                                if (LanrinexManager.getInstance().getSkipInterface() != null) {
                                    LanrinexManager.getInstance().getSkipInterface().onSkip();
                                }
                                finish();
                            }

                            @Override
                            public void rightClick() {
                                getToken();
                            }
                        });
            }

            @Override
            public void showResponse(String response) {
                // Stored in a static field of HttpUtil, where the later id, save and report
                // requests read it.
                HttpUtil.AuthorizationValue = response;
                // repeat the request that was waiting for a fresh token
                switch (retryType) {
                    case RETRY_LEFT:
                        getLeftUUID();
                        break;
                    case RETRY_RIGHT:
                        getRightUUID();
                        break;
                    case RETRY_SAVE:
                        saveMai();
                        break;
                    // No replay is pending, which holds on the first call from init, so the BLE
                    // controller is initialised here.
                    default:
                        BleController.getInstance().init(getApplication());
                        break;
                }
            }
        });
    }

    /**
     * Builds the scan-result dialog a single time; scan later fills its list through setDialogData
     * and shows it. The dialog is not cancelable, so the user leaves it only through the cancel
     * icon or the connect button.
     */
    private void initDeviceDialog() {
        mDialog = new Dialog(MeasureMainActivity.this, R.style.simpleDialogStyle);
        View view = LayoutInflater.from(MeasureMainActivity.this).inflate(R.layout.layout_device_choose, null);
        ImageView iv_cancel = view.findViewById(R.id.iv_cancel);
        iv_cancel.setColorFilter(ContextCompat.getColor(MeasureMainActivity.this, R.color.gray));
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In BLE mode the running scan is stopped first. In either mode the list and
                // selection are emptied before the dialog closes.
                if (connectMode == CONNECT_MODE_BLE) {
                    BleController.getInstance().cancelScan();
                }
                clearDeviceSAdapter();
                mDialog.dismiss();
            }
        });
        mRecyclerView = view.findViewById(R.id.recycler);
        mTvConnect = view.findViewById(R.id.tv_connect);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MeasureMainActivity.this));
        mDialog.setContentView(view);
        mDialog.setCancelable(false);
    }

    /**
     * Registers callbacks with the BLE controller singleton. Status and version replies feed each
     * other: a status reply with no version known yet asks for the version, and a version reply
     * asks for status again.
     */
    private void setDeviceStatusListener() {
        BleController.getInstance().setIBLEInterface(new IDeviceInterface() {

            @Override
            public void onStatus(int status, int battery) {
                if (BleController.getInstance().getYjversion() == 0) {
                    BleController.getInstance().getVersion();
                }
            }

            @Override
            public void onVersion(int hardware,
                                  int firmware, int data, int channel) {
                // Logs the hardware, firmware and data version numbers. The channel value is not
                // used.
                LogUtil.w("MainActivity", "硬件版本:" + hardware + "," + "固件版本:" + firmware + "," + "数据版本:" + data);
                BleController.getInstance().getStatus();
                // A hardware value above 7000 selects type 7 and its image. Anything else,
                // including exactly 7000, selects type 3. For example, 7100 gives 7 and 3200 gives
                // 3. The controller is told the type, and getLeftUUID and getRightUUID later pick
                // the measuring screen from it.
                if (hardware > 7000) {
                    mIvDevice.setImageResource(R.drawable.device_7);
                    currentDeviceType = 7;
                    BleController.getInstance().setConnectedDeviceType(currentDeviceType);
                } else {
                    currentDeviceType = 3;
                    BleController.getInstance().setConnectedDeviceType(currentDeviceType);
                    mIvDevice.setImageResource(R.drawable.device_3);
                }
                mIvDevice.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLowPowerNotify(int battery) {
                String msg = getString(R.string.device_low_power_1);
                if (AppManager.getAppManager().currentActivity() instanceof Measure3Activity) {
                    LogUtil.w("MainActivity", "Measure3Activity need not tip");
                } else {
                    DialogTipUtil.showIKnow(AppManager.getAppManager().currentActivity(), msg);
                    LogUtil.w("MainActivity", "tip power:" + msg);
                }
            }

            @Override
            public void onInitSensorFailed() {
                // The dialog is shown here only if this activity is in front. Other screens learn
                // of the sensor failure through BleEvent.TYPE_SENSOR_ERROR.
                if (AppManager.getAppManager().currentActivity() instanceof MeasureMainActivity) {
                    DialogTipUtil.showIKnow(MeasureMainActivity.this, getString(R.string.device_fault));
                } else {
                    EventBus.getDefault().post(new BleEvent(BleEvent.TYPE_SENSOR_ERROR));
                }
            }

        });
    }

    /**
     * BLE mode goes through scan rules, permission checks and scanning. USB mode opens
     * MeasureHandsActivity with plain startActivity, so that path returns no result to
     * onActivityResult here.
     */
    private void doConnect() {
        if (connectMode == CONNECT_MODE_BLE) {
            setScanRule();
        } else if (connectMode == CONNECT_MODE_USB) {
            Intent intent = new Intent(this, MeasureHandsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Limits the scan to the controller's service UUID and a device-name rule built from "TY". The
     * timeout is the largest int, so in practice a scan ends through the cancelScan calls made on
     * device pick, on cancel or on connect start.
     */
    private void setScanRule() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setServiceUuids(new UUID[]{UUID.fromString(BleController.DEV_SERVICE_UUID)})
                .setDeviceName(true, "TY")
                .setScanTimeOut(Integer.MAX_VALUE)
                .build();

        // The rule has to be in place before scanning. checkAndRequestPermissions reaches scan()
        // once the needed permissions are held.
        BleManager.getInstance().initScanRule(scanRuleConfig);

        checkAndRequestPermissions();
    }

    /**
     * Below API 23 there are no runtime permissions, so scanning starts at once. API 23 to 30 need
     * only fine location. API 31 and up also need BLUETOOTH_SCAN, and when that one is missing,
     * BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE are requested with it.
     */
    private void checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            scan();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The list is kept across calls, and onRequestPermissionsResult reads it to
                    // see what is still denied.
                    mMissPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    popupPermissionTip(mMissPermissions, R.string.permission_ble, REQUEST_PERMISSION_CODE);
                } else {
                    scan();
                }
            } else {
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        mMissPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        mMissPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
                        mMissPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                        mMissPermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                    }

                    LogUtil.w(TAG, "mMissPermissions:" + mMissPermissions);
                    popupPermissionTip(mMissPermissions, R.string.permission_ble_1, REQUEST_PERMISSION_CODE);
                } else {
                    scan();
                }
            }
        }
    }

    /**
     * An empty result array, which Android delivers when the request is interrupted, is ignored.
     * Granted permissions are removed from mMissPermissions. If any remain, a toast explains and
     * the request is made again; otherwise scanning starts. Example: on API 31 with location
     * granted and BLUETOOTH_SCAN denied, the list still holds BLUETOOTH_SCAN, so the
     * permission_ble_1 toast shows and checkAndRequestPermissions runs again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length == 0)
            return;
        if (requestCode == REQUEST_PERMISSION_CODE) {
            for (int i = grantResults.length - 1; i >= 0; i--) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mMissPermissions.remove(permissions[i]);
                }
            }
            // Location is checked first, so when both location and scan are denied only the
            // location toast appears.
            if (!mMissPermissions.isEmpty()) {
                if (mMissPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this, getString(R.string.ble_permission_disabled), Toast.LENGTH_SHORT).show();
                } else if (mMissPermissions.contains(Manifest.permission.BLUETOOTH_SCAN)) {
                    Toast.makeText(this, getString(R.string.permission_ble_1), Toast.LENGTH_SHORT).show();
                }
                checkAndRequestPermissions();
            } else {
                scan();
            }
        }
    }

    /**
     * Creates the adapter if it does not exist yet. It then scans and opens the device dialog, or,
     * when Bluetooth is off, asks the system to enable it; a RESULT_OK from that request calls
     * scan again.
     */
    private void scan() {
        if (mDeviceSAdapter == null) {
            mDeviceSAdapter = new DeviceSAdapter();
        }

        if (BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    // Every new scan starts with an empty list and no selection.
                    clearDeviceSAdapter();
                }

                @Override
                public void onLeScan(BleDevice bleDevice) {
                    super.onLeScan(bleDevice);
                }

                // Each reported device is wrapped and appended. The dialog shows this same
                // adapter, so entries appear as they arrive.
                @Override
                public void onScanning(BleDevice bleDevice) {
                    BleDeviceD device = new BleDeviceD();
                    device.mDevice = bleDevice;
                    mDeviceSAdapter.addData(device);
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {

                }
            });
            // The dialog opens with position -1, meaning nothing selected. Picking a device stops
            // the scan and then connects to it.
            setDialogData(mDeviceSAdapter, -1, new DialogTipsUtil.DeviceSelectCallback() {
                @Override
                public void onSuccess(BleDevice bleDevice) {
                    BleManager.getInstance().cancelScan();
                    connectDevice(bleDevice);
                }
            });
        } else {
            enableBLE();
        }
    }

    /**
     * On API 31 and up, the enable request needs BLUETOOTH_CONNECT. Without it this returns
     * silently and the user sees no system prompt.
     */
    private void enableBLE() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Handles the Bluetooth-enable result and the two hand results. On RESULT_OK a hand's id comes
     * from USBDataTemp in USB mode, or from the controller's current uuid in BLE mode. That uuid
     * was set by getLeftUUID or getRightUUID just before the measuring screen started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                scan();
            } else {
                Toast.makeText(this, R.string.ble_unable, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_MEASURE_LEFT) {
            if (resultCode == RESULT_OK) {
                if (connectMode == CONNECT_MODE_USB) {
                    leftMaiId = USBDataTemp.getInstance().measure_id;
                } else if (connectMode == CONNECT_MODE_BLE) {
                    leftMaiId = BleController.getInstance().getUuid();
                }
                mTvTypeLeft.setText(R.string.measure_succeed_tip);
                mTvTypeLeft.setBackground(ContextCompat.getDrawable(MeasureMainActivity.this, R.drawable.bg_green_border_3dp));

            } else if (resultCode == RESULT_MEASURE_FAIL) {
                mTvTypeLeft.setText(R.string.measure_failed_tip);
                mTvTypeLeft.setBackground(ContextCompat.getDrawable(MeasureMainActivity.this, R.drawable.bg_red_border_3dp));
            }
            // Runs for every result code, a cancel included. The hand buttons are therefore wired
            // again each time a measuring screen returns.
            updateMeasureStatus();
        } else if (requestCode == REQUEST_MEASURE_RIGHT) {
            if (resultCode == RESULT_OK) {
                if (connectMode == CONNECT_MODE_USB) {
                    rightMaiId = USBDataTemp.getInstance().measure_id;
                } else if (connectMode == CONNECT_MODE_BLE) {
                    rightMaiId = BleController.getInstance().getUuid();
                }
                mTvTypeRight.setText(R.string.measure_succeed_tip);
                mTvTypeRight.setBackground(ContextCompat.getDrawable(MeasureMainActivity.this, R.drawable.bg_green_border_3dp));
            } else if (resultCode == RESULT_MEASURE_FAIL) {
                mTvTypeRight.setText(R.string.measure_failed_tip);
                mTvTypeRight.setBackground(ContextCompat.getDrawable(MeasureMainActivity.this, R.drawable.bg_red_border_3dp));
            }
            updateMeasureStatus();
        }
    }

    /**
     * Connects to the picked device. A progress dialog covers the attempt. A failure reports the
     * error and scans again, which reopens the device dialog through setDialogData. A success
     * switches to the second layout and stores the device and connected flag in the controller.
     */
    @SuppressLint("MissingPermission")
    private void connectDevice(BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                ProgressDialogUtil.show(MeasureMainActivity.this, getString(R.string.ble_connecting));
                BleController.getInstance().cancelScan();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                ProgressDialogUtil.close();
                ToastUtil.show(MeasureMainActivity.this, R.string.ble_connect_failed);
                BleController.getInstance().setConnected(false);
                clearDeviceSAdapter();
                scan();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                ProgressDialogUtil.close();
                mClMain.setVisibility(View.GONE);
                mClSecond.setVisibility(View.VISIBLE);
                mIvBg.setVisibility(View.GONE);
                BleController.getInstance().setBleDevice(bleDevice);
                BleController.getInstance().setConnected(true);
                // Status is requested 400 ms later through getDeviceState, after the layout switch
                // and the device bookkeeping above.
                getDeviceState();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // On disconnect the device type goes back to -1, the UI returns to the main
                // layout, and both hand ids are cleared through resetUI. The user is told here if
                // this activity is in front and not finishing. Otherwise BleEvent.TYPE_DISCONNECT is posted for
                // other screens.
                BleController.getInstance().recycle();
                ProgressDialogUtil.close();
                BleController.getInstance().setConnectedDeviceType(-1);
                BleController.getInstance().setConnected(false);
                clearDeviceSAdapter();
                resetUI();
                if (AppManager.getAppManager().currentActivity() != null) {
                    if (AppManager.getAppManager().currentActivity() instanceof MeasureMainActivity && !isFinishing()) {
                        DialogTipUtil.showIKnow(MeasureMainActivity.this, getString(R.string.device_disconnect));
                    } else {
                        EventBus.getDefault().post(new BleEvent(BleEvent.TYPE_DISCONNECT));
                    }
                } else {
                    EventBus.getDefault().post(new BleEvent(BleEvent.TYPE_DISCONNECT));
                }
            }
        });
    }

    /**
     * Posts one status request with a 400 ms delay. Nothing repeats it from here.
     */
    private void getDeviceState() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BleController.getInstance().getStatus();
            }
        }, 400);
    }

    /**
     * Binds the adapter and initial selection to the dialog list, wires the connect button and
     * shows the dialog. The connect button refuses when nothing is selected (-1) or the list is
     * empty. Otherwise it passes the selected entry's device to callback and closes the dialog.
     * Example: selection 2 among three scanned devices passes the third one.
     */
    private void setDialogData(DeviceSAdapter adapter, int selectPosition, DialogTipsUtil.DeviceSelectCallback callback) {
        if (adapter == null) {
            return;
        }
        adapter.setRecycler(mRecyclerView);
        adapter.setPosition(selectPosition);
        mTvConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int posClick = adapter.getPosition();
                if (posClick == -1) {
                    Toast.makeText(MeasureMainActivity.this, getString(R.string.device_select_one), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (adapter.getData().isEmpty()) {
                    Toast.makeText(MeasureMainActivity.this, getString(R.string.device_scan_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                callback.onSuccess(adapter.getData().get(posClick).mDevice);
                mDialog.dismiss();
                // Only USB mode switches layouts here. BLE mode switches in onConnectSuccess, once
                // the link is up.
                if (connectMode == CONNECT_MODE_USB) {
                    mClMain.setVisibility(View.GONE);
                    mIvBg.setVisibility(View.GONE);
                    mClSecond.setVisibility(View.VISIBLE);
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
        mDialog.show();
    }


    /**
     * Does nothing before the first scan creates the adapter. Entries and selection are reset
     * together, so the connect button never reads a position into an emptied list.
     */
    private void clearDeviceSAdapter() {
        if (mDeviceSAdapter != null && mDeviceSAdapter.getData() != null) {
            mDeviceSAdapter.getData().clear();
            mDeviceSAdapter.setPosition(-1);
            mDeviceSAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the screen to the first layout after a disconnect. Image resource 0 removes the
     * device picture, and the USB temp data is cleared as well. The null checks let it run even if
     * views were not found.
     */
    private void resetUI() {
        if (mIvDevice != null) {
            mIvDevice.setImageResource(0);
        }

        USBDataTemp.getInstance().clear();

        if (mClMain != null) {
            mClMain.setVisibility(View.VISIBLE);
        }

        if (mClSecond != null) {
            mClSecond.setVisibility(View.GONE);
        }
        if (mIvBg != null) {
            mIvBg.setVisibility(View.VISIBLE);
        }
        resetToMeasure();
    }

    /**
     * Forgets both hand ids and blanks their status labels, then recomputes the buttons. It uses
     * the views without null checks, so it must run after initViews.
     */
    private void resetToMeasure() {
        leftMaiId = null;
        rightMaiId = null;
        mTvTypeLeft.setText("");
        mTvTypeLeft.setBackground(null);
        mTvTypeRight.setText("");
        mTvTypeRight.setBackground(null);
        updateMeasureStatus();
    }

    /**
     * Chooses among four cases by which hand ids are set. Both set: the hand buttons are disabled
     * and dimmed, and submit is enabled. One set: that hand's button is dimmed but only shows a
     * toast when tapped, the other is lit and starts its measurement, and submit stays enabled for
     * a single-hand submission. Neither set: both are lit and start measurements, and submit is
     * disabled. throttleFirst passes the first tap in each one-second window, so a double tap
     * starts one id request.
     */
    @SuppressLint("CheckResult")
    private void updateMeasureStatus() {
        if (!TextUtils.isEmpty(leftMaiId) && !TextUtils.isEmpty(rightMaiId)) {
            mTvLeft.setEnabled(false);
            mTvRight.setEnabled(false);
            leftDark();
            rightDark();
            mTvSubmit.setEnabled(true);
        } else if (!TextUtils.isEmpty(leftMaiId)) {
            mTvLeft.setEnabled(true);
            mTvRight.setEnabled(true);
            leftDark();
            rightLight();
            RxView.clicks(mTvLeft).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            Toast.makeText(MeasureMainActivity.this, getString(R.string.measure_right_tip_1), Toast.LENGTH_SHORT).show();
                        }
                    });
            RxView.clicks(mTvRight).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            getRightUUID();
                        }
                    });
            mTvSubmit.setEnabled(true);
        } else if (!TextUtils.isEmpty(rightMaiId)) {
            LogUtil.w("MainActivityB updateMeasureStatus DOUBLE", "left  null");
            mTvLeft.setEnabled(true);
            mTvRight.setEnabled(true);
            leftLight();
            rightDark();
            RxView.clicks(mTvLeft).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            getLeftUUID();
                        }
                    });
            RxView.clicks(mTvRight).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            Toast.makeText(MeasureMainActivity.this, getString(R.string.measure_left_tip_1), Toast.LENGTH_SHORT).show();
                        }
                    });
            mTvSubmit.setEnabled(true);
        } else {
            LogUtil.w("MainActivityB updateMeasureStatus DOUBLE", "left  null");
            mTvLeft.setEnabled(true);
            mTvRight.setEnabled(true);
            leftLight();
            rightLight();
            RxView.clicks(mTvLeft).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            getLeftUUID();
                        }
                    });
            RxView.clicks(mTvRight).throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            getRightUUID();
                        }
                    });
            mTvSubmit.setEnabled(false);
        }
    }

    /**
     * The lit style (white text, filled background) marks a hand still to measure, and the dark
     * style (violet text, bordered background) marks a measured one.
     */
    private void leftLight() {
        mTvLeft.setTextColor(ContextCompat.getColor(this, R.color.white));
        mTvLeft.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fab_orange_normal));
    }

    private void leftDark() {
        mTvLeft.setTextColor(ContextCompat.getColor(this, R.color.violet));
        mTvLeft.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fab_orange_border));
    }

    private void rightLight() {
        mTvRight.setTextColor(ContextCompat.getColor(this, R.color.white));
        mTvRight.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fab_orange_normal));
    }

    private void rightDark() {
        mTvRight.setTextColor(ContextCompat.getColor(this, R.color.violet));
        mTvRight.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fab_orange_border));
    }


    /**
     * Asks the server for a new measurement id for the left hand. An expired token records
     * RETRY_LEFT and fetches a token, and that success calls this again. Other errors offer skip
     * or retry. Success stores the id and hand in the controller and starts the measuring screen
     * for a result.
     */
    private void getLeftUUID() {
        HttpUtil.getInstance().getUUID(new TokenOverDueHttpImpl<String>() {
            @Override
            public void overdue() {
                retryType = RETRY_LEFT;
                getToken();
            }

            @Override
            public void showError(String error) {
                retryType = RETRY_LEFT;
                DialogTipUtil.showSelectDialog(MeasureMainActivity.this, getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1), R.string.measure_skip, R.string.dialog_tip_retry,
                        new DialogTipUtil.OptionClickCallback_I() {
                            @Override
                            public void leftClick() {
                                LanrinexManager.getInstance().clearMeasure();
                                if (LanrinexManager.getInstance().getSkipInterface() != null) {
                                    LanrinexManager.getInstance().getSkipInterface().onSkip();
                                }
                                finish();
                            }

                            @Override
                            public void rightClick() {
                                getLeftUUID();
                            }
                        });
            }

            @Override
            public void showResponse(String response) {
                // Cleared so that a later token refresh does not replay this request.
                retryType = 0;
                BleController.getInstance().setUuid(response);
                BleController.getInstance().setHand(BleController.HAND_LEFT);
                // Device type 3 opens Measure3Activity. Any other value, such as 7, opens
                // BleMeasureFlowActivity.
                Intent intent = new Intent(MeasureMainActivity.this, currentDeviceType == 3 ? Measure3Activity.class : BleMeasureFlowActivity.class);
                intent.putExtra("measureId", response);
                intent.putExtra("hand", BleController.HAND_LEFT);
                startActivityForResult(intent, REQUEST_MEASURE_LEFT);
            }
        });
    }

    /**
     * Same flow as getLeftUUID for the right hand, with RETRY_RIGHT and REQUEST_MEASURE_RIGHT.
     */
    private void getRightUUID() {
        HttpUtil.getInstance().getUUID(new TokenOverDueHttpImpl<String>() {
            @Override
            public void showResponse(String response) {
                retryType = 0;
                BleController.getInstance().setUuid(response);
                BleController.getInstance().setHand(BleController.HAND_RIGHT);
                Intent intent = new Intent(MeasureMainActivity.this, currentDeviceType == 3 ? Measure3Activity.class : BleMeasureFlowActivity.class);
                intent.putExtra("measureId", response);
                intent.putExtra("hand", BleController.HAND_RIGHT);
                startActivityForResult(intent, REQUEST_MEASURE_RIGHT);
            }

            @Override
            public void overdue() {
                retryType = RETRY_RIGHT;
                getToken();
            }

            @Override
            public void showError(String error) {
                retryType = RETRY_RIGHT;
                DialogTipUtil.showSelectDialog(MeasureMainActivity.this, getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1), R.string.measure_skip, R.string.dialog_tip_retry,
                        new DialogTipUtil.OptionClickCallback_I() {
                            @Override
                            public void leftClick() {
                                LanrinexManager.getInstance().clearMeasure();
                                if (LanrinexManager.getInstance().getSkipInterface() != null) {
                                    LanrinexManager.getInstance().getSkipInterface().onSkip();
                                }
                                finish();
                            }

                            @Override
                            public void rightClick() {
                                getRightUUID();
                            }
                        });
            }
        });
    }

    /**
     * With both ids present the pair is saved at once. Otherwise the user confirms a single-hand
     * submission: the dialog's left option saves, and the right option does nothing.
     * updateMeasureStatus disables the button while neither id is set.
     */
    private void submit() {
        if (leftMaiId != null && rightMaiId != null) {
            saveMai();
        } else {
            DialogTipUtil.showSingleHandDialog(MeasureMainActivity.this, new DialogTipUtil.OptionClickCallback_I() {
                @Override
                public void leftClick() {
                    saveMai();
                }

                @Override
                public void rightClick() {

                }
            });
        }
    }

    /**
     * Sends both ids, one of which may be null for a single hand, to be combined. The success
     * response is used as the combined id for getCombinedReportDesc. An expired token records
     * RETRY_SAVE so that getToken replays the save.
     */
    private void saveMai() {
        HttpUtil.getInstance().saveCombined(leftMaiId, rightMaiId, new TokenOverDueHttpImpl<String>() {
            @Override
            public void overdue() {
                retryType = RETRY_SAVE;
                getToken();
            }

            @Override
            public void showError(String error) {
                retryType = RETRY_SAVE;
                DialogTipUtil.showSelectDialog(MeasureMainActivity.this, getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1), R.string.measure_skip, R.string.dialog_tip_retry,
                        new DialogTipUtil.OptionClickCallback_I() {
                            @Override
                            public void leftClick() {
                                LanrinexManager.getInstance().clearMeasure();
                                if (LanrinexManager.getInstance().getSkipInterface() != null) {
                                    LanrinexManager.getInstance().getSkipInterface().onSkip();
                                }
                                finish();
                            }

                            @Override
                            public void rightClick() {
                                saveMai();
                            }
                        });
            }

            @Override
            public void showResponse(String response) {
                retryType = 0;
                getCombinedReportDesc(response);
            }
        });
    }


    /**
     * Fetches the report for combinedId. On success it opens SuccessActivity, builds a PulseResult
     * from the combined id, its URL, the hand style, the current time and the response, then
     * stores its string form and resets for a new measurement. retryType is not set here, and
     * overdue takes no action.
     */
    public void getCombinedReportDesc(final String combinedId) {
        HttpUtil.getInstance().getCombinedDesc(combinedId, new TokenOverDueHttpImpl<String>() {
            @Override
            public void overdue() {
            }

            @Override
            public void showError(String error) {
                DialogTipUtil.showSelectDialog(MeasureMainActivity.this, getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1), R.string.measure_skip, R.string.dialog_tip_retry,
                        new DialogTipUtil.OptionClickCallback_I() {
                            @Override
                            public void leftClick() {
                                LanrinexManager.getInstance().clearMeasure();
                                if (LanrinexManager.getInstance().getSkipInterface() != null) {
                                    LanrinexManager.getInstance().getSkipInterface().onSkip();
                                }
                                finish();
                            }

                            @Override
                            public void rightClick() {
                                getCombinedReportDesc(combinedId);
                            }
                        });
            }

            @Override
            public void showResponse(String response) {
                Intent intent = new Intent(MeasureMainActivity.this, SuccessActivity.class);
                intent.putExtra("measureId", combinedId);
                startActivity(intent);
                String pulseUrl = LanrinexManager.getInstance().getUrl(combinedId);

                // Example: only a left id gives "LEFT", and both ids give "DOUBLE". The empty
                // default remains only when neither id is set.
                String handStyle = "";
                if (leftMaiId != null && rightMaiId != null) {
                    handStyle = "DOUBLE";
                } else if (leftMaiId != null) {
                    handStyle = "LEFT";
                } else if (rightMaiId != null) {
                    handStyle = "RIGHT";
                }
                String pr = PulseResult.create(combinedId, pulseUrl, handStyle, QTimeUtil.toDatetimeStr(), response).toString();
                LanrinexManager.getInstance().setPulseResult(pr);
                // Clearing the ids after the result is stored also disables submit again, through
                // updateMeasureStatus.
                resetToMeasure();
            }
        });
    }

    /**
     * Dismisses both dialogs before the window goes away, then drops an active BLE link and
     * unregisters from EventBus if registered.
     */
    @Override
    protected void onDestroy() {
        if (mDialog != null)
            mDialog.dismiss();
        if (otgDialog != null) {
            otgDialog.dismiss();
        }
        super.onDestroy();
        if (BleController.getInstance().isConnected()) {
            BleController.getInstance().disconnect();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Required by ResultListener; this screen does nothing with the callback.
     */
    @Override
    public void onResult(String pr, String measureId, String reportData) {
    }
}
