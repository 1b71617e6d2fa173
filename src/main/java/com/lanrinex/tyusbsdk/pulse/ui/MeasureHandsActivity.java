/*
 * Runs a two-hand pulse measurement screen. Tapping a hand button, or receiving an
 * EventTestMaiMessage, reconnects the USB device for that hand. The device's version reply then
 * triggers a server request for a measurement id and launches a flow activity for that hand. Each
 * flow's result returns through onActivityResult, which stores the hand's id and redraws the
 * buttons through updateMeasureStatus. Submit saves the ids as a combined record, fetches its
 * description, hands a PulseResult string to the shared manager and resets the screen.
 * Expired-token callbacks set retryType so getToken can repeat the interrupted request.
 */
package com.lanrinex.tyusbsdk.pulse.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.lanrinex.tyusbsdk.TYDeviceConnectCallback;
import com.lanrinex.tyusbsdk.TYDeviceSoftware;
import com.lanrinex.tyusbsdk.TYError;
import com.lanrinex.tyusbsdk.TYUsbDeviceActivity;
import com.lanrinex.tyusbsdk.USBDataTemp;
import com.lanrinex.tyusbsdk.pulse.EventTestMaiMessage;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.bean.PulseResult;
import com.lanrinex.tyusbsdk.pulse.net.HttpImpl;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.net.TokenOverDueHttpImpl;
import com.lanrinex.tyusbsdk.pulse.util.AppManager;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.tyusbsdk.pulse.util.LogUtil;
import com.lanrinex.tyusbsdk.pulse.util.OnClickNoDoubleListener;
import com.lanrinex.tyusbsdk.pulse.util.QTimeUtil;
import com.lanrinex.zhimai.R;

import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends the USB device activity: it calls the parent's connect, disconnect and command methods
 * and overrides its version, status and detach hooks.
 */
public class MeasureHandsActivity extends TYUsbDeviceActivity {

    /**
     * Names the request that getToken repeats once a new authorization value arrives; 0 means
     * none. The overdue and showError callbacks set it, and a successful id or save response
     * clears it.
     */
    private int retryType = 0;
    /**
     * Values for retryType. showResponse in getToken switches on them, and any other value,
     * including 0, repeats nothing.
     */
    private static final int RETRY_LEFT = 201;
    private static final int RETRY_RIGHT = 202;
    private static final int RETRY_SAVE = 203;

    /**
     * Request codes passed to startActivityForResult for each hand's flow, plus the result code a
     * flow returns on failure; onActivityResult matches on all three.
     */
    public static final int REQUEST_MEASURE_LEFT = 101;
    public static final int REQUEST_MEASURE_RIGHT = 102;
    public static final int RESULT_MEASURE_FAIL = 203;
    private LinearLayout backBtn;

    private TextView mTvLeft, mTvRight;
    private TextView mTvTypeLeft, mTvTypeRight;
    /**
     * Server measurement ids for each hand. Each is copied from USBDataTemp.measure_id when that
     * hand's flow returns RESULT_OK, and is null before that and after resetToMeasure. Which ids
     * are set decides the button states and the hand style in the report.
     */
    private String leftMaiId, rightMaiId;
    private TextView mTvSubmit;
    private boolean fixMode = false;

    private String currentDevice;
    /**
     * Hand of the current connection, copied from the connect callback; onDeviceReceiveVersion
     * reads it to choose getLeftUUID or getRightUUID.
     */
    private boolean isTestLeftHand = true;
    private boolean isAutoTest = false;
    private boolean isAutoTestLeftHand = true;

    @Override
    protected int initLayoutResId() {
        return R.layout.activity_measure_hands;
    }


    @Override
    protected void init() {
        backBtn = findViewById(R.id.ll_back);

        mTvLeft = findViewById(R.id.tv_left);
        mTvRight = findViewById(R.id.tv_right);

        mTvTypeLeft = findViewById(R.id.tv_type_left);
        mTvTypeRight = findViewById(R.id.tv_type_right);
        mTvSubmit = findViewById(R.id.tv_submit);

        // When the launching intent omits these extras, they default to false and to the left
        // hand.
        isAutoTest = getIntent().getBooleanExtra("autoTest", false);
        isAutoTestLeftHand = getIntent().getBooleanExtra("isAutoTestLeftHand", true);
        // Back drops the USB connection before closing, so the device is not left connected from a
        // finished screen.
        backBtn.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View view) {
                disconnectCurrentTYDevice();
                finish();
            }
        });

        // throttleFirst passes the first click and drops any further clicks for one second, so a
        // double tap does not start two save requests.
        RxView.clicks(mTvSubmit)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        submit();
                    }
                });

        // Draws the initial state, with no hand measured, and binds the hand buttons before any
        // measurement exists.
        updateMeasureStatus();

        // Pairs with the unregister in onDestroy; onReceiveMsg is then delivered on the main
        // thread.
        EventBus.getDefault().register(this);
    }

    /**
     * Connect callback bound to one hand, so a retry from its failure dialog reconnects that same
     * hand.
     */
    private class SimpleTYDeviceConnectCallback implements TYDeviceConnectCallback {
        private final boolean isLeftHand;

        public SimpleTYDeviceConnectCallback(boolean isLeft) {
            isLeftHand = isLeft;
        }

        @Override
        public void deviceConnectedSuccessCallback(String deviceName) {
            // Records the hand before sending the version request, so onDeviceReceiveVersion picks
            // the matching hand.
            isTestLeftHand = isLeftHand;
            sendDeviceVersionCommand(); // 获取设备版本信息
            sendDeviceStatusCommad(); //获取设备状态
            currentDevice = deviceName;
            // Stores a fixed model string in the shared USBDataTemp singleton.
            USBDataTemp.getInstance().device_model="D5FBAF0E145E";//设备型号
        }

        @Override
        public void deviceConnectedFailureCallback(TYError error) {
            // Skip clears the manager's measurement, notifies its skip listener if one is
            // registered, and closes this screen. Retry reconnects the same hand.
            DialogTipUtil.showSelectDialog(MeasureHandsActivity.this,
                    getString(R.string.dialog_tip_tip),
                    "无法连接脉诊设备。是否跳过脉诊？",
                    R.string.measure_skip,
                    R.string.dialog_tip_retry,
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
                            connectUSBMaiDevice(isLeftHand);
                        }
                    });
        }
    }

    /**
     * Drops any existing connection, then asks the parent to connect the device for the chosen
     * hand. On success the flow continues in SimpleTYDeviceConnectCallback and then in
     * onDeviceReceiveVersion.
     */
    private void connectUSBMaiDevice(boolean isLeftHand) {
        disconnectCurrentTYDevice();
        connectAccurateTYDevice(isLeftHand,new SimpleTYDeviceConnectCallback(isLeftHand));
    }

    @Override
    protected void onUsbDetached() {
        finish();
    }

    /**
     * Releases the device connection and the EventBus registration made in init.
     */
    @Override
    protected void onDestroy() {
        disconnectCurrentTYDevice();
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Copies the three version numbers into USBDataTemp as strings and derives device_version. A
     * yjversion above 7000 gives 7 and anything else gives 3: for example, 7100 gives 7, while
     * 7000 itself gives 3. A device_version of 7 later selects Measure3DFlowActivity in the id
     * callbacks.
     */
    @Override
    protected void onDeviceReceiveVersion(TYDeviceSoftware tySoftware) {
        USBDataTemp.getInstance().hardware_version=tySoftware.yjversion+"";
        USBDataTemp.getInstance().firmware_version=tySoftware.gjversion+"";
        USBDataTemp.getInstance().alg_version=tySoftware.sjversion+"";
        USBDataTemp.getInstance().device_version = tySoftware.yjversion > 7000 ? 7 : 3;
        // The version reply triggers the id request; the hand comes from isTestLeftHand, which the
        // connect callback set.
        if(isTestLeftHand){
            getLeftUUID();
        }else{
            getRightUUID();
        }
    }

    /**
     * The status reply requested after connecting is ignored here.
     */
    @Override
    protected void onDeviceReceiveStatus(int status) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, as on a cancelled request, counts as a denial and shows the
        // storage permission tip. requestCode is not checked, so the first result of any request
        // is used.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            popupPermissionTip(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage_2);
        }
    }

    /**
     * Asks the server for a new authorization value through check. On success the value goes into
     * HttpUtil.AuthorizationValue for later requests, and the request named by retryType is
     * repeated. On error, the dialog's retry calls getToken again, while skip finishes every
     * activity tracked by AppManager, not just this one.
     */
    private void getToken() {
        HttpUtil.getInstance().getRequestQueue(MeasureHandsActivity.this)
                .check(new HttpImpl<String>() {
                    @Override
                    public void showError(String error) {
                        DialogTipUtil.showSelectDialog(MeasureHandsActivity.this,
                                getString(R.string.dialog_tip_tip),
                                getString(R.string.measure_skip_tip_1),
                                R.string.measure_skip,
                                R.string.dialog_tip_retry,
                                new DialogTipUtil.OptionClickCallback_I() {

                                    @Override
                                    public void leftClick() {
                                        LanrinexManager.getInstance().clearMeasure();
                                        if (LanrinexManager.getInstance().getSkipInterface() != null) {
                                            LanrinexManager.getInstance().getSkipInterface().onSkip();
                                        }
                                        AppManager.getAppManager().finishAllActivity();
                                    }

                                    @Override
                                    public void rightClick() {
                                        getToken();
                                    }
                                });
                    }

                    @Override
                    public void showResponse(String response) {
                        HttpUtil.AuthorizationValue = response;
                        // A retryType of 0, or any value not listed, matches no case, so nothing
                        // is repeated.
                        switch (retryType) {

                            case RETRY_LEFT: {
                                getLeftUUID();
                                break;
                            }
                            case RETRY_RIGHT: {
                                getRightUUID();
                                break;
                            }
                            case RETRY_SAVE: {
                                saveMai();
                                break;
                            }
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful flow leaves its measurement id in USBDataTemp.measure_id, which is copied
        // into that hand's field. A failure only marks the label red and leaves the id unchanged.
        // Other result codes change no label, and updateMeasureStatus runs in every case.
        if (requestCode == REQUEST_MEASURE_LEFT) { //左手
            if (resultCode == RESULT_OK) {
                leftMaiId = USBDataTemp.getInstance().measure_id;
                fixMode = true;
                mTvTypeLeft.setText(R.string.measure_succeed_tip);
                mTvTypeLeft.setBackground(ContextCompat.getDrawable(MeasureHandsActivity.this, R.drawable.bg_green_border_3dp));

            } else if (resultCode == RESULT_MEASURE_FAIL) {
                mTvTypeLeft.setText(R.string.measure_failed_tip);
                mTvTypeLeft.setBackground(ContextCompat.getDrawable(MeasureHandsActivity.this, R.drawable.bg_red_border_3dp));
            }
            updateMeasureStatus();

        } else if (requestCode == REQUEST_MEASURE_RIGHT) {  //右手
            if (resultCode == RESULT_OK) {
                rightMaiId = USBDataTemp.getInstance().measure_id;
                fixMode = true;
                mTvTypeRight.setText(R.string.measure_succeed_tip);
                mTvTypeRight.setBackground(ContextCompat.getDrawable(MeasureHandsActivity.this, R.drawable.bg_green_border_3dp));

            } else if (resultCode == RESULT_MEASURE_FAIL) {
                mTvTypeRight.setText(R.string.measure_failed_tip);
                mTvTypeRight.setBackground(ContextCompat.getDrawable(MeasureHandsActivity.this, R.drawable.bg_red_border_3dp));
            }
            updateMeasureStatus();

        }
    }

    /**
     * Clears both ids and labels after a report is published, returning the buttons to the no-hand
     * state so a new pair can be measured.
     */
    private void resetToMeasure() {
        leftMaiId = null;
        rightMaiId = null;
        mTvTypeLeft.setText("");
        mTvTypeLeft.setBackground(null);
        mTvTypeRight.setText("");
        mTvTypeRight.setBackground(null);
        fixMode = false;
        updateMeasureStatus();
    }


    /**
     * Fetches a server id for the left measurement, stores it in USBDataTemp.measure_id, and
     * launches the flow with hand 0 under REQUEST_MEASURE_LEFT. An expired token goes through
     * getToken with RETRY_LEFT.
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
                // retryType is also set on error, although this dialog's retry button calls
                // getLeftUUID directly.
                retryType = RETRY_LEFT;
                DialogTipUtil.showSelectDialog(MeasureHandsActivity.this,
                        getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1),
                        R.string.measure_skip,
                        R.string.dialog_tip_retry,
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
            public void showResponse(final String uuid) {
                // Clearing retryType keeps a later token refresh from repeating this request.
                retryType = 0;
                USBDataTemp.getInstance().measure_id = uuid;

                // A device_version of 7 (yjversion above 7000) selects Measure3DFlowActivity; any
                // other value selects MeasureFlowActivity.
                Intent intent = new Intent(MeasureHandsActivity.this, USBDataTemp.getInstance().device_version == 7 ? Measure3DFlowActivity.class : MeasureFlowActivity.class);
                intent.putExtra("measureId", uuid);
                intent.putExtra("hand", 0);
                startActivityForResult(intent, REQUEST_MEASURE_LEFT);
            }
        });
    }

    /**
     * Right-hand counterpart of getLeftUUID, using hand 1, REQUEST_MEASURE_RIGHT and RETRY_RIGHT.
     */
    private void getRightUUID() {
        HttpUtil.getInstance().getUUID(new TokenOverDueHttpImpl<String>() {
            @Override
            public void showResponse(final String uuid) {
                retryType = 0;
                USBDataTemp.getInstance().measure_id = uuid;

                Intent intent = new Intent(MeasureHandsActivity.this, USBDataTemp.getInstance().device_version == 7 ? Measure3DFlowActivity.class : MeasureFlowActivity.class);
                intent.putExtra("measureId", uuid);
                intent.putExtra("hand", 1);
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
                DialogTipUtil.showSelectDialog(MeasureHandsActivity.this,
                        getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1),
                        R.string.measure_skip,
                        R.string.dialog_tip_retry,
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
     * Submit is enabled only once at least one id is set (see updateMeasureStatus). If one id is
     * still missing, the single-hand dialog asks first: its left option saves anyway and its right
     * option does nothing. With both ids set, the save runs at once.
     */
    private void submit() {
        if (leftMaiId == null || rightMaiId == null) {
            DialogTipUtil.showSingleHandDialog(this, new DialogTipUtil.OptionClickCallback_I() {
                @Override
                public void leftClick() {
                    saveMai();
                }

                @Override
                public void rightClick() {
                }
            });
        } else {
            saveMai();
        }
    }

    /**
     * Sends both ids, one of which can be null when the user confirmed a single-hand save. On
     * success the response is the combined record's id, which goes on to getCombinedReportDesc.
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
                DialogTipUtil.showSelectDialog(MeasureHandsActivity.this,
                        getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1),
                        R.string.measure_skip,
                        R.string.dialog_tip_retry,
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
            public void showResponse(String measureId) {
                retryType = 0;
                getCombinedReportDesc(measureId);
            }
        });
    }

    /**
     * Fetches the description of a combined record. On success it opens SuccessActivity and builds
     * a PulseResult string from the manager's URL for the id, a hand style, the current time and
     * the description. It then stores that string in the manager and resets the screen.
     */
    public void getCombinedReportDesc(final String combinedId) {
        HttpUtil.getInstance().getCombinedDesc(combinedId, new TokenOverDueHttpImpl<String>() {

            @Override
            public void overdue() {

            }

            @Override
            public void showError(String error) {
                DialogTipUtil.showSelectDialog(MeasureHandsActivity.this,
                        getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1),
                        R.string.measure_skip,
                        R.string.dialog_tip_retry,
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
            public void showResponse(String desc) {
                Intent intent = new Intent(MeasureHandsActivity.this, SuccessActivity.class);
                intent.putExtra("measureId", combinedId);
                startActivity(intent);

                String pulseUrl = LanrinexManager.getInstance().getUrl(combinedId);
                // The hand style follows which ids are set: both gives DOUBLE, only left gives
                // LEFT, only right gives RIGHT, and it stays empty when neither is set.
                String handStyle = "";
                if (leftMaiId != null && rightMaiId != null) {
                    handStyle = "DOUBLE";
                } else if (leftMaiId != null) {
                    handStyle = "LEFT";
                } else if (rightMaiId != null) {
                    handStyle = "RIGHT";
                }
                String pr = PulseResult.create(combinedId, pulseUrl, handStyle, QTimeUtil.toDatetimeStr(), desc).toString();
                LanrinexManager.getInstance().setPulseResult(pr);

                // The reset runs only after the ids have been read for the hand style, because it
                // nulls them.
                resetToMeasure();

            }
        });
    }

    /**
     * Sets the hand buttons and submit for the four combinations of set ids. With neither set,
     * both hands connect and submit is disabled. With both set, both hands are disabled and submit
     * is enabled. With exactly one set, that hand is dimmed and its tap shows a toast pointing to
     * the other hand, while the other hand connects. Click actions are bound here because they
     * differ by state.
     */
    private void updateMeasureStatus() {
        if (TextUtils.isEmpty(leftMaiId) && TextUtils.isEmpty(rightMaiId)) {
            LogUtil.w("MainActivityB updateMeasureStatus DOUBLE", "left  null");
            mTvLeft.setEnabled(true);
            mTvRight.setEnabled(true);
            leftLight();
            rightLight();
            RxView.clicks(mTvLeft)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            connectUSBMaiDevice(true);
                        }
                    });

            RxView.clicks(mTvRight)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            connectUSBMaiDevice(false);
                        }
                    });
            mTvSubmit.setEnabled(false);
        } else if (!TextUtils.isEmpty(leftMaiId) && !TextUtils.isEmpty(rightMaiId)) {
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
            RxView.clicks(mTvLeft)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            // The left hand is already measured, so tapping it shows a tip string
                            // instead of reconnecting.
                            Toast.makeText(MeasureHandsActivity.this, getString(R.string.measure_right_tip_1), Toast.LENGTH_SHORT).show();
                        }
                    });

            RxView.clicks(mTvRight)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            connectUSBMaiDevice(false);
                        }
                    });

            mTvSubmit.setEnabled(true);
        } else if (!TextUtils.isEmpty(rightMaiId)) {
            // Mirror of the left-only branch: the right hand is dimmed and answers taps with a
            // tip, while the left hand connects.
            LogUtil.w("MainActivityB updateMeasureStatus DOUBLE", "left  null");
            mTvLeft.setEnabled(true);
            mTvRight.setEnabled(true);
            leftLight();
            rightDark();

            RxView.clicks(mTvLeft)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            connectUSBMaiDevice(true);
                        }
                    });

            RxView.clicks(mTvRight)
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object o) throws Exception {
                            Toast.makeText(MeasureHandsActivity.this, getString(R.string.measure_left_tip_1), Toast.LENGTH_SHORT).show();
                        }
                    });

            mTvSubmit.setEnabled(true);
        }
    }

    /**
     * The light style (white text, filled background) marks a hand still to be measured; the dark
     * style (violet text, border background) marks a finished one.
     */
    private void leftLight() {
        mTvLeft.setTextColor(ContextCompat.getColor(MeasureHandsActivity.this, R.color.white));
        mTvLeft.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fab_orange_normal));
    }

    private void leftDark() {
        mTvLeft.setTextColor(ContextCompat.getColor(MeasureHandsActivity.this, R.color.violet));
        mTvLeft.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fab_orange_border));
    }

    private void rightLight() {
        mTvRight.setTextColor(ContextCompat.getColor(MeasureHandsActivity.this, R.color.white));
        mTvRight.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fab_orange_normal));
    }

    private void rightDark() {
        mTvRight.setTextColor(ContextCompat.getColor(MeasureHandsActivity.this, R.color.violet));
        mTvRight.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fab_orange_border));
    }

    /**
     * Lets other components start a measurement by event. Type 0 means the left hand and any other
     * type means the right; a hand whose id is already set is not measured again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventTestMaiMessage message) {

        if (message.getType() == 0) {
            if (TextUtils.isEmpty(leftMaiId)) {
                connectUSBMaiDevice(true);
            }
        } else {
            if (TextUtils.isEmpty(rightMaiId)) {
                connectUSBMaiDevice(false);
            }
        }


    }

}
