/*
 * Binds to TYUsbDeviceService, turns its numbered messages into overridable hooks, and runs
 * pulse-wave measurements on the connected device. Binding happens on each resume through
 * UsbConnection, which hands the service a MessageHandler; every device command then goes through
 * usbConnection.usbBinder, so it needs onServiceConnected to have run. Incoming samples feed
 * recentData and csvData. Step mode uses a single fixed countdown. Drop mode advances the
 * checkMeasureStatus state machine once per sample, while the self-reposting measureRunnable
 * starts the countdown and reports progress. After a run, uploadCSV checks storage and network
 * access, writes csvData with CSVWriter, uploads it through OssFileUtil and reports the outcome to
 * an OssInterface.
 */
package com.lanrinex.tyusbsdk;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.opencsv.CSVWriter;
import com.lanrinex.tyusbsdk.pulse.bean.RealtimeWaveItem;
import com.lanrinex.tyusbsdk.pulse.ui.BaseActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Subclasses get device and measurement events by overriding the empty protected hooks. Hooks
 * driven by service messages run on the main looper, because MessageHandler is created in
 * onResume. measureHandler posts to that same looper, so the sample buffers and the state machine
 * are touched from one thread.
 */
public class TYUsbDeviceActivity extends BaseActivity {

    /**
     * Replaced on every resume; the service receives the new instance in onServiceConnected.
     */
    private MessageHandler mHandler;
    /**
     * Null before the first onResume and after onDestroy; its usbBinder stays null until
     * onServiceConnected has run.
     */
    private UsbConnection usbConnection;

    // 最近的脉波数据（最多25条，最新的在最前）
    private List recentData;
    // 完整的脉波数据
    private List csvData;

    // 测量时间（毫秒）
    private long measureTime;
    // 测量时间间隔（毫秒）
    private long measureTickTime;

    /**
     * Non-null only while a countdown runs. Both timer creators check for null first, so at most
     * one countdown exists at a time, and uploadCSV refuses to run while it is set.
     */
    private CountTimer countTimer;

    /**
     * Used for runtime permission dialogs on API 23 to 29, and for the repeated INTERNET request
     * made from the API 30 path.
     */
    private int BEFORE_M_REQUEST_CODE = 100;
    /**
     * Used both for the all-files-access settings screen and for the INTERNET request on API 30
     * and above, so onActivityResult and onRequestPermissionsResult both branch on it.
     */
    private int AFTER_M_REQUEST_CODE = 101;
    /**
     * The three flags hold the last known check results; an upload proceeds only when all three
     * are true.
     */
    private boolean write_access = false;
    private boolean read_access = false;
    private boolean internet_access = false;

    /**
     * Set by the drop-mode timer's onFinish and cleared when a drop measurement starts.
     */
    private boolean isMeasureTimeOver = false;

    /**
     * Each deferred uploadCSV call replaces it; the permission callbacks upload it whenever they
     * find all three flags true.
     */
    private CsvUploadItem pendingUpload;

    @Override
    protected int initLayoutResId() { return 0;}

    /**
     * Creates the sample buffers and sets a 102000 ms (102 * 1000) measurement with 200 ms ticks,
     * then checks permissions. A subclass can change both times after super.onCreate, because each
     * CountTimer reads them when it is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init list
        recentData = new ArrayList();
        // Grows without a cap until a successful CSV write clears it.
        csvData = new ArrayList();

        // 设定测量总时间
        setMeasureTotalTime(102 * 1000);
        // 设定测量间隔
        setMeasureTickTime(200);

        // 检查权限
        checkPermission();
    }

    @Override
    protected void init() {
    }

    /**
     * Binding again on every resume means the service always holds the newest handler.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initConnectionHandle();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * sendCancelMeasureCommand runs before unbindService because the cancel goes out through the
     * binder; it also stops the local countdown and polling.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (usbConnection != null) {
            sendCancelMeasureCommand();
            unbindService(usbConnection);
            usbConnection = null;
        }
        // Commands and the end of a drop measurement still delayed go with the screen.
        measureHandler.removeCallbacksAndMessages(null);
    }

    private void initConnectionHandle() {
        // Runs on every resume and replaces mHandler and usbConnection with new instances before
        // binding again. The previous binding is released once the new one holds the service.
        UsbConnection previous = usbConnection;
        mHandler = new MessageHandler(this);
        usbConnection = new UsbConnection(mHandler);
        Intent intent = new Intent(this, TYUsbDeviceService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection arrives asynchronously,
        // so usbBinder is unset until onServiceConnected.
        bindService(intent, usbConnection, BIND_AUTO_CREATE);
        // Unbinding only after the new bind keeps one binding alive throughout, so a bound service
        // is not torn down between the two calls.
        if (previous != null) {
            unbindService(previous);
        }
    }

    /**
     * 设定测量总时间
     */
    protected void setMeasureTotalTime(long millisSeconds) {
        // Read whenever a CountTimer is built, so a change takes effect on the next measurement
        // and leaves a running countdown untouched.
        this.measureTime = millisSeconds;
    }

    /**
     * 设定测量间隔
     */
    protected void setMeasureTickTime(long millisSeconds) {
        // Also the delay between measureRunnable runs. That delay is read at every repost, so it
        // changes polling at once.
        this.measureTickTime = millisSeconds;
    }

    public long getMeasureTotalTime() {
        return measureTime;
    }

    public long getMeasureTickTime() {
        return measureTickTime;
    }

    /**
     * Called from message 0; the other empty hooks below map to messages 2 and 3 (device
     * permission), 4 and 5 (connect result), 8 (status) and 9 (version).
     */
    protected void onUsbAttached() {
    }

    protected void onUsbDetached() {
    }

    protected void onDevicePermissionGranted() {
    }

    protected void onDevicePermissionRejected() {
    }

    protected void onDeviceConnectedSuccessfully() {
    }

    protected void onDeviceConnectFailed() {
    }

    protected void onDeviceReceiveStatus(int deviceStatus) {
    }

    protected void onDeviceReceiveVersion(TYDeviceSoftware tyDeviceSoftware) {
    }

    protected void onDeviceReceiveName(String deviceName) {
    }

    /**
     * Called by checkMeasureStatus once per state transition, just after the state field is
     * updated.
     */
    protected void onMeasureStatusChanged(RealTimeMeasureStatus realTimeMeasureStatus) {
    }

    /**
     * Called by measureRunnable on every tick while drop mode is not in START_MEASURE, with the
     * newest buffered sample.
     */
    protected void onMeasureInOtherStatus(String[] data) {
    }

    /**
     * Receives elapsed = measureTime - millisUntilFinished; with 102000 total and 101800 left it
     * gets 200. It is skipped on ticks where csvData is still empty.
     */
    protected void onMeasureDataReceived(long currentTime, long totalTime, String[] data) {
    }

    /**
     * Step mode calls it when the countdown finishes. Drop mode calls it 2000 ms after
     * END_MEASURE, in both cases after the cancel command.
     */
    protected void onMeasureFinished() {
    }

    /**
     * Stops the polling loop and the countdown before telling the subclass, so no tick fires after
     * detach.
     */
    private void usbDetached() {
        // Only the polling loop is removed; one-off command runnables already posted with a 500 ms
        // delay stay queued.
        measureHandler.removeCallbacks(measureRunnable);
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
        onUsbDetached();
    }

    /**
     * 发送设备状态信息获取指令
     */
    public void sendDeviceStatusCommad() {

        // The connection check runs when the runnable fires 500 ms later, not at call time.
        // onDestroy drops the runnable if it is still pending; the status reply arrives as message
        // 8.
        measureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (usbConnection.usbBinder.getSerialDeviceConnected()) {
                    usbConnection.usbBinder.sendDeviceStatusCommad();
                }
            }
        }, 500);
    }


    /**
     * DROP_TYPE takes the pressure-driven flow; any other value, null included, takes the
     * fixed-countdown flow.
     */
    public void startMeasure(HandType hType, MeasureType mType) {
        if(mType == MeasureType.DROP_TYPE) {
            sendMeasureWaitCommand(hType);
        }else {
            sendMeasureCommand(hType);
        }
    }

    /**
     * Decides in onReceiveMaiData whether samples drive the state machine. While it is null,
     * before any measurement, samples go straight to csvData.
     */
    private MeasureType measureType;

    /**
     * 发送测量指令 通用版，测量时间到自动取消测量并回调结束
     */
    public void sendMeasureCommand(final HandType handType) {
        // After 500 ms, if no countdown runs and the device is connected, this sends the binder's
        // wait command and starts the countdown. If a countdown is already running, the whole
        // call, command included, does nothing.
        measureType = MeasureType.STEP_TYPE;
        measureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countTimer == null && usbConnection.usbBinder.getSerialDeviceConnected()) {
                    usbConnection.usbBinder.sendMeasureWaitCommand(handType);
                    countTimer = new CountTimer(measureTime, measureTickTime, new CallbackInterface() {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            LogUtils.d("Timer onTick");
                            LogUtils.d("Time Left:" + String.valueOf(millisUntilFinished));
                            if (csvData.size() > 0) {
                                String[] updatedData = (String[])csvData.get(csvData.size() -1);
                                LogUtils.d(Arrays.toString(updatedData));
                                onMeasureDataReceived(measureTime - millisUntilFinished, measureTime, updatedData);
                            }
                        }

                        @Override
                        public void onFinish() {
                            LogUtils.d("Timer onFinish");
                            countTimer = null;
                            sendCancelMeasureCommand();
                            onMeasureFinished();
                        }
                    });
                    countTimer.start();
                }
            }
        }, 500);
    }

    /**
     * Created during field initialisation with the no-argument constructor, so it posts to the
     * looper of the thread that constructs the activity.
     */
    Handler measureHandler = new Handler();
    Runnable measureRunnable = new Runnable() {
        @Override
        public void run() {
            // Before START_MEASURE, null included, only the newest sample is reported; with an
            // empty buffer the tick does nothing but repost.
            if(currentMeasureStatus != RealTimeMeasureStatus.START_MEASURE) {
                if (recentData.size() > 0) {
                    onMeasureInOtherStatus((String[])recentData.get(0));
                }
            } else {
                // The countdown starts on the first tick that sees START_MEASURE. The state
                // changes when a sample arrives, so the start can lag by up to one tick, 200 ms by
                // default.
                if (countTimer == null) {
                    countTimer = new CountTimer(measureTime, measureTickTime, new CallbackInterface() {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            LogUtils.d("Timer onTick");
                            LogUtils.d("Time Left:" + String.valueOf(millisUntilFinished));
                            if (csvData.size() > 0) {
                                String[] updatedData = (String[])csvData.get(csvData.size() -1);
                                LogUtils.d(Arrays.toString(updatedData));
                                onMeasureDataReceived(measureTime - millisUntilFinished, measureTime, updatedData);
                            }
                        }

                        @Override
                        public void onFinish() {
                            LogUtils.d("Timer onFinish");
                            countTimer = null;
                            // Only sets the flag. The end is decided by the next sample in
                            // checkMeasureStatus, so finishing needs device data to keep arriving.
                            isMeasureTimeOver = true;
                        }
                    });
                    countTimer.start();
                }
            }
            // Reposts itself on every run without any condition. Only removeCallbacks in
            // sendCancelMeasureCommand or usbDetached stops it.
            measureHandler.postDelayed(measureRunnable, measureTickTime);
        }
    };

    /**
     * 发送等待测量指令，按压力变化自动开始测量
     */
    public void sendMeasureWaitCommand(final HandType handType) {
        // Drop mode: the device waits for pressure, and the sample stream decides when recording
        // starts.
        measureType = MeasureType.DROP_TYPE;
        // Each drop measurement runs the state machine from the start.
        currentMeasureStatus = null;
        // Cleared so that only a countdown from this run can end it.
        isMeasureTimeOver = false;
        measureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The wait command is sent only when connected, but polling starts either way.
                if (usbConnection.usbBinder.getSerialDeviceConnected()) {
                    usbConnection.usbBinder.sendMeasureWaitCommand(handType);
                }
                // Running the runnable directly starts the loop at once; its own repost keeps it
                // going every measureTickTime.
                measureRunnable.run();
            }
        }, 500);
    }

    /**
     * 发送测量开始指令
     */
    public void sendMeasureStartCommand() {
        // Sent at once with no delay; checkMeasureStatus calls it when the pressure settles.
        if (usbConnection.usbBinder.getSerialDeviceConnected()) {
            usbConnection.usbBinder.sendMeasureStartCommand();
        }
    }

    /**
     * 发送测量取消指令
     */
    public void sendCancelMeasureCommand() {
        // The null check on usbBinder lets onDestroy call this before the service has connected.
        if (usbConnection.usbBinder != null && usbConnection.usbBinder.getSerialDeviceConnected()) {
            usbConnection.usbBinder.sendCancelMeasureCommand();
        }
        // The device is told to cancel only while bound and connected, but the local timer and
        // polling are stopped in either case.
        measureHandler.removeCallbacks(measureRunnable);
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
    }

    /**
     * 发送获取版本号指令
     */
    public void sendDeviceVersionCommand() {
        // Same 500 ms delayed pattern as the status command; the reply arrives as message 9.
        measureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (usbConnection.usbBinder.getSerialDeviceConnected()) {
                    usbConnection.usbBinder.sendDeviceVersionCommand();
                }
            }
        }, 500);
    }

    /**
     * 发送升级指令
     */
    public void sendDeviceUpdateCommand() {
        if (usbConnection.usbBinder.getSerialDeviceConnected()) {
            usbConnection.usbBinder.sendDeviceUpdateCommand();
        }
    }

    /**
     * 获取设备名称
     */
    public String getDeviceName() {
        // Returns "" when no device is connected.
        if (usbConnection.usbBinder.getSerialDeviceConnected()) {
            return usbConnection.usbBinder.getDeviceName();
        }
        return "";
    }

    public HandType getCurrentHand() {
        return usbConnection.usbBinder.getCurrentHand();
    }

    /**
     * Null means no drop run is in progress; sendMeasureWaitCommand resets it to null.
     */
    private RealTimeMeasureStatus currentMeasureStatus = null;

    /**
     * 获取脉波MAI数据回调
     */
    private void onReceiveMaiData(List<String> maiDataArray) {
        // Keeps the 25 newest samples with the newest at index 0. When full, the oldest at the end
        // is dropped first: after sample 26 the list still holds 25, with sample 26 at index 0 and
        // sample 2 at index 24.
        if(measureType == MeasureType.DROP_TYPE ) {
            if (recentData.size() < 25) {
                recentData.add(0, maiDataArray.toArray(new String[maiDataArray.size()]));
            } else {
                recentData.remove(recentData.size() - 1);
                recentData.add(0, maiDataArray.toArray(new String[maiDataArray.size()]));
            }

            // The state is tested before checkMeasureStatus runs. So the sample that triggers
            // START_MEASURE is not recorded, while the one that moves the run to FINISH_MEASURE or
            // END_MEASURE still is.
            if (currentMeasureStatus == RealTimeMeasureStatus.START_MEASURE) {
                csvData.add(maiDataArray.toArray(new String[maiDataArray.size()]));
            }
            checkMeasureStatus();
        }else {
            // Step mode records every sample, including ones that arrive before or after the
            // countdown.
            csvData.add(maiDataArray.toArray(new String[maiDataArray.size()]));
        }
    }

    /**
     * State machine for drop-mode measurement, advanced once per incoming sample. It goes from
     * null to WAITING_INFLATE on the first sample. It moves to COMPLETE_INFLATE once 25 samples
     * are buffered and the newest index-98 value is above 25000. It moves to START_MEASURE once
     * that value has settled, and then waits for the timer before going to FINISH_MEASURE or
     * END_MEASURE. Starting a drop measurement sets the state back to null.
     */
    private void checkMeasureStatus() {
        // The first sample only moves the state on; its pressure is not examined.
        if (currentMeasureStatus == null) {
            currentMeasureStatus = RealTimeMeasureStatus.WAITING_INFLATE;
            onMeasureStatusChanged(RealTimeMeasureStatus.WAITING_INFLATE);
        } else if (currentMeasureStatus == RealTimeMeasureStatus.WAITING_INFLATE) {
            // A COMPLETE_INFLATE check needs a full buffer, so sendMeasureWaitCommand does not
            // empty recentData.
            if (recentData.size() == 25) {
                String[] currentMaiData = (String[])recentData.get(0);
                // Field 98 is parsed as an integer: "25001" passes and "25000" does not. A row
                // with fewer than 99 fields, or a non-integer value there, throws out of the
                // message dispatch.
                if (Integer.valueOf(currentMaiData[98]) > 25000) {
                    currentMeasureStatus = RealTimeMeasureStatus.COMPLETE_INFLATE;
                    onMeasureStatusChanged(RealTimeMeasureStatus.COMPLETE_INFLATE);
                }
            }
        } else if (currentMeasureStatus == RealTimeMeasureStatus.COMPLETE_INFLATE) {
            String[] currentMaiData = (String[])recentData.get(0);
            String[] lastMaiData = (String[])recentData.get(recentData.size() - 1);
            // Compares the newest sample with the oldest of the buffered 25. Newest 24500 and
            // oldest 24650 differ by 150, which is at most 200, and 24500 is above 24000, so
            // measuring starts; a newest value of exactly 24000 fails.
            if (Math.abs(Integer.valueOf(currentMaiData[98]) - Integer.valueOf(lastMaiData[98])) <= 200 && Integer.valueOf(currentMaiData[98]) > 24000) {
                currentMeasureStatus = RealTimeMeasureStatus.START_MEASURE;
                onMeasureStatusChanged(RealTimeMeasureStatus.START_MEASURE);
                // The hook runs first, and then the device gets the start command.
                sendMeasureStartCommand();
            }
        } else if (currentMeasureStatus == RealTimeMeasureStatus.START_MEASURE) {
            // Nothing happens until the countdown sets the flag. Then a value of 4000 or more
            // waits in FINISH_MEASURE for the drop, and a lower value ends the run at once.
            if (isMeasureTimeOver) {
                String[] currentMaiData = (String[])recentData.get(0);
                if (Integer.valueOf(currentMaiData[98]) >= 4000) {
                    currentMeasureStatus = RealTimeMeasureStatus.FINISH_MEASURE;
                    onMeasureStatusChanged(RealTimeMeasureStatus.FINISH_MEASURE);
                } else {
                    currentMeasureStatus = RealTimeMeasureStatus.END_MEASURE;
                    onMeasureStatusChanged(RealTimeMeasureStatus.END_MEASURE);

                    // The 2000 ms delay sits on measureHandler, so onDestroy removes it if still
                    // pending.
                    measureHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendCancelMeasureCommand();
                            onMeasureFinished();
                        }
                    }, 2000);
                }
            }
        } else if (currentMeasureStatus == RealTimeMeasureStatus.FINISH_MEASURE) {
            // Checked on each sample; for example 3999 ends the run and 4000 keeps waiting.
            String[] currentMaiData = (String[])recentData.get(0);
            if (Integer.valueOf(currentMaiData[98]) < 4000) {
                currentMeasureStatus = RealTimeMeasureStatus.END_MEASURE;
                onMeasureStatusChanged(RealTimeMeasureStatus.END_MEASURE);

                // After END_MEASURE no branch matches, so later samples only refill recentData
                // until the delayed cancel stops polling.
                measureHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCancelMeasureCommand();
                        onMeasureFinished();
                    }
                }, 2000);
            }
        }
    }

    /**
     * 实时数据回调
     */
    protected void onReceiveRealTimeData(RealTimeDataItem realtimeData) {
    }

    /**
     * Message 11 calls this; messages 7, 12 and 13 call the other real-time data hooks here.
     */
    protected void onReceivePeriodicFeatureData(List<Integer> features) {
    }

    protected void onReceiveAmplitudeData(List<Integer> amplitude) {
    }

    protected void onRealTimeWaveGet(RealtimeWaveItem dataItem) {
    }

    /**
     * Flags change only for permissions present in the result arrays; any other permission keeps
     * its previous flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == BEFORE_M_REQUEST_CODE) {
            List<String> permissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        write_access = true;
                    } else {
                        write_access = false;
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }

                if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        read_access = true;
                    } else {
                        read_access = false;
                        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }

                if (permission.equals(Manifest.permission.INTERNET)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        internet_access = true;
                    } else {
                        internet_access = false;
                        permissionList.add(Manifest.permission.INTERNET);
                    }
                }
            }

            // Resumes a deferred upload once all three flags are true.
            if (write_access && read_access && internet_access) {
                if (pendingUpload != null) {
                    uploadCSVAction(pendingUpload.uid, pendingUpload.ossInterface, pendingUpload.csv, pendingUpload.fileName);
                }
            }
        } else if (requestCode == AFTER_M_REQUEST_CODE) {
            // This branch reads only INTERNET. Storage flags come from onActivityResult or from
            // earlier checks.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.INTERNET)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        internet_access = true;
                    } else {
                        internet_access = false;
                    }
                }
            }

            if (write_access && read_access && internet_access) {
                if (pendingUpload != null) {
                    uploadCSVAction(pendingUpload.uid, pendingUpload.ossInterface, pendingUpload.csv, pendingUpload.fileName);
                }
            } else {
                if (!internet_access) {
                    // Asks again under BEFORE_M_REQUEST_CODE, so the answer is handled by the
                    // first branch above.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, BEFORE_M_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Handles the return from the all-files-access settings screen. Below API 30 it does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AFTER_M_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    write_access = true;
                    read_access = true;
                } else {
                    // If access is still missing, the settings screen opens again with the same
                    // code, so each return repeats this check.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, AFTER_M_REQUEST_CODE);
                }
                if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                    internet_access = false;
                    // Uses AFTER_M_REQUEST_CODE, so the result is read by the second branch of
                    // onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.INTERNET}, AFTER_M_REQUEST_CODE);
                } else {
                    internet_access = true;
                }

                if (write_access && read_access && internet_access) {
                    if (pendingUpload != null) {
                        uploadCSVAction(pendingUpload.uid, pendingUpload.ossInterface, pendingUpload.csv, pendingUpload.fileName);
                    }
                }
            }
        }
    }

    /**
     * On API 23 to 29 it requests any missing runtime permissions in one dialog. On API 30 and
     * above it opens the all-files-access screen and requests INTERNET separately. Below API 23
     * neither branch runs and all three flags stay false.
     */
    private void checkPermission() {
        // Creates the lanrinex folder at the root of external storage. The result of mkdir is
        // ignored.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/lanrinex/";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdir();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            List<String> permissionList = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                write_access = false;
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                write_access = true;
            }

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                read_access = false;
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                read_access = true;
            }

            if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                internet_access = false;
                permissionList.add(Manifest.permission.INTERNET);
            } else {
                internet_access = true;
            }

            if (write_access && read_access && internet_access) {
                // already grant all permission
            } else {
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), BEFORE_M_REQUEST_CODE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                write_access = true;
                read_access = true;
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, AFTER_M_REQUEST_CODE);
            }
            if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                internet_access = false;
                requestPermissions(new String[]{Manifest.permission.INTERNET}, AFTER_M_REQUEST_CODE);
            } else {
                internet_access = true;
            }
        }
    }

    /**
     * 上传CSV数据
     */
    protected void uploadCSV(String uid, OssInterface ossInterface) {
        // When refused, no OssInterface callback runs, not even onStartUpload.
        if (csvData.size() == 0 || countTimer != null) {
            LogUtils.d("CSV无数据或正在测脉中...");
            return;
        }

        if (ossInterface != null) {
            ossInterface.onStartUpload();
        }

        // yyMMddHHmmss gives 12 digits. With uid "u1", device name "D" and the left hand, the name
        // is the 12 digits followed by "_u1_D_L.csv". Any hand other than LEFT_HAND, null
        // included, gives "R".
        String timeString = new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        String handString = usbConnection.usbBinder.getCurrentHand() == HandType.LEFT_HAND ? "L" : "R";
        String fileName = timeString + "_" + uid + "_" + usbConnection.usbBinder.getDeviceName() + "_" + handString + ".csv";
        // The CSV goes into the lanrinex folder under the external cache dir, made here if missing.
        new File(getExternalCacheDir(), "lanrinex").mkdirs();
        String csvPath = getExternalCacheDir() + "/lanrinex/" + fileName;

        // Repeats the checks from checkPermission, so an upload sees the current grant state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            List<String> permissionList = new ArrayList<>();

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                write_access = false;
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                write_access = true;
            }

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                read_access = false;
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                read_access = true;
            }

            if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                internet_access = false;
                permissionList.add(Manifest.permission.INTERNET);
            } else {
                internet_access = true;
            }

            // All three flags must be true to upload now. Otherwise the request is stored in
            // pendingUpload and resumed from onRequestPermissionsResult.
            if (write_access && read_access && internet_access) {
                uploadCSVAction(uid, ossInterface, csvPath, fileName);
            } else {
                // csvPath is fixed now, so a deferred upload keeps this timestamp and name.
                pendingUpload = new CsvUploadItem(uid, ossInterface, csvPath, fileName);
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), BEFORE_M_REQUEST_CODE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                write_access = true;
                read_access = true;
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, AFTER_M_REQUEST_CODE);
            }
            if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                internet_access = false;
                requestPermissions(new String[]{Manifest.permission.INTERNET}, AFTER_M_REQUEST_CODE);
            } else {
                internet_access = true;
            }

            // If access is still missing, pendingUpload is kept until onActivityResult or
            // onRequestPermissionsResult finds all three flags set.
            if (write_access && read_access && internet_access) {
                uploadCSVAction(uid, ossInterface, csvPath, fileName);
            } else {
                pendingUpload = new CsvUploadItem(uid, ossInterface, csvPath, fileName);
            }
        }
    }

    /**
     * Writes every csvData row to csvPath and then uploads the file under the object key
     * "mai3/Csv/<uid>/<fileName>". The OssInterface learns the outcome through exactly one of
     * onSuccessUpload or onFailedUpload.
     */
    private void uploadCSVAction(String uid, OssInterface ossInterface, String csvPath, String fileName) {
        CSVWriter writer = null;
        try {
            // FileWriter replaces any existing file at csvPath.
            writer = new CSVWriter(new FileWriter(csvPath));
            writer.writeAll(csvData);
            writer.close();
            // csvData is cleared only after a successful write. After an IOException the rows are
            // kept and the upload fails without running.
            csvData.clear();
        } catch (IOException e) {
            e.printStackTrace();
            if (ossInterface != null) {
                ossInterface.onFailedUpload();
            }
            return;
        }

        try {
            OssFileUtil.getInstance().upload(getApplicationContext(), "mai3/Csv/" + uid + "/" + fileName, csvPath, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                @Override
                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                    // The upload callbacks post to the main looper, so OssInterface methods run on
                    // the main thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.d("OSS上传完成");
                            if(ossInterface!=null){
                                // The URL is built as OssFileUtil.endPoint, "/", bucket name, "/",
                                // object key.
                                ossInterface.onSuccessUpload(OssFileUtil.endPoint +"/" + request.getBucketName() + "/" + request.getObjectKey());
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
                            if(ossInterface!=null){
                                ossInterface.onFailedUpload();
                            }
                        }
                    });
                }
            });

        } catch (ClientException e) {
            e.printStackTrace();
            if (ossInterface != null) {
                ossInterface.onFailedUpload();
            }
        } catch (ServiceException e) {
            e.printStackTrace();
            if (ossInterface != null) {
                ossInterface.onFailedUpload();
            }
        }
    }

    /**
     * CSV上传结果回调接口
     */
    public interface OssInterface {
        /**
         * Called once the guard in uploadCSV passes, before the permission checks, so it can come
         * well before a deferred upload.
         */
        void onStartUpload();

        /**
         * Receives the URL built in onSuccess.
         */
        void onSuccessUpload(String url);

        /**
         * Called when the CSV cannot be written or the upload fails.
         */
        void onFailedUpload();
    }

    // 查找TY USB设备列表
    private List<UsbDevice> findTYUsbDevices() {
        return usbConnection.usbBinder.findTYDevices();
    }

    /**
     * 连接默认TY设备
     */
    protected void connectDefaultTYDevice(TYDeviceConnectCallback callback) {
        // The binder keeps the callback; message 10 later calls its
        // deviceConnectedSuccessCallback.
        usbConnection.usbBinder.connectDefaultTYDevice(callback);
    }

    /**
     * 连接指定左右手的TY设备
     */
    protected void connectAccurateTYDevice(boolean isLeft, TYDeviceConnectCallback callback) {
        usbConnection.usbBinder.connectAccurateTYDevice(isLeft, callback);
    }

    /**
     * 断开当前TY设备
     */
    protected void disconnectCurrentTYDevice() {
        usbConnection.usbBinder.disconnectCurrentTYDevice();
    }

    /**
     * Static and holding the activity only through a WeakReference, so queued messages do not keep
     * the activity itself alive. Codes without a case are ignored.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<TYUsbDeviceActivity> mActivity;

        private MessageHandler(TYUsbDeviceActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    mActivity.get().onUsbAttached();
                    break;
                case 1:
                    // Goes through usbDetached so polling and the countdown stop before the hook
                    // runs.
                    mActivity.get().usbDetached();
                    break;
                case 2:
                    mActivity.get().onDevicePermissionGranted();
                    break;
                case 3:
                    mActivity.get().onDevicePermissionRejected();
                    break;
                case 4:
                    mActivity.get().onDeviceConnectedSuccessfully();
                    break;
                case 5:
                    mActivity.get().onDeviceConnectFailed();
                    break;
                case 6:
                    // The only message that feeds the sample buffers and the drop-mode state
                    // machine.
                    mActivity.get().onReceiveMaiData((List<String>) msg.obj);
                    break;
                case 7:
                    mActivity.get().onReceiveRealTimeData((RealTimeDataItem) msg.obj);
                    break;
                case 8:
                    mActivity.get().onDeviceReceiveStatus((Integer) msg.obj);
                    break;
                case 9:
                    mActivity.get().onDeviceReceiveVersion((TYDeviceSoftware) msg.obj);
                    break;
                case 10:
                    // Message 10 goes to the binder's stored connect callback, not to a hook; with
                    // no callback set it does nothing.
                    if (mActivity.get().usbConnection.usbBinder.getDeviceConnectCallback() != null) {
                        mActivity.get().usbConnection.usbBinder.getDeviceConnectCallback().deviceConnectedSuccessCallback((String) msg.obj);
                    }

                    break;
                case 11:
                    mActivity.get().onReceivePeriodicFeatureData((List<Integer>) msg.obj);
                    break;
                case 12:
                    mActivity.get().onReceiveAmplitudeData((List<Integer>) msg.obj);
                    break;
                case 13:
                    mActivity.get().onRealTimeWaveGet((RealtimeWaveItem) msg.obj);
                    break;
            }
        }
    }

    /**
     * Inner class, so the activity reads usbBinder straight from this connection.
     */
    private class UsbConnection implements ServiceConnection {

        private TYUsbDeviceService usbService;
        private TYUsbDeviceService.TYUsbBinder usbBinder;
        private MessageHandler handler;

        public UsbConnection(MessageHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Casts the IBinder to TYUsbBinder, then gives the service this connection's handler.
            // Messages therefore reach the MessageHandler made in the same initConnectionHandle
            // call.
            usbBinder = (TYUsbDeviceService.TYUsbBinder) iBinder;
            usbService = usbBinder.getService();
            usbService.setHandler(handler);
            LogUtils.d("------TYUsbActivity Bind------");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.d("------TYUsbActivity UnBind------");
        }
    }
}
