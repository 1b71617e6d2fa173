/*
 * Runs a pulse measurement on one hand through the USB base activity, then uploads the data and
 * waits for the server to judge it. init reads which hand to measure, starts the measurement 300
 * ms later and builds three horizontally auto-scrolling image strips for the cun, guan and chi
 * positions once layout is done. The base-class callbacks onRealTimeWaveGet,
 * onMeasureStatusChanged and onMeasureFinished then repaint the strips, speak each status and
 * start the upload chain. That chain runs uploadCsv, then uploadPulseData, then a CountDownTimer
 * that calls getResultStatus until a non-null reply or a timeout closes the screen with a result
 * code. showDialog and mCountTimer are shared by these steps so that onDestroy can tear them down.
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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanrinex.tyusbsdk.HandType;
import com.lanrinex.tyusbsdk.MeasureType;
import com.lanrinex.tyusbsdk.R;
import com.lanrinex.tyusbsdk.RealTimeMeasureStatus;
import com.lanrinex.tyusbsdk.TYUsbDeviceActivity;
import com.lanrinex.tyusbsdk.UsbEvent;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.bean.PulseParamTen;
import com.lanrinex.tyusbsdk.pulse.bean.RealtimeWaveItem;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.net.TokenOverDueHttpImpl;
import com.lanrinex.tyusbsdk.pulse.util.AutoScrollRecyclerView;
import com.lanrinex.tyusbsdk.pulse.util.DialogTipUtil;
import com.lanrinex.tyusbsdk.pulse.util.LoadingView;
import com.lanrinex.tyusbsdk.pulse.util.MaiFlowAdapter;
import com.lanrinex.tyusbsdk.pulse.util.OnClickNoDoubleListener;
import com.lanrinex.tyusbsdk.pulse.util.scenery.ElectricFanLoadingRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout comes from initLayoutResId; the measuring work is started and reported through the
 * TYUsbDeviceActivity hooks that are overridden below.
 */
public class Measure3DFlowActivity extends TYUsbDeviceActivity {

    TextView mTvHand;
    ImageView mIvCancel;
    TextView mTvCun;
    TextView mTvGuan;
    TextView mTvChi;
    AutoScrollRecyclerView mAsrCun;
    AutoScrollRecyclerView mAsrGuan;
    AutoScrollRecyclerView mAsrChi;
    ImageView mIvHand;
    ConstraintLayout mClLoading;
    LoadingView mLv;
    private String measureId;
    /**
     * 0 means the left hand; any other value is treated as the right hand in init.
     */
    private int hand;
    private MaiFlowAdapter cunAdapter;
    private MaiFlowAdapter guanAdapter;
    private MaiFlowAdapter chiAdapter;
    /**
     * Starts at 4 so that the first changeWidth(2) call passes its check and resets all three tile
     * widths; later calls with 2 do nothing.
     */
    private int current = 4;
    /**
     * Each table holds 15 entries: index 0 is the flat mai_0 tile and indices 1 to 14 are the
     * rising levels, so changeFlowImg keeps its level at or below 14.
     */
    private int[] changImgIds = {R.mipmap.mai_0, R.mipmap.chang_2, R.mipmap.chang_4,
            R.mipmap.chang_6, R.mipmap.chang_8, R.mipmap.chang_10,
            R.mipmap.chang_12, R.mipmap.chang_14, R.mipmap.chang_16,
            R.mipmap.chang_18, R.mipmap.chang_20, R.mipmap.chang_25,
            R.mipmap.chang_30, R.mipmap.chang_35, R.mipmap.chang_40};
    //细
    private int[] xiImgIds = {R.mipmap.mai_0, R.mipmap.xi_2, R.mipmap.xi_4,
            R.mipmap.xi_6, R.mipmap.xi_8, R.mipmap.xi_10,
            R.mipmap.xi_12, R.mipmap.xi_14, R.mipmap.xi_16,
            R.mipmap.xi_18, R.mipmap.xi_20, R.mipmap.xi_25,
            R.mipmap.xi_30, R.mipmap.xi_35, R.mipmap.xi_40};
    private int[] huaImgIds = {R.mipmap.mai_0, R.mipmap.hua_2, R.mipmap.hua_4,
            R.mipmap.hua_6, R.mipmap.hua_8, R.mipmap.hua_10,
            R.mipmap.hua_12, R.mipmap.hua_14, R.mipmap.hua_16,
            R.mipmap.hua_18, R.mipmap.hua_20, R.mipmap.hua_25, R.mipmap.hua_30,
            R.mipmap.hua_35, R.mipmap.hua_40};
    /**
     * Created in initTTS, used in onMeasureStatusChanged and shut down in onDestroy.
     */
    private TextToSpeech textToSpeech;
    /**
     * Built once by startGetResultStatus; getResultStatus cancels it and sets it back to null once
     * a reply arrives.
     */
    private CountDownTimer mCountTimer;
    /**
     * Holds the most recent dialog so that onDestroy can dismiss it instead of leaving it attached
     * to a finished activity.
     */
    Dialog showDialog;

    @SuppressLint("CheckResult")
    @Override
    protected void init() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        measureId = getIntent().getStringExtra("measureId");//测量id
        hand = getIntent().getIntExtra("hand", 0);//测量手
        mIvCancel.setColorFilter(ContextCompat.getColor(this, R.color.text_black));

        mTvHand.setText(hand == 0 ? R.string.measure_left_hand : R.string.measure_right_hand);
        mIvHand.setImageResource(hand == 0 ? R.mipmap.hand_left : R.mipmap.hand_right);
        // The 300 ms delay runs on the view's handler, so the measure command is sent after init
        // has returned.
        mIvCancel.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMeasure(hand == 0 ? HandType.LEFT_HAND : HandType.RIGHT_HAND, MeasureType.STEP_TYPE);
            }
        }, 300);

        // post runs after the first layout pass, so the getWidth() calls inside initFlow see the
        // real strip widths and not 0.
        mAsrCun.post(new Runnable() {
            @Override
            public void run() {
                initFlow();
            }
        });
        mIvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        ElectricFanLoadingRenderer fanLoadingRenderer = new ElectricFanLoadingRenderer.Builder(this).build();
        fanLoadingRenderer.setRepeatCount(0);
        mLv.setLoadingRenderer(fanLoadingRenderer);
        mLv.startAnimation();

        // Swallow clicks so the views under the loading overlay stay untouchable
        mClLoading.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View view) {

            }
        });
        initTTS();
    }

    private void initTTS() {
        // The engine starts asynchronously; onInit reports whether it is ready, and a failed
        // setLanguage is only logged.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.d("TextToSpeech", "Not Support Chinese");
                    } else {
                        textToSpeech.setPitch(1.0f);// 方法用来控制音调
                        textToSpeech.setSpeechRate(1.0f);//用来控制语速
                    }
                } else {
                    Log.d("TextToSpeech", "Failed");
                }
            }
        });
    }

    /**
     * Repaints only the tiles that have not yet scrolled into view, so the tiles already shown
     * keep their earlier shape. data[0] is the level and data[1] picks the table: 1 selects xi, 2
     * selects hua, and any other value keeps chang. For example, with the last visible tile at 5,
     * a list of 1000 and data {20, 2}, the level is clamped to 14 and positions 6 to 999 become
     * huaImgIds[14]. If no item is visible yet (-1), nothing changes.
     */
    private void changeFlowImg(AutoScrollRecyclerView asr, MaiFlowAdapter adapter, int[] data) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) asr.getLayoutManager();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        if (lastVisiblePosition != -1) {
            int level = data[0];
            if (level > 14) {
                level = 14;
            }
            int[] imgIds = changImgIds;
            switch (data[1]) {
                case 1:
                    imgIds = xiImgIds;
                    break;
                case 2:
                    imgIds = huaImgIds;
                    break;
            }
            // Starts one past the last visible tile so the image change appears from the right
            // edge as the strip scrolls.
            for (int i = lastVisiblePosition + 1; i < adapter.getData().size(); i++) {
                adapter.getData().set(i, imgIds[level]);
            }
            // A full rebind is used because up to the whole remaining list has changed.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the tile width to strip width divided by show, so show tiles fit across each strip. The
     * current check skips the adapter updates when the count has not changed, because
     * onRealTimeWaveGet calls this for every wave sample.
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
     * Gives each strip a horizontal LinearLayoutManager and 1000 flat mai_0 tiles, then starts
     * auto-scroll at speed 100. An adapter that already exists is kept, and only its data is
     * replaced. The initial tile width is half the strip width, which matches current being set to
     * 2 later.
     */
    private void initFlow() {
        int speed = 100;
        LinearLayoutManager layoutCun = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);

        mAsrCun.setLayoutManager(layoutCun);
        if (cunAdapter == null) {
            cunAdapter = new MaiFlowAdapter(mAsrCun.getWidth() / 2);
        }
        ArrayList<Integer> cun = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            cun.add(R.mipmap.mai_0);
        }
        cunAdapter.setNewData(cun);
        mAsrCun.setAdapter(cunAdapter);
        mAsrCun.openAutoScroll(speed, false);

        LinearLayoutManager layoutGuan = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        mAsrGuan.setLayoutManager(layoutGuan);
        if (guanAdapter == null) {
            guanAdapter = new MaiFlowAdapter(mAsrGuan.getWidth() / 2);
        }
        ArrayList<Integer> guan = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            guan.add(R.mipmap.mai_0);
        }
        guanAdapter.setNewData(guan);
        mAsrGuan.setAdapter(guanAdapter);
        mAsrGuan.openAutoScroll(speed, false);

        LinearLayoutManager layoutChi = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        mAsrChi.setLayoutManager(layoutChi);
        if (chiAdapter == null) {
            chiAdapter = new MaiFlowAdapter(mAsrChi.getWidth() / 2);
        }
        ArrayList<Integer> chi = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            chi.add(R.mipmap.mai_0);
        }
        chiAdapter.setNewData(chi);
        mAsrChi.setAdapter(chiAdapter);
        mAsrChi.openAutoScroll(speed, false);
    }

    /**
     * 发送测量命令
     */
    @Override
    public void sendMeasureStartCommand() {
        super.sendMeasureStartCommand();
    }

    /**
     * The left button keeps the measurement running and only forgets the dialog. The right button
     * sends the cancel command to the device before finishing. The cancel icon and the back key
     * both come here.
     */
    private void showCancelDialog() {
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
        return R.layout.activity_measure_3dflow;
    }

    @Override
    protected void onRealTimeWaveGet(RealtimeWaveItem dataItem) {
        // Scales the heart rate so that 75 maps to 4 tiles, then clamps the result to 3..5. For
        // example, heart 60 gives 3.2, rounded to 3; heart 100 gives 5.33, rounded to 5.
        int show = Math.round(dataItem.heart * 4 / (75f));
        if (show < 3) {
            show = 3;
        }
        if (show > 5) {
            show = 5;
        }
        Log.w("MeasureFlowActivity", "heart:" + show + " heart:" + (dataItem.heart * 4 / (75f)));
        // Each pulse position has its own wave array, and each array drives only its own strip.
        changeFlowImg(mAsrCun, cunAdapter, dataItem.waveCun);
        changeFlowImg(mAsrGuan, guanAdapter, dataItem.waveGuan);
        changeFlowImg(mAsrChi, chiAdapter, dataItem.waveChi);
        changeWidth(2);
    }

    @Override
    protected void onMeasureStatusChanged(RealTimeMeasureStatus status) {
        // QUEUE_FLUSH drops any phrase still being spoken, so only the newest status is heard.
        textToSpeech.speak(status.getDescription(), TextToSpeech.QUEUE_FLUSH, null);
    }

    /***
     * 测量完成
     */
    @Override
    protected void onMeasureFinished() {
        super.onMeasureFinished();
        // Speed 0 halts the scrolling, leaving the last painted tiles on screen.
        mAsrCun.openAutoScroll(0, false);
        mAsrGuan.openAutoScroll(0, false);
        mAsrChi.openAutoScroll(0, false);
        // When the storage permission is missing, popupPermissionTip asks for it, and the
        // onPermissionGet hook continues with the same upload.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            uploadCsv();
        } else {
            popupPermissionTip(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage_2);
        }
    }

    @Override
    protected void onPermissionGet(int requestCode) {
        uploadCsv();
    }

    private void uploadCsv() {
        // Posted to the UI thread because showLoading changes view visibility and this method can
        // also be reached from onPermissionGet.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });
        // The same uid is passed to the file upload and used twice in the save request.
        String uid = LanrinexManager.getInstance().getUid();
        uploadCSV(uid, new OssInterface() {
            @Override
            public void onStartUpload() {
            }

            @Override
            public void onSuccessUpload(String fileUrl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                // Builds the save request from the measured hand, the Android SDK level, the uid
                // and the URL of the uploaded CSV.
                PulseParamTen param = PulseParamTen.getParams("",hand, "20", "Android", Build.VERSION.SDK_INT+"", uid, uid, fileUrl,0,"F");
                uploadPulseData(param);
            }

            @Override
            public void onFailedUpload() {
                // The failure dialog must be shown on the UI thread; dismissing it returns
                // RESULT_MEASURE_FAIL to the caller.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogTipUtil.showIKnow(Measure3DFlowActivity.this, getString(R.string.unify_8), new DialogTipUtil.CommonCallback_I() {
                            @Override
                            public void onSuccess(String str) {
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
        mClLoading.setVisibility(View.VISIBLE);
        mLv.startAnimation();
    }

    private void dismissLoading() {
        mLv.stopAnimation();
        mClLoading.setVisibility(View.GONE);
    }

    /**
     * Sends the saved parameters to the server. A successful reply starts result polling, an error
     * shows the upload-failed dialog and closes the screen with RESULT_MEASURE_FAIL, and a token
     * overdue is ignored.
     */
    private void uploadPulseData(PulseParamTen param) {
        HttpUtil.getInstance().measurePulseSave(param, new TokenOverDueHttpImpl<String>() {

            @Override
            public void overdue() {

            }

            @Override
            public void showError(String msg) {
                showDialog = DialogTipUtil.showIKnow(Measure3DFlowActivity.this, getString(R.string.measure_data_uploading_failed), new DialogTipUtil.CommonCallback_I() {
                    @Override
                    public void onSuccess(String str) {
                        setResult(MeasureHandsActivity.RESULT_MEASURE_FAIL);
                        finish();
                    }
                });
            }

            @Override
            public void showResponse(String o) {
                startGetResultStatus();
            }
        });
    }

    /**
     * Creates the timer only once and restarts it on each call. CountDownTimer fires its first
     * tick right at start, so the server is asked for the result immediately and then about every
     * 3 seconds until the 26 seconds run out.
     */
    private void startGetResultStatus() {
        if (mCountTimer == null) {
            // Poll the result every 3 seconds, give up after 26 seconds
            mCountTimer = new CountDownTimer(26000L, 3000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    getResultStatus();
                }

                @Override
                public void onFinish() {
                    // Reached only if no non-null reply came back, because getResultStatus cancels
                    // the timer once one does.
                    showDialog = DialogTipUtil.showIKnow(Measure3DFlowActivity.this, getString(R.string.measure_data_uploading_failed), new DialogTipUtil.CommonCallback_I() {
                        @Override
                        public void onSuccess(String str) {
                            setResult(MeasureHandsActivity.RESULT_MEASURE_FAIL);
                            finish();
                        }
                    });
                }
            };
        }
        mCountTimer.start();
    }

    private void getResultStatus() {
        // Errors and token overdue are ignored, so the next timer tick simply asks again.
        HttpUtil.getInstance().getMeasurePulseResult(new TokenOverDueHttpImpl<String>() {

            @Override
            public void overdue() {

            }

            @Override
            public void showError(String msg) {
            }

            @Override
            public void showResponse(String usbResultStatus) {
                // A null body leaves the timer running, so polling continues until the next tick
                // or the timeout.
                if (usbResultStatus != null) {
                    dismissLoading();
                    Map<String, Object> usbResult = jsonToMap(usbResultStatus);
                    // jsonToMap stores every scalar as a trimmed string, hence the String cast and
                    // parse. A body that is not JSON, or has no numeric measure_result, counts as 0.
                    int measureResult;
                    try {
                        measureResult = Integer.valueOf((String) usbResult.get("measure_result"));
                    } catch (NullPointerException | NumberFormatException e) {
                        measureResult = 0;
                    }
                    // Any non-zero result closes with RESULT_OK; zero shows the failure
                    // dialog and closes with RESULT_MEASURE_FAIL, the same code as the other failure paths.
                    if (measureResult != 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showDialog = DialogTipUtil.showIKnow(Measure3DFlowActivity.this, getString(R.string.measure_data_uploading_failed), new DialogTipUtil.CommonCallback_I() {
                            @Override
                            public void onSuccess(String str) {
                                setResult(MeasureHandsActivity.RESULT_MEASURE_FAIL);
                                finish();
                            }
                        });
                    }
                    // Cancelling stops onFinish from showing the timeout dialog over the result.
                    // Setting the field to null makes a later startGetResultStatus build a fresh
                    // timer.
                    if (mCountTimer != null) {
                        mCountTimer.cancel();
                        mCountTimer = null;
                    }
                }
            }
        });
    }

    /**
     * Converts a JSON string into nested maps. Objects keep their keys, arrays are keyed "0", "1"
     * and so on, and every scalar is stored as a trimmed string. For example,
     * {"measure_result":1,"a":[2,{"b":3}]} becomes {measure_result="1", a={0="2", 1={b="3"}}}. A
     * JSON null becomes the string "null". Input that fails to parse returns null, and input
     * starting with neither '[' nor '{' returns an empty map.
     */
    Map<String, Object> jsonToMap(String jsonStr) {
        jsonStr = jsonStr.trim(); //trim()去掉字符串的前 后的（空格 换行\n） 否则json验证无法通过
        Map<String, Object> map = new HashMap<String, Object>();
        // Map是否是json数组
        if (jsonStr.charAt(0) == '[') {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(jsonStr);
                Object obj;
                for (int i = 0; i < jsonArray.length(); i++) {
                    obj = jsonArray.get(i);
                    // Nested containers are turned back into text and parsed again by the same
                    // method, so the depth of the result follows the depth of the input.
                    if (obj instanceof JSONArray || obj instanceof JSONObject) {
                        map.put(i + "", jsonToMap(obj.toString().trim()));
                    } else {
                        map.put(i + "", jsonArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                Log.e("异常", "json2Map: ", e);
                map = null;
            }
        } else if (jsonStr.charAt(0) == '{') {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonStr);
                Iterator<String> keyIter = jsonObject.keys();
                String key;
                Object value;
                while (keyIter.hasNext()) {
                    key = keyIter.next();
                    value = jsonObject.get(key);

                    if (value instanceof JSONArray || value instanceof JSONObject) {
                        map.put(key, jsonToMap(value.toString().trim()));
                    } else {
                        map.put(key, value.toString().trim());
                    }
                }
            } catch (JSONException e) {
                Log.e("异常", "json2Map: ", e);
                map = null;
            }
        } else {
            // 不是json数组也不是json对象，返回空map
            Log.e("异常", "json2Map: " + "字符串格式错误");
        }
        return map;
    }

    @Override
    protected void onUsbDetached() {
        super.onUsbDetached();
        // The UsbEvent is posted on the default EventBus before finishing, so any subscriber
        // learns of the detach when the user confirms.
        showDialog = DialogTipUtil.showIKnow(this, getString(R.string.usb_detach_tip), new DialogTipUtil.CommonCallback_I() {
            @Override
            public void onSuccess(String str) {
                EventBus.getDefault().post(new UsbEvent());
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop cuts off speech in progress, and shutdown releases the engine.
        textToSpeech.stop();
        textToSpeech.shutdown();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Dismisses whichever dialog was shown last, so no dialog outlives the window it belongs
        // to.
        if (showDialog != null) {
            showDialog.dismiss();
        }
        // Result polling ends with the screen.
        if (mCountTimer != null) {
            mCountTimer.cancel();
        }
    }

    @Override
    protected boolean fitSystemWindows() {
        return false;
    }

    @Override
    protected boolean translucentStatus() {
        return true;
    }

    /**
     * The back key asks for confirmation and sends the device cancel command instead of leaving
     * directly.
     */
    @Override
    public void onBackPressed() {
        showCancelDialog();
    }
}
