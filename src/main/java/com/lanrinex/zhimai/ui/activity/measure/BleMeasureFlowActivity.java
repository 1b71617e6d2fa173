/*
 * Runs one Bluetooth pulse measurement and shows it live as three horizontally auto-scrolling
 * image strips (cun, guan, chi). It registers a listener on the shared BleController, builds the
 * strips once the first one has a width, and then starts the measurement. Each wave sample
 * recolours the strip images not yet on screen and resizes them by heart rate. A result with a CSV
 * path is uploaded to object storage, posted with the file's URL, and then polled until a verdict
 * arrives; a result without a CSV is saved directly. Success finishes with RESULT_OK, failures
 * show a dialog that finishes with RESULT_MEASURE_FAIL, and onDestroy stops polling and detaches
 * the listener.
 */
package com.lanrinex.zhimai.ui.activity.measure;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.weldelio.bean.SanBuJiuHou;
import com.weldelio.ble.BleController;
import com.weldelio.ble.IMeasureListenerHeatMap;
import com.lanrinex.tyusbsdk.LogUtils;
import com.lanrinex.tyusbsdk.OssFileUtil;
import com.lanrinex.tyusbsdk.TYUsbDeviceActivity;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.bean.PulseCharacter;
import com.lanrinex.tyusbsdk.pulse.bean.PulseFigure;
import com.lanrinex.tyusbsdk.pulse.bean.PulseParam;
import com.lanrinex.tyusbsdk.pulse.bean.Pulsebean;
import com.lanrinex.tyusbsdk.pulse.bean.TotalPulse;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.net.TokenOverDueHttpImpl;
import com.lanrinex.tyusbsdk.pulse.util.AutoScrollRecyclerView;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.tyusbsdk.pulse.util.LoadingView;
import com.lanrinex.tyusbsdk.pulse.util.LogUtil;
import com.lanrinex.tyusbsdk.pulse.util.MaiFlowAdapter;
import com.lanrinex.tyusbsdk.pulse.util.OnClickNoDoubleListener;
import com.lanrinex.tyusbsdk.pulse.util.QTimeUtil;
import com.lanrinex.tyusbsdk.pulse.util.scenery.ElectricFanLoadingRenderer;
import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.ui.activity.BleStateActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BleMeasureFlowActivity extends BleStateActivity {
    TextView mTvHand;
    ImageView mIvCancel;
    TextView mTvCun;
    TextView mTvGuan;
    TextView mTvChi;
    /**
     * Starts at 4 to match the width / 4 that initFlow gives each adapter; changeWidth compares
     * against it so the adapters are resized only when the count actually changes.
     */
    private int current = 4;//每个流图视图宽度内显示的图片数

    /**
     * Passed to setResult on every failure dialog, so the caller can tell a failed run from
     * RESULT_OK and from the default result left by onCancelMeasure.
     */
    private static final int RESULT_MEASURE_FAIL = 0xcb;

    private int hand;

    /**
     * Each table has 15 entries indexed by the clamped intensity 0..14, and entry 0 is the same
     * mai_0 image initFlow fills the strips with. changeFlowImg picks xi for type 1, hua for type
     * 2, and this table for type 0 or any other value.
     */
    private int[] changImgIds = new int[]{R.drawable.mai_0, R.drawable.chang_2, R.drawable.chang_4, R.drawable.chang_6, R.drawable.chang_8, R.drawable.chang_10, R.drawable.chang_12, R.drawable.chang_14, R.drawable.chang_16, R.drawable.chang_18, R.drawable.chang_20, R.drawable.chang_25, R.drawable.chang_30, R.drawable.chang_35, R.drawable.chang_40};
    private int[] xiImgIds = new int[]{R.drawable.mai_0, R.drawable.xi_2, R.drawable.xi_4, R.drawable.xi_6, R.drawable.xi_8, R.drawable.xi_10, R.drawable.xi_12, R.drawable.xi_14, R.drawable.xi_16, R.drawable.xi_18, R.drawable.xi_20, R.drawable.xi_25, R.drawable.xi_30, R.drawable.xi_35, R.drawable.xi_40};
    private int[] huaImgIds = new int[]{R.drawable.mai_0, R.drawable.hua_2, R.drawable.hua_4, R.drawable.hua_6, R.drawable.hua_8, R.drawable.hua_10, R.drawable.hua_12, R.drawable.hua_14, R.drawable.hua_16, R.drawable.hua_18, R.drawable.hua_20, R.drawable.hua_25, R.drawable.hua_30, R.drawable.hua_35, R.drawable.hua_40};

    /**
     * Created once in initFlow with the strip width / 4; changeWidth later resets their item
     * width.
     */
    private MaiFlowAdapter cunAdapter, guanAdapter, chiAdapter;
    AutoScrollRecyclerView mAsrCun;
    AutoScrollRecyclerView mAsrGuan;
    AutoScrollRecyclerView mAsrChi;

    ImageView mIvHand;

    ConstraintLayout mClLoading;
    LoadingView mLv;

    @Override
    protected int initLayoutResId() {
        return R.layout.activity_ble_measure_flow;
    }

    @Override
    protected void init() {
        super.init();
        // Cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮

        initViews();
        mIvCancel.setColorFilter(ContextCompat.getColor(this, R.color.text_black));
        hand = BleController.getInstance().getHand();
        mTvHand.setText(hand == BleController.HAND_LEFT ? R.string.measure_left_hand : R.string.measure_right_hand);
        mIvHand.setImageResource(hand == BleController.HAND_LEFT ? R.drawable.hand_left : R.drawable.hand_right);

        BleController.getInstance().setMeasureId(11111111);

        // onDestroy sets the listener back to null, so no measurement callback reaches this
        // activity after it is gone.
        BleController.getInstance().setIMeasureListener(new IMeasureListenerHeatMap() {
            @Override
            public void onStartMeasure() {

            }

            @Override
            public void onRealTimeWaveGet(int[] cun, int[] guan, int[] chi, int heart) {
                // Images per strip width scale with heart rate, clamped to 3..5. heart * 4 is
                // integer maths before the float divide: 75 gives round(4.0) = 4, 60 gives 3.2 →
                // 3, 100 gives 5.33 → 5, 50 gives 2.67 → 3, and 120 gives 6.4 → 6, clamped to 5.
                int show = Math.round(heart * 4 / 75f);
                if (show < 3)
                    show = 3;
                if (show > 5)
                    show = 5;
                // Each strip gets its own sample array, read by changeFlowImg as {intensity,
                // type}. These calls dereference the adapters, which exist only after initFlow has
                // run.
                changeFlowImg(mAsrCun, cunAdapter, cun);
                changeFlowImg(mAsrGuan, guanAdapter, guan);
                changeFlowImg(mAsrChi, chiAdapter, chi);
                changeWidth(show);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onCancelMeasure() {
                // No setResult here, so the caller receives the activity's default result.
                finish();
            }

            @Override
            public void onPulseResult(Pulsebean pulsebean, PulseFigure pulseFigure, ArrayList<SanBuJiuHou> sanBuJiuHou, PulseCharacter pulseCharacter, TotalPulse totalPulse) {
                // Without a CSV the result is saved in one request; the overload below uploads the
                // file first.
                uploadResult(pulsebean, pulseFigure, pulseCharacter, totalPulse);
            }

            @Override
            public void onPulseResult(Pulsebean pulsebean, PulseFigure pulseFigure, ArrayList<SanBuJiuHou> sanBuJiuHou, PulseCharacter pulseCharacter, TotalPulse totalPulse, String csvPath) {
                uploadCsv(pulsebean, pulseFigure, pulseCharacter, totalPulse, csvPath);
            }

            @Override
            public void onMeasureFailed(Pulsebean pulsebean) {
                // Scroll speed is set to 0 (initFlow uses 100) before the dialog appears.
                mAsrCun.openAutoScroll(0, false);
                mAsrGuan.openAutoScroll(0, false);
                mAsrChi.openAutoScroll(0, false);
                LogUtil.w("MeasureFlowActivity", "fail");
                DialogTipUtil.showIKnow(BleMeasureFlowActivity.this, getString(R.string.measure_failed), new DialogTipUtil.CommonCallback_I() {
                    @Override
                    public void onSuccess(String str) {
                        setResult(RESULT_MEASURE_FAIL);
                        finish();
                    }
                });
            }

            @Override
            public void onTimeOut() {
                // Handled exactly like a failed measurement.
                mAsrCun.openAutoScroll(0, false);
                mAsrGuan.openAutoScroll(0, false);
                mAsrChi.openAutoScroll(0, false);
                LogUtil.w("MeasureFlowActivity", "time out");
                DialogTipUtil.showIKnow(BleMeasureFlowActivity.this, getString(R.string.measure_failed), new DialogTipUtil.CommonCallback_I() {
                    @Override
                    public void onSuccess(String str) {
                        setResult(RESULT_MEASURE_FAIL);
                        finish();
                    }
                });
            }
        });

        // post runs after the strip has been laid out, so getWidth returns its real size for
        // initFlow's width / 4. The measurement starts only after that, so the first wave sample
        // finds the adapters built.
        mAsrCun.post(new Runnable() {
            @Override
            public void run() {
                initFlow();
                BleController.getInstance().startMeasure();
            }
        });

        mIvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        ElectricFanLoadingRenderer renderer = new ElectricFanLoadingRenderer.Builder(this).build();
        // The overlay's fan animation starts here and again in showLoading.
        renderer.setRepeatCount(0);
        mLv.setLoadingRenderer(renderer);
        mLv.startAnimation();

        // The empty click handler makes the overlay consume taps, so while it is visible touches
        // do not reach the strips or buttons beneath it.
        mClLoading.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View view) {

            }
        });

        // permitAll lets the main thread do disk and network work without StrictMode reporting it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    private void initViews() {
        mTvHand = findViewById(R.id.tv_hand);
        mIvCancel = findViewById(R.id.iv_cancel);
        mTvCun = findViewById(R.id.tv_cun);
        mTvGuan = findViewById(R.id.tv_guan);
        mTvChi = findViewById(R.id.tv_chi);
        mAsrCun = findViewById(R.id.asr_cun);
        mAsrGuan = findViewById(R.id.asr_guan);
        mAsrChi = findViewById(R.id.asr_chi);
        mIvHand = findViewById(R.id.iv_hand);
        mClLoading = findViewById(R.id.cl_loading);
        mLv = findViewById(R.id.lv);
    }

    /**
     * The overlay is shown on the UI thread first, then the CSV upload runs. Success builds
     * PulseParam with the returned file URL and posts it with uploadPulseData; failure shows the
     * upload error dialog.
     */
    private void uploadCsv(Pulsebean pulsebean, PulseFigure pulseFigure, PulseCharacter pulseCharacter, TotalPulse totalPulse, String csvPath) {
        LogUtil.w(TAG, "uploadCsv");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        uploadCSV(new TYUsbDeviceActivity.OssInterface() {
            @Override
            public void onStartUpload() {

            }

            @Override
            public void onSuccessUpload(String url) {
                LogUtil.w(TAG, "onSuccessUpload" + url);

                // The controller uuid fills several identity arguments of getParams, whose
                // positional order has to be kept.
                String uid = BleController.getInstance().getUuid();
                LogUtil.w(TAG, "BLUETOOTH_CONNECT" + ActivityCompat.checkSelfPermission(BleMeasureFlowActivity.this, Manifest.permission.BLUETOOTH_CONNECT));
                LogUtil.w(TAG, "onSuccessUpload pulseParam");
                PulseParam pulseParam = PulseParam.getParams(LanrinexManager.getInstance().getAppId(),
                        uid, "Android",
                        Build.VERSION.SDK_INT + "", BleController.getInstance().getBleDevice().getName(),
                        uid, uid, pulsebean, pulseFigure, pulseCharacter, totalPulse, url, uid, BleController.getInstance().getGjversion(), BleController.getInstance().getYjversion(), BleController.getInstance().getSjversion(), BleController.getInstance().getHand());

                // The time zone and current time string are set on the params after getParams and
                // before posting.
                pulseParam.timezone = QTimeUtil.getTimeZone();
                pulseParam.time = QTimeUtil.toDatetimeStr();
                uploadPulseData(pulseParam);
            }

            @Override
            public void onFailedUpload() {
                // runOnUiThread shows the dialog on the UI thread whichever path calls this: the
                // OSS callbacks arrive through the main looper, while uploadCSV's catch branches
                // call it directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogTipUtil.showIKnow(BleMeasureFlowActivity.this, getString(R.string.unify_8), str -> {
                            setResult(RESULT_MEASURE_FAIL);
                            finish();
                        });
                    }
                });

            }
        }, csvPath);

    }

    private void uploadCSV(TYUsbDeviceActivity.OssInterface ossInterface, String csv) {
        try {
            OssFileUtil.getInstance().upload(getApplicationContext(), "mai3/Csv/" + LanrinexManager.getInstance().getUid() + "/" + BleController.getInstance().getFileName(), csv, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // A Handler on the main looper moves the completion onto the UI thread before
                    // OssInterface runs its dialog and request code.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d("OSS上传完成");
                            if (ossInterface != null) {
                                ossInterface.onSuccessUpload(OssFileUtil.endPoint + "/" + request.getBucketName() + "/" + request.getObjectKey());

                            }
                        }
                    });
                }

                @Override
                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ossInterface != null) {
                                ossInterface.onFailedUpload();
                            }
                        }
                    });
                }
            });
        } catch (ClientException e) {
            e.printStackTrace();
            ossInterface.onFailedUpload();
        } catch (ServiceException e) {
            e.printStackTrace();
            ossInterface.onFailedUpload();
        }
    }

    private void showLoading() {
        mClLoading.setVisibility(View.VISIBLE);
        mLv.startAnimation();
    }

    private void dismissLoading() {
        mLv.stopAnimation();
        mClLoading.setVisibility(View.GONE);
    }

    /**
     * data[0] is the intensity, capped only from above at 14, so it has to be non-negative;
     * data[1] picks the image table. Only the items after the last visible one are replaced, so
     * images already on screen keep their look while they scroll. For example, with item 7 last
     * visible in the 1000 items, indices 8..999 get the new image.
     */
    private void changeFlowImg(AutoScrollRecyclerView asr, MaiFlowAdapter adapter, int[] data) {
        int lastVisibleItemPosition = ((LinearLayoutManager) asr.getLayoutManager()).findLastVisibleItemPosition();
        // NO_POSITION means nothing is laid out yet, so the sample is dropped.
        if (lastVisibleItemPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int intensity = data[0];

        if (intensity > 14)
            intensity = 14;
        int[] ids;
        switch (data[1]) {
            case 1:
                ids = xiImgIds;
                break;
            case 2:
                ids = huaImgIds;
                break;
            case 0:
            default:
                ids = changImgIds;
                break;
        }
        // 只替换尚未滚入可见区域的图片
        for (int i = lastVisibleItemPosition+1; i < adapter.getData().size(); i++) {
            adapter.getData().set(i, ids[intensity]);
        }
        // Every item is rebound, not just the replaced range.
        adapter.notifyDataSetChanged();
    }

    /**
     * Item width is the strip width divided by the count; a 1080 px strip with show = 5 gives 216
     * px. A count equal to current changes nothing.
     */
    private void changeWidth(int show) {
        if (current != show) {
            current = show;
            cunAdapter.setWidth(mAsrCun.getWidth() / show);
            guanAdapter.setWidth(mAsrGuan.getWidth() / show);
            chiAdapter.setWidth(mAsrChi.getWidth() / show);
        }
    }

    /**
     * Each strip gets a horizontal LinearLayoutManager, an adapter built only if none exists
     * (width / 4, matching current = 4), 1000 copies of the mai_0 image, and auto-scroll at speed
     * 100. A second call reuses the adapters but replaces their data.
     */
    private void initFlow() {
        int speed = 100;
        //寸
        LinearLayoutManager layoutCun = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mAsrCun.setLayoutManager(layoutCun);
        if (cunAdapter == null) {
            cunAdapter = new MaiFlowAdapter(mAsrCun.getWidth() / 4);
        }
        ArrayList<Integer> cun = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            cun.add(R.drawable.mai_0);
        }
        cunAdapter.setNewData(cun);
        mAsrCun.setAdapter(cunAdapter);
        mAsrCun.openAutoScroll(speed, false);

        //关
        LinearLayoutManager layoutGuan = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mAsrGuan.setLayoutManager(layoutGuan);
        if (guanAdapter == null) {
            guanAdapter = new MaiFlowAdapter(mAsrGuan.getWidth() / 4);
        }
        ArrayList<Integer> guan = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            guan.add(R.drawable.mai_0);
        }
        guanAdapter.setNewData(guan);
        mAsrGuan.setAdapter(guanAdapter);
        mAsrGuan.openAutoScroll(speed, false);

        //尺
        LinearLayoutManager layoutChi = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mAsrChi.setLayoutManager(layoutChi);
        if (chiAdapter == null) {
            chiAdapter = new MaiFlowAdapter(mAsrChi.getWidth() / 4);
        }
        ArrayList<Integer> chi = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            chi.add(R.drawable.mai_0);
        }
        chiAdapter.setNewData(chi);
        mAsrChi.setAdapter(chiAdapter);
        mAsrChi.openAutoScroll(speed, false);
    }

    /**
     * Saves the result without a CSV, passing a null URL, and finishes with RESULT_OK when a
     * response arrives. From Android 12 on, returns without saving or finishing if
     * BLUETOOTH_CONNECT is not granted; older versions have no such permission.
     */
    private void uploadResult(Pulsebean pulsebean, PulseFigure pulseFigure, PulseCharacter pulseCharacter, TotalPulse totalPulse) {
        String uid = BleController.getInstance().getUuid();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LogUtil.w(TAG, "uid:" + uid);

        PulseParam pulseParam = PulseParam.getParams(LanrinexManager.getInstance().getAppId(),
                uid, "Android",
                Build.VERSION.SDK_INT + "", BleController.getInstance().getBleDevice().getName(),
                uid, uid, pulsebean, pulseFigure, pulseCharacter, totalPulse, null, uid, BleController.getInstance().getGjversion(), BleController.getInstance().getYjversion(), BleController.getInstance().getSjversion(),BleController.getInstance().getHand());
        // An error shows the HTTP error dialog, which finishes with RESULT_MEASURE_FAIL. overdue
        // is empty, so a token-overdue reply leaves the screen open.
        HttpUtil.getInstance().getRequestQueue(BleMeasureFlowActivity.this).saveMai(pulseParam, new TokenOverDueHttpImpl<String>() {

            @Override
            public void overdue() {
            }

            @Override
            public void showError(String error) {
                LogUtil.w("error", error);
                DialogTipUtil.showIKnow(BleMeasureFlowActivity.this, getString(R.string.error_http), new DialogTipUtil.CommonCallback_I() {
                    @Override
                    public void onSuccess(String str) {
                        setResult(RESULT_MEASURE_FAIL);
                        finish();
                    }
                });
            }

            @Override
            public void showResponse(String response) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Holds the dialog most recently returned by showIKnow on the upload and polling failure
     * paths.
     */
    private Dialog showDialog;

    /**
     * Posts the params with the CSV URL. A response starts status polling, because the verdict
     * comes from getResultStatus and not from this reply; an error shows the upload-failed dialog.
     */
    private void uploadPulseData(PulseParam pulseParam) {
        HttpUtil.getInstance().saveHeatMapMai(pulseParam, new TokenOverDueHttpImpl<String>() {

            @Override
            public void overdue() {
            }

            @Override
            public void showError(String error) {
                LogUtil.w("error", error);
                showDialog = DialogTipUtil.showIKnow(BleMeasureFlowActivity.this, getString(R.string.measure_data_uploading_failed), new DialogTipUtil.CommonCallback_I() {
                    @Override
                    public void onSuccess(String str) {
                        setResult(RESULT_MEASURE_FAIL);
                        finish();
                    }
                });
            }

            @Override
            public void showResponse(String response) {
                startGetResultStatus();
            }
        });
    }

    /**
     * Polls the result status. CountDownTimer calls onTick right at start() and then every 3 s,
     * for up to 29 s. If no response or error ends polling first, onFinish shows the upload-failed
     * dialog.
     * The timer is built once and reused as long as the field is non-null.
     */
    private void startGetResultStatus() {
        if (mCountTimer == null) {
            mCountTimer = new CountDownTimer(29 * 1000, 3 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    getResultStatus();
                }

                @Override
                public void onFinish() {
                    DialogTipUtil.showIKnow(BleMeasureFlowActivity.this, getString(R.string.measure_data_uploading_failed), new DialogTipUtil.CommonCallback_I() {
                        @Override
                        public void onSuccess(String str) {
                            setResult(RESULT_MEASURE_FAIL);
                            finish();
                        }
                    });
                }
            };
        }
        // start() on a reused timer restarts the countdown from the full 29 s.
        mCountTimer.start();
    }

    private CountDownTimer mCountTimer;

    /**
     * Each timer tick sends its own status request for the controller uuid, so several may be
     * pending at once. The first error or non-null body cancels the timer and sets the field to
     * null.
     */
    private void getResultStatus() {
        HttpUtil.getInstance().getRequestQueue(this).getResultStatus(BleController.getInstance().getUuid(), new TokenOverDueHttpImpl<String>() {
            @Override
            public void overdue() {
            }

            @Override
            public void showError(String error) {
                // A failed poll ends polling, so its dialog is the only one.
                if (mCountTimer != null) {
                    mCountTimer.cancel();
                    mCountTimer = null;
                }
                DialogTipUtil.showIKnow(BleMeasureFlowActivity.this, getString(R.string.error_http), new DialogTipUtil.CommonCallback_I() {
                    @Override
                    public void onSuccess(String str) {
                        setResult(RESULT_MEASURE_FAIL);
                        finish();
                    }
                });
            }

            @Override
            public void showResponse(String resultBody) {
                // Any non-null body ends polling. A present, non-zero measure_result finishes with
                // RESULT_OK; a missing or zero one, or a body that is not JSON, shows the failure
                // dialog. A null body leaves the timer running.
                if (resultBody != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(resultBody);
                        // optInt reads a missing or non-numeric value as 0. For example,
                        // {"measure_result":2} finishes with RESULT_OK, while {"measure_result":0}
                        // and {"measure_result":"x"} both show the dialog.
                        if (jsonObject.has("measure_result") && jsonObject.optInt("measure_result") != 0) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            showDialog = DialogTipUtil.showIKnow(BleMeasureFlowActivity.this, getString(R.string.measure_data_uploading_failed), new DialogTipUtil.CommonCallback_I() {
                                @Override
                                public void onSuccess(String str) {
                                    setResult(RESULT_MEASURE_FAIL);
                                    finish();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        showDialog = DialogTipUtil.showIKnow(BleMeasureFlowActivity.this, getString(R.string.measure_data_uploading_failed), str -> {
                            setResult(RESULT_MEASURE_FAIL);
                            finish();
                        });
                    }
                    // Setting the field to null lets a later startGetResultStatus build a fresh
                    // timer instead of restarting this cancelled one.
                    if (mCountTimer != null) {
                        mCountTimer.cancel();
                        mCountTimer = null;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Polling and the controller's callbacks end with the screen.
        if (mCountTimer != null) {
            mCountTimer.cancel();
        }
        BleController.getInstance().setIMeasureListener(null);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void otherAction() {

    }

    /**
     * Confirms cancelling: the left button only closes the dialog, and the right one asks the
     * controller to cancel. The activity is finished later by the listener's onCancelMeasure, not
     * here.
     */
    private void showDialog() {
        DialogTipUtil.showSelectDialog(BleMeasureFlowActivity.this, getString(R.string.measure_cancel), getString(R.string.measure_cancel_tip), R.string.app_cancel, R.string.app_confirm, new DialogTipUtil.OptionClickCallback_I() {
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
        // super is not called, so back never closes the screen directly; it goes through the same
        // confirmation as the cancel icon.
        showDialog();
    }
}
