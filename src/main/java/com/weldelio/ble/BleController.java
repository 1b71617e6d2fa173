/*
 * Singleton controller for a Bluetooth LE pulse-measuring device, driven through the shared
 * BleManager. It subscribes to notifications on one characteristic and rebuilds frames that begin
 * with a four-byte header. Each complete frame goes to a parser chosen by its type byte, and the
 * parsers fill result beans and call the device and measurement listeners. Outgoing commands are
 * framed by BleDataUtil.getCommandBytes with a running serial and written to a second
 * characteristic. The normal order is init, setBleDevice, setMeasureId/setHand and startMeasure;
 * the device's status reports then trigger getResult, and the total-pulse frame completes the
 * measurement, saving buffered heat-map rows to CSV first if any arrived. The reassembly buffer,
 * result beans, CSV rows and notification flags are shared across callbacks and reset by clearData
 * and recycle.
 */
package com.weldelio.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import com.weldelio.bean.SanBuJiuHou;
import com.opencsv.CSVWriter;
import com.lanrinex.pulse.fastble.BleManager;
import com.lanrinex.pulse.fastble.callback.BleNotifyCallback;
import com.lanrinex.pulse.fastble.callback.BleWriteCallback;
import com.lanrinex.pulse.fastble.data.BleDevice;
import com.lanrinex.pulse.fastble.exception.BleException;
import com.lanrinex.pulse.fastble.scan.BleScanRuleConfig;
import com.lanrinex.pulse.fastble.utils.HexUtil;
import com.lanrinex.tyusbsdk.pulse.bean.PulseCharacter;
import com.lanrinex.tyusbsdk.pulse.bean.PulseFigure;
import com.lanrinex.tyusbsdk.pulse.bean.Pulsebean;
import com.lanrinex.tyusbsdk.pulse.bean.TotalPulse;
import com.lanrinex.tyusbsdk.pulse.util.LogUtil;
import com.lanrinex.tyusbsdk.pulse.util.ToastUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance holds all connection and measurement state, so every caller sees the
 * same device, buffers and listeners.
 */
public class BleController extends BleDelayController {
    /**
     * Holds the name of the last CSV written by saveCsv; it stays null until a heat-map
     * measurement has been saved.
     */
    private String fileName;
    /**
     * Only ever changed through setConnected; nothing in this class sets it from BLE events,
     * recycle included.
     */
    private boolean isConnected = false;
    public String getFileName() {
        return fileName;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * -1 means no type has been set; recycle puts it back to -1.
     */
    private int connectedDeviceType = -1;
    private Application mApplication;

    public int getConnectedDeviceType() {
        return connectedDeviceType;
    }

    public void setConnectedDeviceType(int connectedDeviceType) {
        this.connectedDeviceType = connectedDeviceType;
    }

    public int getBattery() {
        return battery;
    }

    public int getYjversion() {
        return yjversion;
    }

    public int getSjversion() {
        return sjversion;
    }

    public int getGjversion() {
        return gjversion;
    }

    public int getChannel() {
        return channel;
    }

    private static final String TAG = "BleController";
    /**
     * Built from the external storage root when the class loads, with "ble_bin" appended as a
     * subdirectory.
     */
    public static final String FIRMWARE_PATH = Environment.getExternalStorageDirectory() + File.separator + "ble_bin";
    /**
     * Filled lazily by getInstance with double-checked locking on the class object, so the
     * constructor runs at most once per lock-guarded creation.
     */
    private static BleController instance;

    private BleController() {
    }

    /**
     * The unlocked null test skips synchronization once the instance exists; the second test
     * inside the lock stops two racing threads from both constructing.
     */
    public static BleController getInstance() {
        if (instance == null) {
            synchronized (BleController.class) {
                if (instance == null) {
                    instance = new BleController();
                }
            }
        }
        return instance;
    }

    public boolean isMeasuring() {
        return isMeasuring;
    }

    /**
     * Must run before startMeasure and saveCsv: it stores the Application used for toasts and sets
     * PATH_ROOT, the base directory for CSV output.
     */
    public void init(Application mApplication) {
        this.mApplication = mApplication;
        PATH_ROOT = mApplication.getExternalCacheDir().getPath();
        BleManager.getInstance().init(mApplication);
        // Default link policy: BleManager logging on, up to 3 reconnect attempts 5000 ms apart,
        // and a 5000 ms timeout per BLE operation.
        BleManager.getInstance().enableLog(true).setReConnectCount(3, 5000).setOperateTimeout(5000);
    }

    public BleController enableLog(boolean enable) {
        BleManager.getInstance().enableLog(enable);
        return this;
    }

    /**
     * Clamps the arguments before passing them on: a count of 15 becomes 10 and an interval of
     * -200 becomes 0, while smaller counts and positive intervals pass through unchanged.
     */
    public BleController setReConnectCount(int count, long interval) {
        if (count > 10) {
            count = 10;
        }
        if (interval < 0) {
            interval = 0;
        }
        BleManager.getInstance().setReConnectCount(count, interval);
        return this;
    }

    public BleController setOperateTimeout(int millis) {
        BleManager.getInstance().setOperateTimeout(millis);
        return this;
    }

    public void initScanRule(BleScanRuleConfig bleScanRuleConfig) {
        BleManager.getInstance().initScanRule(bleScanRuleConfig);
    }

    public int getHand() {
        return hand;
    }

    public void cancelScan() {
        BleManager.getInstance().cancelScan();
    }

    /**
     * True once setBleDevice has stored a device, and false again after recycle clears it.
     */
    public boolean isHasDevice(){
        return bleDevice!=null;
    }

    /**
     * Notifications from the device arrive on the FFF1 characteristic and commands are written to
     * FFF2, both under the FFF0 service.
     */
    public static final String DEV_SERVICE_UUID = "0000FFF0-0000-1000-8000-00805F9B34FB";
    public static final String DEV_DATA_BUFF_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
    public static final String APP_DATA_BUFF_UUID = "0000FFF2-0000-1000-8000-00805F9B34FB";
    /**
     * 左手
     */
    public static final int HAND_LEFT = 0;
    /**
     * 右手
     */
    public static final int HAND_RIGHT = 1;

    public static final String HELLO = "1";
    public static final String CANCEL = "a";
    public static final String RESTART = "3";

    /**
     * Four-byte marker that starts every frame; it prefixes outgoing commands and is what
     * parseData searches for when splitting incoming bytes.
     */
    private byte[] byteHeader = {(byte) 0xaa, (byte) 0x55, (byte) 0xaa, (byte) 0x55};
    /**
     * Running serial placed in each outgoing command; write increments it only after a successful
     * write, and clearData sets it to 0.
     */
    private Integer writeSerial = 1;
    private BleDevice bleDevice;

    /**
     * Subscribes to notifications on the device characteristic and feeds every chunk into the
     * frame reassembler; a chunk may hold one frame, part of one, or several.
     */
    private void initBle() {
        BleManager.getInstance().notify(
                bleDevice,
                DEV_SERVICE_UUID,
                DEV_DATA_BUFF_UUID,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        LogUtil.w(TAG, "DEV_DATA_BUFF_UUID onNotifySuccess()");
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        LogUtil.w(TAG, "DEV_DATA_BUFF_UUID:" + exception.toString());
                    }

                    @Override
                    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    public void onCharacteristicChanged(byte[] data) {
                        LogUtil.e(TAG, "onCharacteristicChanged: " + HexUtil.formatHexString(data));
                        // Every raw chunk reaches mOnDataGetInterface before any reassembly, so
                        // that listener sees unsplit notification bytes.
                        if (data != null) {
                            if (mOnDataGetInterface != null)
                                mOnDataGetInterface.onDataGet(data);
                            // With no partial data pending, a chunk that already passes checkValue
                            // is handled as one frame and the buffer stays empty; any other chunk
                            // is kept and handed to parseData for splitting.
                            if (payload == null) {
                                payload = data;
                                //判断payload是否满足最低条件
                                if (BleDataUtil.checkValue(payload)) {
                                    onDataReceived(payload);
                                    payload = null;
                                } else {
                                    parseData(payload);
                                }
                            } else {
                                // A pending partial frame gets the new chunk appended, and the
                                // combined bytes are split again from the start.
                                payload = BleDataUtil.MergerArray(payload, data);
                                parseData(payload);
                            }
                        }
                    }
                });

    }

    /**
     * Splits the buffer at every header position and dispatches each segment that passes
     * checkValue. The field keeps whatever follows the last valid segment. Example: headers at 0
     * and 20 in a 35-byte buffer give segments [0,20) and [20,35); if only the first is valid,
     * bytes 20..34 are kept for the next chunk. When no header is found, the field is left as the
     * caller set it.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private void parseData(byte[] payload) {
        // Offsets of each occurrence of the four-byte header within the buffer, in ascending order
        // as the loop uses them.
        List<Integer> integers = BleDataUtil.getIndexListOf(payload, byteHeader);
        if (integers.size() > 0) {
            int tempPosition = 0;
            byte[] bytes;
            for (int i = 0; i < integers.size(); i++) {
                // Each segment runs from its header to the next header, and the last one runs to
                // the end of the buffer.
                if (i != integers.size() - 1) {
                    bytes = BleDataUtil.SubArray(payload, integers.get(i), integers.get(i + 1) - integers.get(i));
                } else {
                    bytes = BleDataUtil.SubArray(payload, integers.get(i), payload.length - integers.get(i));
                }
                LogUtil.w(TAG, HexUtil.formatHexString(bytes));
                boolean valid = BleDataUtil.checkValue(bytes);
                LogUtil.w(TAG, "DataUtil.checkValue(bytes):" + valid + ",bytes.length:" + bytes.length);
                // tempPosition marks where unconsumed bytes begin: the next header after a valid
                // segment, or -1 when the final segment itself was valid. If no segment is valid
                // it stays 0 and the whole buffer, including any bytes before the first header, is
                // kept.
                if (valid) {
                    onDataReceived(bytes);
                    if (i == integers.size() - 1) {
                        tempPosition = -1;
                    } else
                        tempPosition = integers.get(i + 1);
                }
            }
            // The parameter shadows the field, so the leftover is written explicitly to
            // this.payload to be merged with the next notification.
            if (tempPosition != -1) {
                this.payload = BleDataUtil.SubArray(payload, tempPosition, payload.length - tempPosition);
            } else {
                //刚好节点处没有问题,全部数组都符合要求
                this.payload = null;
            }
        }
    }

    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        LogUtil.w(TAG, "setuuid:" + uuid);
        this.uuid = uuid;
    }

    private boolean isMeasuring;
    /**
     * Milliseconds handed to TimeOutHelper.startTimer when a measurement starts, giving 160
     * seconds.
     */
    private int maxTimeOut = 160000;
    private TimeOutHelper mTimeOutHelper = new TimeOutHelper();
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that first
     * calls getInstance.
     */
    private Handler mHandler = new Handler();
    /**
     * Timeout is posted through mHandler before reaching the listener, while step progress is
     * forwarded directly on whatever thread TimeOutHelper calls it.
     */
    private TimeOutHelper.ITimeOut timeoutListener = new TimeOutHelper.ITimeOut() {
        @Override
        public void onTimeOut() {
            LogUtil.e(TAG, "------ time out ------");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIMeasureListener != null)
                        mIMeasureListener.onTimeOut();
                }
            });
        }

        @Override
        public void step(int step) {
            if (mIMeasureListener != null)
                mIMeasureListener.onProgress(step);
        }
    };

    /**
     * 方便数据获取后保存
     */
    private int measureId = -1;
    /**
     * Sent as one byte in the start command: 0x00 for HAND_LEFT and 0x01 for anything else;
     * saveCsv also uses it to pick L or R in the file name.
     */
    private int hand = HAND_LEFT;
    /**
     * 设备状态回调接口
     */
    private IDeviceInterface mIDeviceInterface;
    /**
     * 测脉结果回调接口
     */
    private IMeasureListener mIMeasureListener;
    private OnDataGetInterface mOnDataGetInterface;

    private PulseFigure pulseFigure;
    private Pulsebean pulsebean;
    private PulseCharacter pulseCharacter;
    private TotalPulse totalPulse;

    /**
     * Each flag records that the matching low-battery level has already been announced, so
     * onPowerChange reports each band once until the battery rises.
     */
    private boolean notify30 = false;
    private boolean notify20 = false;
    private boolean notify10 = false;
    /**
     * Set by parseVersion only when a device listener is present; low-battery checks in
     * parseDeviceStatus wait for it.
     */
    private boolean isVersionGet = false;

    /**
     * Command codes passed to getCommandBytes. Replies use matching type bytes at offset 7 for
     * status 0x01, result 0x04, SanBuJiuHou 0x05 and version 0xF0.
     */
    private short commandStatus = 0x01;
    private short commandEnd = 0x02;
    private short commandStart = 0x03;
    private short commandResult = 0x04;
    private short commandSanBuJiuHou = 0x05;
    private short command_6 = 0x06;
    private short commandVersion = 0xF0;
    private short command_8 = 0xF1;
    private short command_9 = 0xFA;
    /**
     * Reassembly buffer holding bytes not yet matched to a complete frame; it is null when nothing
     * is pending.
     */
    private byte[] payload;
    private int type;
    private int battery;
    private int yjversion;
    private int sjversion;
    private int gjversion;
    private int channel;
    private int status;
    private ArrayList<SanBuJiuHou> sanBuJiuHous = new ArrayList<>(9);
    /**
     * Step codes {0,1} through {0,9}, sent one at a time after the measure id; commandPos selects
     * the next one.
     */
    private List<byte[]> sanBuJiuHouCommand = Arrays.asList(new byte[]{0, 1}, new byte[]{0, 2}, new byte[]{0, 3},
            new byte[]{0, 4}, new byte[]{0, 5}, new byte[]{0, 6}, new byte[]{0, 7}, new byte[]{0, 8}, new byte[]{0, 9});
    /**
     * Index into sanBuJiuHouCommand for the next request; onSanBuJiuHouGet advances it, and
     * completion or clearData returns it to 0.
     */
    private int commandPos = 0;
    /**
     * Last status acted on by parseDeviceStatus, so repeated reports of the same status do not log
     * or trigger getResult again.
     */
    private int currentMeasureStatus;

    public void setMeasureId(int measureId) {
        this.measureId = measureId;
    }

    public void setHand(int hand) {
        this.hand = hand;
    }

    public void setIBLEInterface(IDeviceInterface anInterface) {
        mIDeviceInterface = anInterface;
    }

    public void setIMeasureListener(IMeasureListener iMeasureListener) {
        mIMeasureListener = iMeasureListener;
    }

    /**
     * 設備を設定し、データ通知を開始します。
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    public void setBleDevice(BleDevice bleDevice) {
        // The device must be stored before initBle, because the notify call reads the field.
        this.bleDevice = bleDevice;
        initBle();
    }

    public BleDevice getBleDevice() {
        return this.bleDevice;
    }

    public void setOnDataGetInterface(OnDataGetInterface listener) {
        mOnDataGetInterface = listener;
    }

    /**
     * 設備状態状態を取得します。(電力/故障/測定プロセス状態)
     */
    public void getStatus() {
        Log.w(TAG, "getStatus()");
        // A status request has no payload, only header, serial and command code.
        byte[] byteTotal = BleDataUtil.getCommandBytes(byteHeader, writeSerial, null, commandStatus);
        write(byteTotal);
    }

    /**
     * 取得設備版本號碼
     */
    public void getVersion() {
        byte[] byteTotal = BleDataUtil.getCommandBytes(byteHeader, writeSerial, null, commandVersion);
        write(byteTotal);
    }

    /**
     * 测量开始命令
     */
    public void startMeasure() {
        // -1 is the unset marker for measureId; startMeasure refuses to run until setMeasureId
        // supplies a real id.
        if (measureId == -1) {
            ToastUtil.show(mApplication, "请输入测量id");
            return;
        }
        // Heat-map rows from a previous run are discarded so that saveCsv only writes this
        // measurement's rows.
        if (csvData == null) {
            csvData = new ArrayList<>();
        }
        if (!csvData.isEmpty()) {
            csvData.clear();
        }
        //测量开始，计时
        mTimeOutHelper.startTimer(timeoutListener, maxTimeOut);
        // Start payload is the id bytes from BleDataUtil.intToBytes followed by one hand byte.
        byte[] bytesId = BleDataUtil.intToBytes(measureId);
        byte[] bytesHand;
        if (hand == HAND_LEFT) {
            bytesHand = new byte[]{0x00};
        } else {
            bytesHand = new byte[]{0x01};
        }
        LogUtil.w(TAG, HexUtil.formatHexString(bytesHand));

        // MergerArray appends the hand byte after the id, giving the id followed by 0x00 or 0x01.
        byte[] bytesStart = BleDataUtil.MergerArray(bytesId, bytesHand);
        byte[] byteTotal = BleDataUtil.getCommandBytes(byteHeader, writeSerial, bytesStart, commandStart);
        write(byteTotal);
        // isMeasuring is set right after queuing the write, before any reply, and it suppresses
        // low-battery checks until a stop, cancel, disconnect or clear.
        isMeasuring = true;
        LogUtil.w(TAG, "写入开始测量数据:");
        if (mIMeasureListener != null)
            mIMeasureListener.onStartMeasure();
    }

    /**
     * 测量结果获取命令
     */
    public void getResult() {
        byte[] bytesId = BleDataUtil.intToBytes(measureId);
        LogUtil.w(TAG, "measureId:" + HexUtil.formatHexString(bytesId));

        byte[] byteTotal = BleDataUtil.getCommandBytes(byteHeader, writeSerial, bytesId, commandResult);
        write(byteTotal);
        LogUtil.w(TAG, "写入获取结果数据:");
    }

    /**
     * Requests one SanBuJiuHou step for the current measureId; onSanBuJiuHouGet calls it again
     * until nine replies have arrived.
     */
    public void getSanBuJiuHou() {
        LogUtil.w(TAG, "三部九侯");
        byte[] bytesId = BleDataUtil.intToBytes(measureId);
        LogUtil.w(TAG, "measureId:" + HexUtil.formatHexString(bytesId));
        LogUtil.w(TAG, "measureId:" + BleDataUtil.byte2Int(bytesId));
        // commandPos must be in 0..8; it is only advanced while fewer than nine replies are
        // stored, so it stays in range.
        byte[] byteStep = sanBuJiuHouCommand.get(commandPos);
        byte[] bytesStart = BleDataUtil.MergerArray(bytesId, byteStep);

        byte[] byteTotal = BleDataUtil.getCommandBytes(byteHeader, writeSerial, bytesStart, commandSanBuJiuHou);
        write(byteTotal);
    }

    /**
     * 設備断開コマンドを送信します。
     */
    @Override
    public void disconnect() {
        // Resets the battery flags so that a later connection announces low battery afresh, then
        // sends the end command with payload 0x01. The BLE link itself is only torn down in
        // recycle.
        notify30 = false;
        notify20 = false;
        notify10 = false;
        isMeasuring = false;
        byte[] disconnect = {0x01};
        byte[] byteTotal = BleDataUtil.getCommandBytes(byteHeader, writeSerial, disconnect, commandEnd);
        write(byteTotal);
    }

    /**
     * 通常の手動で測量終了
     */
    public void stopMeasure() {
        // The end command carries 0x02 for a normal stop; the timer is not stopped here.
        isMeasuring = false;
        byte[] stop = {0x02};
        byte[] byteTotal = BleDataUtil.getCommandBytes(byteHeader, writeSerial, stop, commandEnd);
        write(byteTotal);
    }

    /**
     * 測量中、測量失敗の時に、測量終了
     */
    public void cancelMeasure() {
        // The end command carries 0x03 for cancel. Unlike stopMeasure, this also stops the timer,
        // clears buffers and notifies the listener.
        isMeasuring = false;
        byte[] cancel = {0x03};
        byte[] byteTotal = BleDataUtil.getCommandBytes(byteHeader, writeSerial, cancel, commandEnd);
        write(byteTotal);
        //主线程回调
        if (mIMeasureListener != null) {
            // The listener is called on mHandler's thread, not the caller's.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIMeasureListener.onCancelMeasure();
                }
            });
        }
        // Stopped before clearing so that no timeout fires for a measurement whose state has
        // already been dropped.
        mTimeOutHelper.stopTimer();
        clearData();
    }

    /**
     * データバッファを一掃します。
     */
    public void clearData() {
        // Drops everything tied to a single measurement while keeping the device, listeners, uuid
        // and version data.
        isMeasuring = false;
        payload = null;
        // The next command after a clear carries serial 0, because writeSerial only increments
        // after each successful write.
        writeSerial = 0;
        sanBuJiuHous.clear();
        commandPos = 0;
        pulsebean = null;
        pulseCharacter = null;
        pulseFigure = null;
        totalPulse = null;
    }

    public void recycle() {
        isVersionGet = false;
        notify30 = false;
        notify20 = false;
        notify10 = false;
        yjversion = 0;
        sjversion = 0;
        gjversion = 0;
        channel = 0;
        clearData();
        uuid = null;
        connectedDeviceType = -1;
        // The link is closed only if BleManager still reports it as connected, and the device
        // reference is dropped afterwards so later writes have no target.
        if (BleManager.getInstance().isConnected(bleDevice))
            BleManager.getInstance().disconnect(bleDevice);
        bleDevice = null;
        if (mTimeOutHelper != null)
            mTimeOutHelper.stopTimer();
    }

    /**
     * Dispatches one validated frame by the byte at offset 7. Offsets 0..3 hold the header, so
     * payload fields in the parsers below start at offset 8 or later.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private void onDataReceived(byte[] currentPayload) {
        LogUtil.w(TAG, "onDataReceived currentPayload.length:" + currentPayload.length);
        // byteToInt gives the unsigned value of the type byte, which is how 0xF0 can match its
        // case.
        type = BleDataUtil.byteToInt(BleDataUtil.SubArray(currentPayload, 7, 1)[0]);
        LogUtil.w(TAG, "onCharacteristicChanged type:" + type);

        switch (type) {
            case 0x01:
                parseDeviceStatus(currentPayload);
                break;
            case 0x04:
                getPulseStr(currentPayload);
                break;
            case 0x05:
                LogUtil.e(TAG, "onSanBuJiuHouGet");
                onSanBuJiuHouGet(currentPayload);
                break;
            case 0x08:
                LogUtil.w(TAG, "对接收到的报文的确认");
                break;
            case 0x12:
                onRealTimeWaveGet(currentPayload);
                break;
            case 0x36:
                //仅绘制雷达图、柱状图时使用
                LogUtil.w(TAG, "仅绘制雷达图、柱状图时使用:" + HexUtil.formatHexString(currentPayload));
                // Keeps bytes from offset 8 and drops the last two; for a 48-byte frame that gives
                // 38 bytes, enough for the 18-value layout.
                byte[] result = BleDataUtil.SubArray(currentPayload, 8, currentPayload.length - 10);
                LogUtil.w(TAG, "仅绘制雷达图、柱状图时使用:" + HexUtil.formatHexString(result));
                getPulseCharacter(result);
                break;
            case 0x38:
                getPulseFigure(currentPayload);
                LogUtil.w(TAG, "数字结果:" + HexUtil.formatHexString(currentPayload));
                break;
            case 0x3a:
                getTotalPulse(currentPayload);
                LogUtil.w(TAG, "总脉结果:" + HexUtil.formatHexString(currentPayload));
                break;
            case 0xF0:
                parseVersion(currentPayload);
                break;
            case 0x46:
                //热图
                getHeatImg(currentPayload);
                break;
            default:
                break;
        }
    }

    /**
     * Reads big groups of 2-byte values into PulseCharacter. A result longer than 36 bytes yields
     * 18 values, six per cun/guan/chi group including *_solid; otherwise 15 values, five per
     * group, and the *_solid fields are left unset.
     */
    private void getPulseCharacter(byte[] result) {
        // Example: a 36-byte result takes the 15-value path and reads only its first 30 bytes.
        boolean hasKongShi = result.length > 36;
        pulseCharacter = new PulseCharacter();
        List<Integer> integers = new ArrayList<>();
        if (hasKongShi) {
            for (int i = 0; i < 18; i++) {
                int da = BleDataUtil.byteToShort(BleDataUtil.SubArray(result, i * 2, 2));
                integers.add(da);
            }
            pulseCharacter.cun_amp_max = integers.get(0);
            pulseCharacter.cun_emerge_force = integers.get(1);
            pulseCharacter.cun_width = integers.get(2);
            pulseCharacter.cun_a_w_ratio = integers.get(3);
            pulseCharacter.cun_vital_pres = integers.get(4);
            pulseCharacter.cun_solid = integers.get(5);

            pulseCharacter.guan_amp_max = integers.get(6);
            pulseCharacter.guan_emerge_force = integers.get(7);
            pulseCharacter.guan_width = integers.get(8);
            pulseCharacter.guan_a_w_ratio = integers.get(9);
            pulseCharacter.guan_vital_pres = integers.get(10);
            pulseCharacter.guan_solid = integers.get(11);

            pulseCharacter.chi_amp_max = integers.get(12);
            pulseCharacter.chi_emerge_force = integers.get(13);
            pulseCharacter.chi_width = integers.get(14);
            pulseCharacter.chi_a_w_ratio = integers.get(15);
            pulseCharacter.chi_vital_pres = integers.get(16);
            pulseCharacter.chi_solid = integers.get(17);
        } else {
            // Values are taken in pairs from offset i*2, so value 14 comes from bytes 28 and 29.
            for (int i = 0; i < 15; i++) {
                int da = BleDataUtil.byteToShort(BleDataUtil.SubArray(result, i * 2, 2));
                integers.add(da);
            }
            pulseCharacter.cun_amp_max = integers.get(0);
            pulseCharacter.cun_emerge_force = integers.get(1);
            pulseCharacter.cun_width = integers.get(2);
            pulseCharacter.cun_a_w_ratio = integers.get(3);
            pulseCharacter.cun_vital_pres = integers.get(4);

            pulseCharacter.guan_amp_max = integers.get(5);
            pulseCharacter.guan_emerge_force = integers.get(6);
            pulseCharacter.guan_width = integers.get(7);
            pulseCharacter.guan_a_w_ratio = integers.get(8);
            pulseCharacter.guan_vital_pres = integers.get(9);

            pulseCharacter.chi_amp_max = integers.get(10);
            pulseCharacter.chi_emerge_force = integers.get(11);
            pulseCharacter.chi_width = integers.get(12);
            pulseCharacter.chi_a_w_ratio = integers.get(13);
            pulseCharacter.chi_vital_pres = integers.get(14);
        }
        LogUtil.w(TAG, "integers:" + pulseCharacter.toString());
    }

    /**
     * 解析脉象描述(JSON)
     */
    private void getPulseStr(byte[] data) {
        // The JSON text starts at offset 12 and the last two bytes are excluded; for a 100-byte
        // frame that is 86 bytes decoded as UTF-8.
        byte[] result = BleDataUtil.SubArray(data, 12, data.length - 14);
        String pulseStr = new String(result, StandardCharsets.UTF_8);
        LogUtil.w(TAG, "PulseStr:" + pulseStr);
        try {
            pulsebean = new Pulsebean();
            JSONObject pulseObject = new JSONObject(pulseStr);
            pulsebean.success = pulseObject.getBoolean("success");
            pulsebean.heart_rate = pulseObject.getInt("heart_rate");

            pulsebean.desc = new Pulsebean.DescBean();
            String desc = pulseObject.getString("desc");
            JSONObject descObject = new JSONObject(desc);
            pulsebean.desc.cun = descObject.getString("cun");
            pulsebean.desc.guan = descObject.getString("guan");
            pulsebean.desc.chi = descObject.getString("chi");
            pulsebean.desc.shuchi = descObject.getString("shuchi");

            // score is optional in the JSON, and the bean keeps its default when it is missing.
            if (pulseObject.has("score"))
                pulsebean.score = pulseObject.getInt("score");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //存在失败情况,停止计时
        if (!pulsebean.success) {
            // A false success flag ends the measurement: the timer stops and onMeasureFailed
            // receives the parsed bean.
            if (mTimeOutHelper != null && timeoutListener != null)
                mTimeOutHelper.stopTimer();
            mIMeasureListener.onMeasureFailed(pulsebean);
        }
    }

    /**
     * Parses the figure frame into three CGC entries and a heart rate. Frames longer than 31 bytes
     * use 8 bytes per entry, adding shi; shorter ones use 6.
     */
    private void getPulseFigure(byte[] data) {
        pulseFigure = new PulseFigure();

        // Long layout: entries in bytes 8..31, shuChi at 32..33, heart at 34. Short layout:
        // entries in 8..25, shuChi at 26..27, heart at 28.
        boolean hasKongShi = data.length > 31;
        pulseFigure.cgcs = new ArrayList<>();
        byte[] byteCgcs;
        byte[] shuChi;
        byte heart;
        if (hasKongShi) {
            byteCgcs = BleDataUtil.SubArray(data, 8, 24);
            shuChi = BleDataUtil.SubArray(data, 32, 2);
            heart = data[34];
        } else {
            byteCgcs = BleDataUtil.SubArray(data, 8, 18);
            shuChi = BleDataUtil.SubArray(data, 26, 2);
            heart = data[28];
        }

        // Entry i starts at i*len, so in the long layout the third entry's fields begin at offset
        // 16 of byteCgcs.
        int len = hasKongShi ? 8 : 6;
        for (int i = 0; i < 3; i++) {
            PulseFigure.CGC cgc = new PulseFigure.CGC();
            cgc.xian = (float) BleDataUtil.byteToShort(BleDataUtil.SubArray(byteCgcs, i * len, 2)) / 100;
            cgc.hua = (float) BleDataUtil.byteToShort(BleDataUtil.SubArray(byteCgcs, i * len + 2, 2)) / 100;
            cgc.fu = (float) BleDataUtil.byteToShort(BleDataUtil.SubArray(byteCgcs, i * len + 4, 2)) / 100;
            if (hasKongShi)
                cgc.shi = (float) BleDataUtil.byteToShort(BleDataUtil.SubArray(byteCgcs, i * len + 6, 2)) / 100;

            // The single shuChi value is copied into all three entries, and each 2-byte value is
            // divided by 100, so a raw 250 becomes 2.5.
            cgc.shu = (float) BleDataUtil.byteToShort(shuChi) / 100;
            pulseFigure.cgcs.add(cgc);
            LogUtil.w(TAG, "cgc:" + cgc.toString());
        }
        // byteToInt turns the heart byte into an int, so a raw byte above 127 is not read as
        // negative as a plain cast would.
        pulseFigure.heartRate = BleDataUtil.byteToInt(heart);
        LogUtil.w(TAG, "pulseFigure.heartRate:" + pulseFigure.heartRate);
    }

    /**
     * Parses the total-pulse frame and finishes the measurement. Frames longer than 34 bytes give
     * 10 Mai entries from 30 bytes; shorter ones give 8 entries from 24 bytes.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private void getTotalPulse(byte[] data) {
        // Example: a 40-byte frame uses the long path, reading bytes 8..37 in 3-byte groups.
        boolean hasKongShi = data.length > 34;
        totalPulse = new TotalPulse(hasKongShi);
        totalPulse.mMais = new ArrayList<>();

        if (hasKongShi) {
            byte[] result = BleDataUtil.SubArray(data, 8, 30);
            for (int i = 0; i < 10; i++) {
                TotalPulse.Mai mai = new TotalPulse.Mai();
                // Each group is one level byte followed by a 2-byte value; entry 2 reads level
                // from result[6] and value from result[7..8].
                byte[] level = BleDataUtil.SubArray(result, i * 3, 1);
                byte[] value = BleDataUtil.SubArray(result, 1 + i * 3, 2);
                mai.level = BleDataUtil.byteToInt(level[0]);
                mai.value = BleDataUtil.byteToShort(value);
                totalPulse.mMais.add(mai);
                LogUtil.w(TAG, "level:" + HexUtil.formatHexString(level));
                LogUtil.w(TAG, "level:" + BleDataUtil.byteToInt(level[0]));
                LogUtil.w(TAG, "value:" + HexUtil.formatHexString(value));
                LogUtil.w(TAG, "value:" + BleDataUtil.byteToShort(value));
            }
        } else {
            byte[] result = BleDataUtil.SubArray(data, 8, 24);
            for (int i = 0; i < 8; i++) {
                TotalPulse.Mai mai = new TotalPulse.Mai();
                byte[] level = BleDataUtil.SubArray(result, i * 3, 1);
                byte[] value = BleDataUtil.SubArray(result, 1 + i * 3, 2);
                mai.level = BleDataUtil.byteToInt(level[0]);
                mai.value = BleDataUtil.byteToShort(value);
                totalPulse.mMais.add(mai);
                LogUtil.w(TAG, "level:" + HexUtil.formatHexString(level));
                LogUtil.w(TAG, "level:" + BleDataUtil.byteToInt(level[0]));
                LogUtil.w(TAG, "value:" + HexUtil.formatHexString(value));
                LogUtil.w(TAG, "value:" + BleDataUtil.byteToShort(value));
            }
        }

        // This frame ends the measurement. With no heat-map rows the listener gets the combined
        // beans at once (no SanBuJiuHou list); otherwise saveCsv writes the rows and then reports.
        // csvData is only created in startMeasure, so that call must come first.
        if (csvData.isEmpty()) {
            if (mIMeasureListener != null) {
                mIMeasureListener.onPulseResult(pulsebean, pulseFigure, null, pulseCharacter, totalPulse);
                //测量结束停止计时器
                if (mTimeOutHelper != null && timeoutListener != null)
                    mTimeOutHelper.stopTimer();
            }
        } else {
            //保存csv
            saveCsv();
        }
    }

    /**
     * 实时脉搏波
     */
    private void onRealTimeWaveGet(byte[] data) {
        LogUtil.w(TAG, "实时脉搏波 byte:" + data.length);
        LogUtil.w(TAG, "实时脉搏波:" + HexUtil.formatHexString(data));
        LogUtil.w(TAG, "实时脉搏波:" + Arrays.toString(data));
        // Reads bytes 8 through 14: the heart value, then an amplitude/width pair for cun, guan
        // and chi in that order, each as unsigned.
        if (data.length > 12) {
            int heart = BleDataUtil.byteToInt(data[8]);
            int ampLevelCun = BleDataUtil.byteToInt(data[9]);
            int widthLevelCun = BleDataUtil.byteToInt(data[10]);
            LogUtil.w(TAG, "ampLevelCun :" + ampLevelCun + "widthLevelCun :" + widthLevelCun);
            int[] waveCun = new int[]{ampLevelCun, widthLevelCun};
            int ampLevelGuan = BleDataUtil.byteToInt(data[11]);
            int widthLevelGuan = BleDataUtil.byteToInt(data[12]);
            LogUtil.w(TAG, "ampLevelGuan:" + ampLevelGuan + "widthLevelGuan:" + widthLevelGuan);
            int[] waveGuan = new int[]{ampLevelGuan, widthLevelGuan};
            int ampLevelChi = BleDataUtil.byteToInt(data[13]);
            int widthLevelChi = BleDataUtil.byteToInt(data[14]);
            LogUtil.w(TAG, "ampLevelChi:" + ampLevelChi + "widthLevelChi:" + widthLevelChi);
            int[] waveChi = new int[]{ampLevelChi, widthLevelChi};
            if (mIMeasureListener != null) {
                mIMeasureListener.onRealTimeWaveGet(waveCun, waveGuan, waveChi, heart);
            }
        }
    }

    /**
     * 三部九侯
     */
    private void onSanBuJiuHouGet(byte[] data) {
        // Drops 14 leading and 2 trailing bytes; the rest is stored as a hex string, so a 30-byte
        // frame yields 14 bytes of data.
        byte[] result = BleDataUtil.SubArray(data, 14, data.length - 16);
        LogUtil.w(TAG, "result.length:" + result.length);
        SanBuJiuHou sanBuJiuHou = new SanBuJiuHou();

        sanBuJiuHou.data = HexUtil.formatHexString(result);
        LogUtil.w(TAG, "sanBuJiuHou.data :" + sanBuJiuHou.data);
        sanBuJiuHous.add(sanBuJiuHou);
        LogUtil.e(TAG, " getSanBuJiuHou();" + sanBuJiuHous.size());
        // Requests are chained: after reply n (1..8), commandPos becomes n and the next step code
        // is sent. The ninth reply ends the loop.
        if (sanBuJiuHous.size() < 9) {
            //发送下一条指令
            commandPos++;
            getSanBuJiuHou();
        } else {
            //全部获取完成
            LogUtil.e(TAG, " getSanBuJiuHou() complete");
            // The final report needs the result beans from earlier frames; if either is missing,
            // the measurement is reported as failed instead.
            if (pulsebean != null && pulseFigure != null) {
                if (mIMeasureListener != null) {
                    mIMeasureListener.onPulseResult(pulsebean, pulseFigure, sanBuJiuHous, null, null);
                }
                if (mTimeOutHelper != null && timeoutListener != null)
                    mTimeOutHelper.stopTimer();
                sanBuJiuHous.clear();
                commandPos = 0;
            } else {
                mIMeasureListener.onMeasureFailed(null);
            }
        }
    }

    /**
     * Cuts the input into consecutive 10-byte chunks; a remainder shorter than 10 is dropped, so
     * 25 bytes give two chunks.
     */
    private List<byte[]> getSubData(byte[] result) {
        List<byte[]> data = new ArrayList<>();
        while (result.length >= 10) {
            byte[] bytes = BleDataUtil.SubArray(result, 0, 10);
            data.add(bytes);
            result = BleDataUtil.SubArray(result, 10, result.length - 10);
        }
        return data;
    }


    /**
     * Handles a status frame: byte 8 is the status and byte 9 the battery. The state switch runs
     * only when a device listener is set.
     */
    private void parseDeviceStatus(byte[] value) {
        //第一个字节为状态，第二个字节为电量
        byte[] statusPayload = BleDataUtil.SubArray(value, 8, 2);
        // Status is read unsigned so that the 0xF0 and 0xFF cases can match.
        status = BleDataUtil.byteToInt(statusPayload[0]);
        // Battery is assigned from the raw signed byte, so the reported value stays within
        // -128..127.
        battery = statusPayload[1];
        Log.w(TAG, "battery:" + battery);

        if (mIDeviceInterface != null) {
            mIDeviceInterface.onStatus(status, battery);
            // Low-battery checks run only between measurements, after the version is known, and
            // for yjversion values outside 7022..7024.
            if (!isMeasuring && isVersionGet) {
                if (yjversion < 7022 || yjversion > 7024)
                    onPowerChange(battery);
            }
            // Each measuring state is acted on only when it differs from currentMeasureStatus, so
            // repeated status frames trigger nothing more.
            switch (status) {

                case 0x00:
                    currentMeasureStatus = 0x00;
                    LogUtil.w(TAG, "idle");
                    break;

                case 0x01:
                    currentMeasureStatus = 0x01;
                    LogUtil.w(TAG, "已连接,当前电量:" + battery);
                    break;

                case 0x02:
                    if (currentMeasureStatus != 0x02) {
                        currentMeasureStatus = 0x02;
                        LogUtil.w(TAG, "开始测量");
                    }
                    break;

                case 0x03:
                    if (currentMeasureStatus != 0x03) {
                        currentMeasureStatus = 0x03;
                        LogUtil.w(TAG, "预加压完成（~5s）");
                    }
                    break;

                case 0x04:
                    if (currentMeasureStatus != 0x04) {
                        currentMeasureStatus = 0x04;
                        LogUtil.w(TAG, "数据采集完成（60 ~ 80 s）");
                    }
                    break;

                case 0x05:
                    if (currentMeasureStatus != 0x05) {
                        currentMeasureStatus = 0x05;
                        LogUtil.w(TAG, "放气复位完成（~1 s）");
                        // Status 0x05 is the one automatic step in the flow: the first report of
                        // it requests the result frames.
                        getResult();
                    }
                    break;

                case 0xF0:
                    LogUtil.w(TAG, "无结果（待定，未使用）");
                    break;

                case 0xFF:
                    if (currentMeasureStatus != 0xFF) {
                        currentMeasureStatus = 0xFF;
                        LogUtil.w(TAG, "传感器初始化失败或读取错误,请重启设备...");
                        // recycle runs before the listener call, so the listener sees a controller
                        // that is already disconnected and cleared.
                        recycle();
                        if (mIDeviceInterface != null) mIDeviceInterface.onInitSensorFailed();
                    }
                    break;
            }
        }
    }


    /**
     * Turns one heat-map frame into a CSV row and appends it to csvData; saveCsv later writes all
     * rows. The frame must hold at least 206 bytes.
     */
    private void getHeatImg(byte[] data) {
        LogUtil.w(TAG, "热图 len:" + data.length);
        // 98 columns: force, time, then 96 sensor values.
        String[] rowData = new String[98];
        //8-200
        byte[] sensorData = BleDataUtil.SubArray(data, 8, 192);

        //时间戳
        byte[] timeData = BleDataUtil.SubArray(data, 200, 4);
        //压力
        byte[] forceData = BleDataUtil.SubArray(data, 204, 2);
        // Layout: 192 sensor bytes at offset 8, a 4-byte time at 200, and a 2-byte force at 204.
        String force = Integer.toString(BleDataUtil.byteToShort(forceData));
        rowData[0] = force;
        String time = Integer.toString(BleDataUtil.byte2Int(timeData));
        rowData[1] = time;
        LogUtil.w(TAG, "热图data force:" + force);
        LogUtil.w(TAG, "热图data time:" + time);
        float value;
        // Sensor value i comes from bytes i*2 and i*2+1 of the sensor block and is divided by 100,
        // so a raw 1234 is written as 12.34.
        for (int i = 0; i < 96; i++) {
            value = (float) BleDataUtil.byteToShort(BleDataUtil.SubArray(sensorData, i * 2, 2)) / 100;
            rowData[i + 2] = Float.toString(value);
        }
        // Rows accumulate until the total-pulse frame arrives; startMeasure must have created the
        // list.
        csvData.add(rowData);
    }

    /**
     * Empty until init replaces it with the external cache directory path.
     */
    private String PATH_ROOT = "";
    /**
     * Subdirectory under PATH_ROOT where saveCsv writes its files.
     */
    private String PATH_CSV = "/report/csv/";

    /**
     * Rows of strings as CSVWriter.writeAll expects; startMeasure creates and clears the list, and
     * a successful save clears it.
     */
    private List<String[]> csvData;

    /**
     * Writes all heat-map rows to one CSV file, then reports the results together with the file
     * path. An empty list or an IOException ends the measurement as failed.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    protected void saveCsv() {
        // No rows means no heat map was received; the measurement is reported as failed with
        // whatever pulsebean was parsed.
        if (csvData.size() == 0) {
            //没有热图(测量失败)
            LogUtil.w(TAG, "CSV无数据或正在测脉中...");
            if (mTimeOutHelper != null && timeoutListener != null)
                mTimeOutHelper.stopTimer();
            //直接报错
            mIMeasureListener.onMeasureFailed(pulsebean);
            return;
        }

        LogUtil.w(TAG, "热图 csvData size:" + csvData.size());
        @SuppressLint("SimpleDateFormat")
        String timeString = new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        // Files are named <yyMMddHHmmss>_<device name>_<L|R>.csv, so two saves in the same second
        // for the same device and hand share one name.
        String handString = hand == BleController.HAND_LEFT ? "L" : "R";
        // Also stored in the fileName field, which getFileName returns afterwards.
        String fileName = timeString + "_" + fileNamePart(bleDevice.getName()) + "_" + handString + ".csv";
        this.fileName = fileName;
        // mkdirs creates any missing parent directories under PATH_ROOT; its result is not
        // checked, so a failure surfaces as the IOException below.
        File file = new File(PATH_ROOT + PATH_CSV);
        if (!file.exists()) {
            file.mkdirs();
        }
        String csv = file.getAbsolutePath() + File.separator + fileName;

        CSVWriter writer = null;
        try {
            // Rows are cleared only after the writer closes without error, so a failed write keeps
            // them in memory.
            writer = new CSVWriter(new FileWriter(csv));
            writer.writeAll(csvData);
            writer.close();
            csvData.clear();
        } catch (IOException e) {
            e.printStackTrace();
            //保存失败,直接报错
            if (mTimeOutHelper != null && timeoutListener != null)
                mTimeOutHelper.stopTimer();
            if (mIMeasureListener != null)
                mIMeasureListener.onMeasureFailed(pulsebean);
            return;
        }
        LogUtil.w(TAG, "保存csv成功");

        // On success the listener is cast to IMeasureListenerHeatMap so it can receive the CSV
        // path, so any listener that can receive heat-map frames must implement that interface.
        if (mIMeasureListener != null) {
            ((IMeasureListenerHeatMap) mIMeasureListener).onPulseResult(pulsebean, pulseFigure, null, pulseCharacter, totalPulse, csv);
            //测量结束停止计时器
            if (mTimeOutHelper != null && timeoutListener != null)
                mTimeOutHelper.stopTimer();
        }
    }

    /**
     * String.valueOf turns a null name into "null", and slashes become underscores so the name
     * cannot add path levels; "A/B\\C" becomes "A_B_C".
     */
    private static String fileNamePart(String name) {
        return String.valueOf(name).replace('/', '_').replace('\\', '_');
    }

    /**
     * 获取设备的版本号
     */
    private void parseVersion(byte[] bytes) {
        // Reads hardware from bytes 8..11, firmware from 12..15 and the data version from 16..17;
        // a 22-byte frame also carries a channel in 18..19.
        LogUtil.w(TAG, "parseVersion");
        byte[] hardware = BleDataUtil.SubArray(bytes, 8, 4);
        byte[] firmware = BleDataUtil.SubArray(bytes, 12, 4);
        byte[] date = BleDataUtil.SubArray(bytes, 16, 2);

        // yjversion is the value that parseDeviceStatus compares when deciding whether to send
        // low-battery warnings.
        yjversion = BleDataUtil.byte2Int(hardware);
        gjversion = BleDataUtil.byte2Int(firmware);
        sjversion = BleDataUtil.byteToShort(date);
        LogUtil.w(TAG, "硬件版本 原始 bytes:" + Arrays.toString(hardware));
        LogUtil.w(TAG, "硬件版本 大端:" + yjversion);
        LogUtil.w(TAG, "硬件版本 小端:" + BleDataUtil.byte2IntS(hardware));

        // Any other frame length leaves channel at its previous value, which recycle resets to 0.
        if (bytes.length == 22) {
            //渠道号版多加两位
            byte[] channelBytes = BleDataUtil.SubArray(bytes, 18, 2);
            channel = BleDataUtil.byteToShort(channelBytes);
        }
        if (mIDeviceInterface != null) {
            mIDeviceInterface.onVersion(yjversion, gjversion, sjversion, channel);
            // isVersionGet becomes true only after a listener has received the version, which is
            // what enables low-battery checks.
            isVersionGet = true;
        }
        LogUtil.w(TAG, "硬件版本:" + yjversion);
        LogUtil.w(TAG, "固件版本:" + gjversion);
        LogUtil.w(TAG, "数据版本:" + sjversion);
        LogUtil.w(TAG, "渠道号:" + channel);
    }

    /**
     * 实际把字节转发到远程设备中
     *
     * @param value 字段
     */
    private void write(byte[] value) {
        // Queues the framed bytes on the app-to-device characteristic; write failures are only
        // logged and never retried or reported.
        LogUtil.w(TAG, "write:" + HexUtil.formatHexString(value));
        BleManager.getInstance().write(
                bleDevice,
                DEV_SERVICE_UUID,
                APP_DATA_BUFF_UUID,
                value,
                new BleWriteCallback() {

                    // writeSerial advances only after BleManager confirms the write, so the next
                    // command carries the next serial.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送成功
                        writeSerial++;
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送失败
                        LogUtil.w(TAG, "exception:" + exception.toString());
                    }
                });
    }

    /**
     * 低电量提醒逻辑
     *
     * @param battery 测量电量信息
     */
    private void onPowerChange(int battery) {
        // Maps battery to bands and announces each band once. Example: 28 sends 30 and 25 sends
        // nothing; 15 sends 20 and marks 30 as done, so rising back to 25 sends nothing; 35 resets
        // every flag.
        Log.w(TAG, "onPowerChange");
        // 20..29 announces 30 and re-arms the lower bands so a later drop announces them again.
        if (battery < 30 && battery >= 20) {
            if (!notify30 && mIDeviceInterface != null) {
                mIDeviceInterface.onLowPowerNotify(30);
                notify30 = true;
            }
            notify20 = false;
            notify10 = false;
        } else if (battery < 20 && battery >= 10) {
            // notify30 is set even though 30 was never announced, so climbing back into 20..29
            // does not send it.
            if (!notify20 && mIDeviceInterface != null) {
                mIDeviceInterface.onLowPowerNotify(20);
                notify20 = true;
            }
            notify30 = true;
            notify10 = false;
        } else if (battery < 10) {
            // Below 10, including negative values, announces 10 once and suppresses both higher
            // bands.
            if (!notify10 && mIDeviceInterface != null) {
                mIDeviceInterface.onLowPowerNotify(10);
                notify10 = true;
            }
            notify30 = true;
            notify20 = true;
        } else {
            // At 30 or above every flag is cleared, so the next drop announces again.
            notify30 = false;
            notify20 = false;
            notify10 = false;
        }
    }

    /**
     * Receives every raw notification chunk before frame reassembly, on the thread BleManager uses
     * for notifications.
     */
    public interface OnDataGetInterface {
        /**
         * @param value 获取到的原始设备信息，测量时使用
         */
        void onDataGet(byte[] value);
    }

}
