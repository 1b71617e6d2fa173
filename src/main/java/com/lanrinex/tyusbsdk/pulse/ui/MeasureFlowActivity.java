/*
 * Runs one measurement screen on top of TYUsbDeviceActivity, which calls the overridden hooks as
 * status, progress, waveform and amplitude data arrive. Each hook passes its data to a view, and
 * status text is also spoken aloud. After the base class reports the end of measurement, the steps
 * run strictly in order: storage permission check, CSV upload, record save through HttpUtil, then
 * timed polling for the result. Each step starts only from the previous step's success callback.
 * The callbacks share the fields showDialog and mCountTimer, so onDestroy can close whatever
 * dialog or poll is still open.
 */
package com.lanrinex.tyusbsdk.pulse.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jakewharton.rxbinding2.view.RxView;
import com.lanrinex.tyusbsdk.HandType;
import com.lanrinex.tyusbsdk.MeasureType;
import com.lanrinex.tyusbsdk.R;
import com.lanrinex.tyusbsdk.RealTimeAmpGraphView;
import com.lanrinex.tyusbsdk.RealTimeDataGraphView;
import com.lanrinex.tyusbsdk.RealTimeDataItem;
import com.lanrinex.tyusbsdk.RealTimeMeasureStatus;
import com.lanrinex.tyusbsdk.RealTimeMeasureView;
import com.lanrinex.tyusbsdk.TYUsbDeviceActivity;
import com.lanrinex.tyusbsdk.UsbEvent;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.bean.PulseParamTen;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.net.TokenOverDueHttpImpl;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.tyusbsdk.pulse.util.LoadingView;
import com.lanrinex.tyusbsdk.pulse.util.OnClickNoDoubleListener;
import com.lanrinex.tyusbsdk.pulse.util.scenery.ElectricFanLoadingRenderer;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one pulse measurement on the hand passed in the intent and plots live data while it runs.
 * When it finishes, it uploads the CSV, saves the record and polls for the result. It closes with
 * RESULT_OK on success and MeasureHandsActivity.RESULT_MEASURE_FAIL on any failure.
 */
public class MeasureFlowActivity extends TYUsbDeviceActivity {
    /**
     * Hand chosen by the caller; 0 means left and any other value means right.
     */
    private int hand;
    private String measureId;

    LinearLayout mLlBack;
    ImageView mIvBack;
    RealTimeMeasureView measureView;
    RealTimeDataGraphView realtimeView;
    RealTimeAmpGraphView ampView;
    ConstraintLayout mClLoading;
    LoadingView mLv;
    TextView mTvTitle1;
    TextView mTvTitle2;
    /**
     * Created in init and released in onDestroy; onMeasureStatusChanged speaks each status through
     * it.
     */
    private TextToSpeech textToSpeech;
    /**
     * Result-polling timer; null before the first poll and again after a response arrives, so
     * startGetResultStatus knows to build a fresh one.
     */
    private CountDownTimer mCountTimer;
    /**
     * Most recent dialog shown, kept so onDestroy can dismiss it; cleared when the user picks the
     * left button of a cancel dialog.
     */
    Dialog showDialog;

    @SuppressLint("CheckResult")
    @Override
    protected void init() {

        mLlBack = findViewById(R.id.ll_back);
        mIvBack = findViewById(R.id.iv_back);
        measureView = findViewById(R.id.rtmv);
        realtimeView = findViewById(R.id.rtdgv);
        ampView = findViewById(R.id.rtagv);
        mClLoading = findViewById(R.id.cl_loading);
        mLv = findViewById(R.id.lv);
        mTvTitle1 = findViewById(R.id.title_1);
        mTvTitle2 = findViewById(R.id.title_2);

        measureId = getIntent().getStringExtra("measureId");
        hand = getIntent().getIntExtra("hand", 0);

        // Keeps the display awake for the whole measurement; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mIvBack.setColorFilter(ContextCompat.getColor(this, R.color.white));

        // throttleFirst passes only the first click in each one-second window, so a fast double
        // tap opens one cancel dialog, not two.
        RxView.clicks(mLlBack).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                showCancelDialog();
            }
        });

        ElectricFanLoadingRenderer renderer = new ElectricFanLoadingRenderer.Builder(this).build();
        renderer.setRepeatCount(0);
        mLv.setLoadingRenderer(renderer);
        mLv.startAnimation();

        // Swallow clicks so the loading overlay blocks the views beneath it
        mClLoading.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
            }
        });

        // Starts the step-type measurement and the view's countdown 300 ms after init, posted
        // through a view onto the UI thread; hand 0 maps to LEFT_HAND and every other value to
        // RIGHT_HAND.
        mIvBack.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMeasure(hand == 0 ? HandType.LEFT_HAND : HandType.RIGHT_HAND, MeasureType.STEP_TYPE);
                measureView.startTimerCountDown();
            }
        }, 300);

        initTTS();
    }

    private void initTTS() {
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Only Simplified Chinese is requested; if its data is missing or unsupported, the
                // listener only logs and returns without setting pitch or speech rate.
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.d("TextToSpeech", "Not Support Chinese");
                        return;
                    } else {
                        textToSpeech.setPitch(1.0f);
                        textToSpeech.setSpeechRate(1.0f);
                    }
                } else {
                    Log.d("TextToSpeech", "Failed");
                }
            }
        });
    }

    @Override
    public void sendMeasureStartCommand() {
        super.sendMeasureStartCommand();
    }

    private void showCancelDialog() {
        // The right (confirm) button sends the cancel command to the device and then closes the
        // screen; the back-key variant in showDialog closes without sending it.
        showDialog = DialogTipUtil.showSelectDialog(this, getString(R.string.measure_cancel), getString(R.string.measure_cancel_tip), R.string.app_cancel, R.string.app_confirm, new DialogTipUtil.OptionClickCallback_I() {
            @Override
            public void leftClick() {
                showDialog = null;
            }

            @Override
            public void rightClick() {
                sendCancelMeasureCommand();
                finish();
            }
        });
    }

    @Override
    protected int initLayoutResId() {
        return R.layout.activity_measure_flow;
    }

    @Override
    protected void onMeasureStatusChanged(RealTimeMeasureStatus measureStatus) {
        // Every status clears the first title and shows its description in the second.
        mTvTitle1.setText("");
        mTvTitle2.setText(measureStatus.getDescription());
        if (measureStatus == RealTimeMeasureStatus.START_MEASURE) {
            measureView.startTimerCountDown();
        }
        if (measureStatus != RealTimeMeasureStatus.WAITING_INFLATE) {
            if (measureStatus == RealTimeMeasureStatus.START_MEASURE) {
                measureView.startTimerCountDown();
            } else if (measureStatus == RealTimeMeasureStatus.FINISH_MEASURE) {
            } else if (measureStatus == RealTimeMeasureStatus.END_MEASURE) {
            }
        }
        // QUEUE_FLUSH drops any utterance still queued or playing, so only the latest status is
        // heard when statuses change quickly.
        textToSpeech.speak(measureStatus.getDescription(), TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    protected void onMeasureDataReceived(long currentTime, long totalTime, String[] data) {
        // Progress comes from field 98 of the sample, using integer division: a value of 4550
        // gives 45. data needs at least 99 entries and a numeric field 98, otherwise the call
        // throws.
        measureView.setProgressValue(Integer.valueOf(data[98]) / 100);
    }

    @Override
    protected void onReceiveAmplitudeData(List<Integer> periodicData) {
        // Each batch of amplitude points is tagged with measureView's current time.
        ampView.addData(periodicData, measureView.getNowTime());
    }

    @Override
    protected void onMeasureInOtherStatus(String[] data) {
        // Same field-98 progress rule as in onMeasureDataReceived, skipped while measureView is
        // null.
        if (measureView != null)
            measureView.setProgressValue(Integer.valueOf(data[98]) / 100);
    }

    @Override
    protected void onMeasureFinished() {
        super.onMeasureFinished();
        // The upload needs storage write permission; when it is missing, popupPermissionTip asks
        // for it, and onPermissionGet is the path that then calls uploadCsv.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            uploadCsv();
        } else {
            popupPermissionTip(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage_2);
        }
    }


    @Override
    protected void onReceiveRealTimeData(RealTimeDataItem realTimeDataItem) {
        realtimeView.addLinePoint(realTimeDataItem);
    }

    @Override
    protected void onReceivePeriodicFeatureData(List<Integer> periodicFeatureData) {
        realtimeView.addBubblePoint(periodicFeatureData);
    }

    @Override
    protected void onPermissionGet(int requestCode) {
        // requestCode is ignored: any permission callback starts the CSV upload.
        uploadCsv();
    }

    private void uploadCsv(){
        // The overlay is shown through runOnUiThread, so uploadCsv works whether it is reached
        // from a UI callback or a background one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        // The same uid is passed to uploadCSV and twice into the record parameters.
        String uid = LanrinexManager.getInstance().getUid();
        uploadCSV(uid, new OssInterface() {
            @Override
            public void onStartUpload() {

            }

            @Override
            public void onSuccessUpload(final String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                // Builds the record from the chosen hand, the OS name, the API level as text, the
                // uid and the uploaded file's URL; the remaining literals are passed as they
                // stand.
                PulseParamTen pulseParam = PulseParamTen.getParams("",hand, "20","Android", Build.VERSION.SDK_INT+"",uid,uid,url,0,"F");

                uploadPulseData(pulseParam);
            }

            @Override
            public void onFailedUpload() {

                // The failure dialog is posted to the UI thread; the activity sets the failure
                // result and closes only after the user dismisses it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogTipUtil.showIKnow(MeasureFlowActivity.this, getString(R.string.unify_8), new DialogTipUtil.CommonCallback_I() {
                            @Override
                            public void onSuccess(String s) {
                                // The result code the caller receives for every failed path in
                                // this activity.
                                setResult(MeasureHandsActivity.RESULT_MEASURE_FAIL);
                                finish();

                            }
                        });
                    }
                });
            }
        });
    }

    private void showLoading() {
        // The overlay stays up, swallowing touches through its no-op listener, until a poll
        // response arrives in getResultStatus.
        mClLoading.setVisibility(View.VISIBLE);
        mLv.startAnimation();
    }

    private void dismissLoading() {

        mLv.stopAnimation();
        mClLoading.setVisibility(View.GONE);
    }

    private void uploadPulseData(PulseParamTen pulseParamTen) {
        HttpUtil.getInstance().measurePulseSave(pulseParamTen, new TokenOverDueHttpImpl<String>() {
            @Override
            public void showError(String errorMessage) {
                // A failed save ends the flow with the failure result once the dialog is
                // dismissed; no poll is started.
                showDialog = DialogTipUtil.showIKnow(MeasureFlowActivity.this, getString(R.string.measure_data_uploading_failed),
                        new DialogTipUtil.CommonCallback_I() {
                            @Override
                            public void onSuccess(String s) {
                                setResult(MeasureHandsActivity.RESULT_MEASURE_FAIL);
                                finish();
                            }
                        });
            }

            @Override
            public void overdue() {

            }

            @Override
            public void showResponse(String response) {
                // Polling begins only after the server accepts the save.
                startGetResultStatus();
            }
        });
    }

    // Polls the measurement result every 3 s until a result arrives or the timer runs out
    private void startGetResultStatus() {
        if (mCountTimer == null) {
            // Runs for 26 000 ms with a tick every 3 000 ms. CountDownTimer ticks once right at
            // start, so the server is asked about nine times, at roughly 0, 3, … 24 s, before
            // onFinish.
            mCountTimer = new CountDownTimer(1000 * 25 + 1000, 3 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    getResultStatus();
                }

                @Override
                public void onFinish() {
                    // Reaching onFinish means no poll returned a response in time, so the user
                    // sees a failure and the activity closes with the failure result.
                    showDialog = DialogTipUtil.showIKnow(MeasureFlowActivity.this, getString(R.string.measure_data_uploading_failed),
                            new DialogTipUtil.CommonCallback_I() {
                                @Override
                                public void onSuccess(String s) {
                                    setResult(MeasureHandsActivity.RESULT_MEASURE_FAIL);
                                    finish();
                                }
                            });
                }
            };
        }
        // If a timer object already exists, start restarts it from the full 26 s.
        mCountTimer.start();

    }

    private void getResultStatus() {
        // showError and overdue are empty, so a failed poll simply waits for the next tick.
        HttpUtil.getInstance().getMeasurePulseResult(new TokenOverDueHttpImpl<String>() {
            @Override
            public void showError(String errorMessage) {
            }

            @Override
            public void overdue() {

            }

            @Override
            public void showResponse(String usbResultStatus) {
                // The first non-null response, whatever it contains, ends polling, and success or
                // failure is decided from that response alone.
                if (usbResultStatus != null) {
                    dismissLoading();
                    Map<String, Object> res = jsonToMap(usbResultStatus);
                    // jsonToMap stores every scalar as a String, so the cast holds. A body that is
                    // not JSON, a missing key or a non-numeric value counts as 0. Any non-zero
                    // measure_result counts as success.
                    int measureResult;
                    try {
                        measureResult = Integer.valueOf((String) res.get("measure_result")).intValue();
                    } catch (NullPointerException | NumberFormatException e) {
                        measureResult = 0;
                    }
                    if (measureResult != 0){
                        setResult(RESULT_OK);
                        finish();
                    }else{
                        showDialog = DialogTipUtil.showIKnow(MeasureFlowActivity.this, getString(R.string.measure_data_uploading_failed),
                                new DialogTipUtil.CommonCallback_I() {
                                    @Override
                                    public void onSuccess(String s) {
                                        setResult(MeasureHandsActivity.RESULT_MEASURE_FAIL);
                                        finish();
                                    }
                                });
                    }
                    // The timer is cancelled and nulled after either outcome, so no later tick
                    // polls again and onFinish's failure dialog never appears over the one shown
                    // here.
                    if (mCountTimer != null) {
                        mCountTimer.cancel();
                        mCountTimer = null;
                    }
                }
            }
        });
    }

    @Override
    protected void onUsbDetached() {
        super.onUsbDetached();
        // USB removal closes the screen without setting a result; a UsbEvent is posted on the
        // default EventBus for its subscribers.
        showDialog = DialogTipUtil.showIKnow(this, getString(R.string.usb_detach_tip), new DialogTipUtil.CommonCallback_I() {
            @Override
            public void onSuccess(String s) {
                EventBus.getDefault().post(new UsbEvent());
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop halts any speech in progress and shutdown releases the engine's resources.
        textToSpeech.stop();
        textToSpeech.shutdown();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The dialog is dismissed here so it does not outlive the activity's window.
        if (showDialog != null) {
            showDialog.dismiss();
        }
        // Result polling ends with the screen.
        if (mCountTimer != null) {
            mCountTimer.cancel();
        }
    }

    /**
     * Hooks read by the base class: content is not fitted to system windows, and the status bar is
     * translucent.
     */
    @Override
    protected boolean fitSystemWindows() {
        return false;
    }

    @Override
    protected boolean translucentStatus() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The back key always asks for confirmation instead of closing at once.
        showDialog();
    }

    private void showDialog() {
        // Confirm closes the screen without the device cancel command that showCancelDialog sends.
        showDialog = DialogTipUtil.showSelectDialog(this, getString(R.string.measure_cancel), getString(R.string.measure_cancel_tip), R.string.app_cancel, R.string.app_confirm, new DialogTipUtil.OptionClickCallback_I() {
            @Override
            public void leftClick() {
                showDialog = null;
            }

            @Override
            public void rightClick() {
                finish();
            }
        });
    }

    // Converts a JSON object or array string into nested maps; array entries are keyed by index
    Map<String, Object> jsonToMap(String jsonStr) {
        // The trimmed string must be non-empty, because its first character picks the branch.
        jsonStr = jsonStr.trim();
        Map<String, Object> root = new HashMap<String, Object>();
        try {
            if (jsonStr.charAt(0) == '[') {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object val = jsonArray.get(i);
                    if ((val instanceof JSONArray) || (val instanceof JSONObject)) {
                        // Nested arrays and objects recurse through their JSON text, so array
                        // entries are keyed "0", "1", and so on.
                        root.put(i + "", jsonToMap(val.toString().trim()));
                    } else {
                        // Array scalars are stored with getString, so numbers and booleans become
                        // text; for example, [1,true] gives {"0":"1","1":"true"}.
                        root.put(i + "", jsonArray.getString(i));
                    }
                }
            } else if (jsonStr.charAt(0) == '{') {
                JSONObject jsonObject = new JSONObject(jsonStr);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object val = jsonObject.get(key);
                    if ((val instanceof JSONArray) || (val instanceof JSONObject)) {
                        root.put(key, jsonToMap(val.toString().trim()));
                    } else {
                        // Object scalars go through toString, and a JSON null becomes the text
                        // "null". For example, {"measure_result":1,"d":{"x":2}} gives
                        // {"measure_result":"1","d":{"x":"2"}}.
                        root.put(key, val.toString().trim());
                    }
                }
            } else {
                // Any other first character only logs and returns the empty map, not null.
                Log.e("异常", "json2Map: " + "字符串格式错误");
            }
        } catch (JSONException e) {
            Log.e("异常", "json2Map: ", e);
            // A parse failure returns null instead of a partial map, so callers must handle null.
            root = null;
        }
        return root;
    }
}
