/*
 * Runs one pulse measurement from a BLE device and uploads its result. init binds the views,
 * registers a listener on the BleController singleton and posts startMeasure. That listener drives
 * the GradientView and Pulse3View animations and routes each outcome. A result is packed into
 * mPulseParam and sent by saveReport, which finishes with RESULT_OK on success, offers skip or
 * retry on error, and on token expiry goes through getToken and sends again. Failure and timeout
 * finish with RESULT_MEASURE_FAIL after a dialog. Cancel, from the button or the back key, goes
 * through the controller and ends in onCancelMeasure.
 */
package com.lanrinex.zhimai.ui.activity.measure;

import android.Manifest;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresPermission;

import com.weldelio.bean.SanBuJiuHou;
import com.weldelio.ble.BleController;
import com.weldelio.ble.IMeasureListener;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.bean.PulseCharacter;
import com.lanrinex.tyusbsdk.pulse.bean.PulseFigure;
import com.lanrinex.tyusbsdk.pulse.bean.PulseParam;
import com.lanrinex.tyusbsdk.pulse.bean.Pulsebean;
import com.lanrinex.tyusbsdk.pulse.bean.TotalPulse;
import com.lanrinex.tyusbsdk.pulse.net.HttpImpl;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.net.TokenOverDueHttpImpl;
import com.lanrinex.tyusbsdk.pulse.util.AppManager;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.tyusbsdk.pulse.util.LogUtil;
import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.ui.activity.BleStateActivity;
import com.lanrinex.zhimai.ui.widget.GradientView;
import com.lanrinex.zhimai.ui.widget.Pulse3View;

import java.util.ArrayList;
import java.util.Arrays;

public class Measure3Activity extends BleStateActivity {

    /**
     * Result code handed back on failure or timeout; the caller gets RESULT_OK only after a
     * successful upload, and nothing is set on cancel or skip.
     */
    private static final int RESULT_MEASURE_FAIL = 203;

    TextView mTvHand;
    ImageView mIc;
    RelativeLayout mRl;
    ImageView mIvCancel;
    Pulse3View mPv;
    GradientView mGv;
    TextView mTvCun;
    TextView mTvGuan;
    TextView mTvChi;

    /**
     * Built once per result in uploadResult; a retry from the error dialog or after a token
     * refresh resends this same object rather than rebuilding it.
     */
    private PulseParam mPulseParam;

    /**
     * Read from the controller in init and used only to pick the left-hand or right-hand title.
     */
    private int hand;

    @Override
    protected int initLayoutResId() {
        return R.layout.activity_measure3;
    }

    @Override
    protected void init() {
        super.init();
        mTvHand = findViewById(R.id.tv_hand);
        mIc = findViewById(R.id.ic);
        mRl = findViewById(R.id.rl);
        mIvCancel = findViewById(R.id.iv_cancel);
        mPv = findViewById(R.id.pv);
        mGv = findViewById(R.id.gv);
        mTvCun = findViewById(R.id.tv_cun);
        mTvGuan = findViewById(R.id.tv_guan);
        mTvChi = findViewById(R.id.tv_chi);
        // Keeps the display awake for as long as this screen is shown, so the measurement is not
        // interrupted by the screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Posted so it runs after layout, when getWidth returns the real width; read during init
        // it would be 0 and the container would collapse. Setting height to width makes the
        // container square.
        mRl.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRl.getLayoutParams();
                params.height = mRl.getWidth();
                mRl.setLayoutParams(params);
            }
        });

        hand = BleController.getInstance().getHand();
        mTvHand.setText(hand == BleController.HAND_LEFT ? R.string.measure_left_hand : R.string.measure_right_hand);

        BleController.getInstance().setMeasureId(11111111);
        // Registered before startMeasure is posted, so the controller already has this listener
        // when the device begins sending events.
        BleController.getInstance().setIMeasureListener(new IMeasureListener() {
            @Override
            public void onStartMeasure() {
                mGv.start();
                mPv.start();
            }

            @Override
            public void onRealTimeWaveGet(int[] cun, int[] guan, int[] chi, int heart) {
                // The raw cun, guan and chi samples and the heart value are only logged; neither
                // widget draws them.
                LogUtil.w(Measure3Activity.class.getSimpleName(), "cun:" + Arrays.toString(cun));
                LogUtil.w(Measure3Activity.class.getSimpleName(), "guan:" + Arrays.toString(guan));
                LogUtil.w(Measure3Activity.class.getSimpleName(), "chi:" + Arrays.toString(chi));
                LogUtil.w(Measure3Activity.class.getSimpleName(), "heart:" + heart);
            }

            @Override
            public void onProgress(int progress) {
                // Shown as the "N%" text in the centre of Pulse3View; the value is not clamped
                // there.
                mPv.setProgress(progress);
            }

            @Override
            public void onCancelMeasure() {
                // Cancel finishes without setResult, so the caller receives Android's default
                // RESULT_CANCELED.
                mPv.stop();
                mGv.end();
                finish();
            }

            @Override
            @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
            public void onPulseResult(Pulsebean pulsebean, PulseFigure pulseFigure, ArrayList<SanBuJiuHou> sanBuJiuHou, PulseCharacter pulseCharacter, TotalPulse totalPulse) {
                // Forces the display to 100% whatever the last onProgress value was; Pulse3View
                // keeps animating until onDestroy stops it.
                mPv.setProgress(100);
                mGv.end();
                uploadResult(pulsebean, pulseFigure, pulseCharacter, totalPulse);
            }

            @Override
            public void onMeasureFailed(Pulsebean pulsebean) {
                mPv.stop();
                mGv.end();

                // The activity finishes only when the user dismisses the dialog, so the failure
                // message is always seen before returning to the caller.
                DialogTipUtil.showIKnow(Measure3Activity.this, getString(R.string.measure_failed), new DialogTipUtil.CommonCallback_I() {
                    @Override
                    public void onSuccess(String errMsg) {
                        setResult(RESULT_MEASURE_FAIL);
                        finish();
                    }
                });
            }

            @Override
            public void onTimeOut() {
                // Unlike the failure path, the animations are not stopped here; they stop in
                // onDestroy once the dialog is dismissed and the activity finishes.
                DialogTipUtil.showIKnow(Measure3Activity.this, getString(R.string.measure_timeout), new DialogTipUtil.CommonCallback_I() {
                    @Override
                    public void onSuccess(String errMsg) {
                        setResult(RESULT_MEASURE_FAIL);
                        finish();
                    }
                });
            }
        });

        // Posted to the view's queue so the start command runs on a later main-thread pass, after
        // init has returned and the view is attached.
        mPv.post(new Runnable() {
            @Override
            public void run() {
                BleController.getInstance().startMeasure();
            }
        });

        mIvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not cancel directly; the confirm button of the dialog asks the controller,
                // which then calls onCancelMeasure.
                showDialog();
            }
        });
    }

    //上传数据
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private void uploadResult(Pulsebean pulsebean, PulseFigure pulseFigure, PulseCharacter pulseCharacter, TotalPulse totalPulse) {
        // Read once so the same uid goes into every parameter slot that takes it; the parameters
        // are then kept in mPulseParam for any resend.
        String uid = LanrinexManager.getInstance().getUid();

        // uid fills several fields; the measure id is the one the backend granted. The hand is read
        // from BleController again rather than from the hand field.
        mPulseParam = PulseParam.getParams(LanrinexManager.getInstance().getAppId(), uid
                , "Android", Build.VERSION.SDK_INT + "", BleController.getInstance().getBleDevice().getName(), uid, uid
                , pulsebean, pulseFigure, pulseCharacter, totalPulse, null, BleController.getInstance().getUuid()
                , BleController.getInstance().getGjversion(), BleController.getInstance().getYjversion(), BleController.getInstance().getSjversion(), BleController.getInstance().getHand());

        //上传诊断
        saveReport();
    }

    /**
     * 上传脉冲
     */
    private void saveReport() {
        // Each call has three outcomes: expired token leads to one refresh and one resend, an
        // error shows a skip or retry dialog, and success returns RESULT_OK. Retries are not
        // counted, so each new error shows the dialog again.
        HttpUtil.getInstance().saveMai(mPulseParam, new TokenOverDueHttpImpl<String>() {
            @Override
            public void overdue() {
                // getToken calls saveReport again on success, so the same parameters are sent once
                // more with the refreshed authorization.
                getToken();
            }

            @Override
            public void showError(String errMsg) {
                DialogTipUtil.showSelectDialog(Measure3Activity.this, getString(R.string.dialog_tip_tip),
                        getString(R.string.measure_skip_tip_1),
                        R.string.measure_skip, R.string.dialog_tip_retry,
                        new DialogTipUtil.OptionClickCallback_I() {
                            @Override
                            public void leftClick() {
                                // Skip drops the pending measurement in the manager, calls the
                                // skip callback only if one is registered, and finishes without a
                                // result code.
                                LanrinexManager.getInstance().clearMeasure();
                                if (LanrinexManager.getInstance().getSkipInterface() != null)
                                    LanrinexManager.getInstance().getSkipInterface().onSkip();
                                finish();
                            }

                            @Override
                            public void rightClick() {
                                // Retry resends the unchanged mPulseParam through the same three
                                // outcomes.
                                saveReport();
                            }
                        });
            }

            @Override
            public void showResponse(String msg) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Refreshes the authorization: on success the new value is stored and the upload is repeated;
     * on error the message is shown, and dismissing it calls the app manager's finishAllActivity
     * instead of finishing only this screen.
     */
    private void getToken() {
        HttpUtil.getInstance().getRequestQueue(this).check(new HttpImpl<String>() {
            @Override
            public void showError(String errMsg) {
                DialogTipUtil.showIKnow(Measure3Activity.this, errMsg, new DialogTipUtil.CommonCallback_I() {
                    @Override
                    public void onSuccess(String errMsg) {
                        AppManager.getAppManager().finishAllActivity();
                    }
                });
            }

            @Override
            public void showResponse(String msg) {
                // Stored in the static field before saveReport runs again, so the repeated upload
                // goes out after the value has changed.
                HttpUtil.AuthorizationValue = msg;

                saveReport();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops both animators so they do not keep invalidating after the activity is gone, and
        // lets the controller's callbacks go with it.
        if (mPv != null)
            mPv.stop();
        if (mGv != null)
            mGv.end();
        BleController.getInstance().setIMeasureListener(null);
        super.onDestroy();
    }

    private void showDialog() {
        // The left button does nothing and keeps the measurement running; only the confirm button
        // calls cancelMeasure on the controller.
        DialogTipUtil.showSelectDialog(Measure3Activity.this, getString(R.string.measure_cancel),
                getString(R.string.measure_cancel_tip),
                R.string.app_cancel, R.string.app_confirm,
                new DialogTipUtil.OptionClickCallback_I() {
                    @Override
                    public void leftClick() {

                    }

                    @Override
                    public void rightClick() {
                        BleController.getInstance().cancelMeasure();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly; it shows the same confirm dialog as the
        // cancel button.
        showDialog();
    }

    @Override
    protected void otherAction() {
        // Pauses both animators in place instead of stopping them, so the current frame stays on
        // screen; Pulse3View ignores the pause if it was never started.
        if (mGv != null)
            mGv.pause();
        if (mPv != null)
            mPv.pause();
    }
}
