/*
 * Drives one BLE scan and one GATT connection through a shared singleton whose state lives on a
 * main-thread handler. A scan registers leScanCallback with the system scanner. Each result is
 * posted to onFound, which filters by name and keeps one BleDevice per MAC until cancelScan, the
 * scan timeout or a scan failure ends the scan. A connect opens a BluetoothGatt whose events
 * gattEvents posts to the handler: connection state leads to service discovery, after which notify
 * and write use the open gatt, and each answer is matched against the current gatt and the pending
 * callback. init must run first, since scan and connect need the adapter and context it sets.
 */
package com.lanrinex.pulse.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.lanrinex.pulse.fastble.callback.BleGattCallback;
import com.lanrinex.pulse.fastble.callback.BleNotifyCallback;
import com.lanrinex.pulse.fastble.callback.BleScanCallback;
import com.lanrinex.pulse.fastble.callback.BleWriteCallback;
import com.lanrinex.pulse.fastble.data.BleDevice;
import com.lanrinex.pulse.fastble.exception.BleException;
import com.lanrinex.pulse.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE over Android's BluetoothManager, BluetoothLeScanner and BluetoothGatt: one scan and one
 * connection at a time. Every callback reaches the caller on the main thread, and all state is
 * kept there.
 */
@SuppressLint("MissingPermission")
public class BleManager {

    private static final String TAG = "BleManager";
    /**
     * Descriptor that notify writes ENABLE_NOTIFICATION_VALUE to, so the device starts sending
     * changes of the characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Codes for BleManager's own failures in BleException. ERROR_TIMEOUT is used when a write or
     * notify gets no answer within operateTimeout, and ERROR_OTHER when a call is refused before
     * it reaches the device. GATT failures carry the GATT status instead.
     */
    private static final int ERROR_TIMEOUT = 100;
    private static final int ERROR_OTHER = 102;

    private static BleManager instance;

    /**
     * Scanner and GATT events reach the fields only through post onto this main-looper handler.
     * init replaces it after clearing everything queued on the old one.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private BluetoothAdapter adapter;
    private boolean log;
    /**
     * Number of extra connect attempts after a failed one. It stays 0 unless setReConnectCount is
     * called, so by default the first failure goes straight to onConnectFail.
     */
    private int reConnectCount;
    private long reConnectInterval;
    /**
     * Milliseconds a notify or write waits for its answer; 5000 until setOperateTimeout is called.
     */
    private int operateTimeout = 5000;
    /**
     * Default rule: no service or name filter and a 10000 ms scan timeout.
     */
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    /**
     * Non-null exactly while a scan runs. scan refuses a second scan while it is set, and onFound
     * drops results while it is null.
     */
    private BleScanCallback scanCallback;
    /**
     * One entry per MAC, in discovery order. It is handed to onScanFinished and replaced by a new
     * list on the next scan.
     */
    private List<BleDevice> scanResults;

    /**
     * Device of the last connect. closeGatt leaves it set so retry can reopen it; only init clears
     * it.
     */
    private BleDevice device;
    private BleGattCallback gattCallback;
    /**
     * The one open gatt. Every posted GATT event compares its gatt with this field, so events of a
     * closed or replaced gatt are dropped.
     */
    private BluetoothGatt gatt;
    /**
     * True only between successful service discovery and the next closeGatt. It decides whether
     * linkEnded reports a dropped link or a failed attempt.
     */
    private boolean connected;
    /**
     * Retries left for the current connect; each connect resets it to reConnectCount.
     */
    private int retriesLeft;

    /**
     * One notify and one write are tracked at a time, and a new call replaces the previous
     * callback. After a successful descriptor write, notifyCallback stays set to receive changes
     * of notifyUuid, while notifyPending is true only until the descriptor write is answered or
     * times out.
     */
    private UUID notifyUuid;
    private BleNotifyCallback notifyCallback;
    private boolean notifyPending;
    private BleWriteCallback writeCallback;
    /**
     * Data of the pending write, passed back to onWriteSuccess.
     */
    private byte[] writeData;

    /**
     * Created lazily on the first call and shared by every caller, so scan and connection state
     * are global to the process.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the adapter of the BluetoothManager and starts afresh: a scan or connection left from
     * before is forgotten without callbacks.
     */
    public void init(Application application) {
        // Drops pending timeouts, retries and posted callbacks of any earlier session before the
        // handler is replaced, so none of them runs against the new state.
        handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
        context = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth leaves adapter null. isBlueEnable then stays false, so scan
        // and connect fail through their callbacks.
        adapter = manager == null ? null : manager.getAdapter();
        // Results that still arrive from an earlier scan are dropped by onFound, since
        // scanCallback is null.
        scanCallback = null;
        closeGatt();
        // With device null, a queued retry can no longer reopen anything.
        device = null;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /**
     * A connect attempt that fails is tried again up to count times, interval ms apart, before
     * onConnectFail is called.
     */
    public BleManager setReConnectCount(int count, long interval) {
        // Negative values count as 0. With (2, 1000), a device gets up to three attempts, each
        // retry starting 1000 ms after the failure before it.
        reConnectCount = Math.max(count, 0);
        reConnectInterval = Math.max(interval, 0);
        return this;
    }

    /**
     * A write or notify that gets no answer within millis fails.
     */
    public BleManager setOperateTimeout(int millis) {
        operateTimeout = millis;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        // scan reads the rule at its start for the service filters and the timeout, but
        // nameMatches reads it for every result. A rule set during a scan therefore changes only
        // that scan's name filter.
        scanRule = config;
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * onScanStarted(false) if Bluetooth is off or a scan runs already. Otherwise onScanning for each
     * new device that passes the rule, and onScanFinished with all of them when the rule's timeout
     * ends or cancelScan is called.
     */
    public void scan(final BleScanCallback callback) {
        // getBluetoothLeScanner gives null while Bluetooth is off, so both cases end in
        // onScanStarted(false).
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        // A running scan is recognized by scanCallback. A second call gets onScanStarted(false)
        // and leaves the first scan untouched.
        if (scanner == null || scanCallback != null) {
            post(() -> callback.onScanStarted(false));
            return;
        }
        scanCallback = callback;
        scanResults = new ArrayList<>();
        // Posted before startScan, which may report devices at once.
        post(() -> callback.onScanStarted(true));
        // One filter per service UUID; the scanner passes a result that matches any of them.
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : scanRule.getServiceUuids()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        // An empty list is passed as null, which scans without filtering.
        scanner.startScan(filters.isEmpty() ? null : filters, new ScanSettings.Builder().build(), leScanCallback);
        // When the rule's time runs out, scanTimeout calls cancelScan, which sends onScanFinished.
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        log("scan started");
    }

    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        // Removing the timeout matters when cancelScan is called by hand: otherwise the timeout
        // could later stop a new scan started in the meantime.
        handler.removeCallbacks(scanTimeout);
        // If Bluetooth went off in the meantime there is no scanner to stop, but the scan still
        // ends for the caller.
        BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
        }
        final BleScanCallback callback = scanCallback;
        final List<BleDevice> list = scanResults;
        // Cleared before the callback is posted, so onScanFinished may start a new scan at once;
        // the finished list stays with the caller.
        scanCallback = null;
        post(() -> callback.onScanFinished(list));
        log("scan finished, " + list.size() + " found");
    }

    /**
     * Kept as one object so removeCallbacks can find the posted timeout; a fresh method reference
     * on each call would not match.
     */
    private final Runnable scanTimeout = this::cancelScan;

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Results are posted so that scanResults is only touched on the handler's thread.
            post(() -> onFound(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan ends like a cancelled one, with onScanFinished and whatever was found;
            // onScanStarted(true) has already been sent.
            post(BleManager.this::cancelScan);
        }
    };

    private void onFound(ScanResult result) {
        String name = result.getDevice().getName();
        // When the device itself gives no name, the name from its scan record is tried.
        if (name == null && result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        // Results posted before the scan ended arrive with scanCallback null and are dropped here.
        if (scanCallback == null || !nameMatches(name)) {
            return;
        }
        BleDevice found = new BleDevice(result.getDevice());
        // onLeScan gets every sighting, including repeats of a known MAC; onScanning below gets
        // only the first sighting per MAC.
        scanCallback.onLeScan(found);
        for (BleDevice known : scanResults) {
            if (known.getMac().equals(found.getMac())) {
                return;
            }
        }
        scanResults.add(found);
        scanCallback.onScanning(found);
    }

    private boolean nameMatches(String name) {
        // With no names set, every device passes, including one with a null name; otherwise a null
        // name never matches. Matching is case-sensitive: with fuzzy on and the name "Pulse",
        // "Pulse-01" passes and "pulse-01" does not, and with fuzzy off only "Pulse" itself
        // passes.
        String[] names = scanRule.getDeviceNames();
        if (names.length == 0) {
            return true;
        }
        for (String n : names) {
            if (name != null && (scanRule.isFuzzy() ? name.contains(n) : name.equals(n))) {
                return true;
            }
        }
        return false;
    }

    /**
     * onStartConnect, then onConnectSuccess once the services are discovered, or onConnectFail
     * when the retries are used up. A connection held before is closed without callbacks.
     */
    public void connect(BleDevice bleDevice, final BleGattCallback callback) {
        // Any earlier gatt is closed first, and its pending notify or write and its late events
        // end silently.
        closeGatt();
        // A retry queued for the previous attempt would otherwise open a second gatt.
        handler.removeCallbacks(retry);
        device = bleDevice;
        gattCallback = callback;
        // Each connect gets the full count of retries.
        retriesLeft = reConnectCount;
        // Posted before any failure, so onStartConnect always comes first.
        post(callback::onStartConnect);
        // context stays null until init has run.
        if (context == null || !isBlueEnable()) {
            final BleDevice failed = bleDevice;
            post(() -> callback.onConnectFail(failed, new BleException(ERROR_OTHER, "Bluetooth is off")));
            return;
        }
        openGatt();
    }

    private void openGatt() {
        BluetoothDevice d = device.getDevice();
        // autoConnect false makes a direct connection attempt, and on M and later TRANSPORT_LE
        // keeps a dual-mode device from being reached over classic Bluetooth. The gatt is stored
        // at once; its events are posted, so when this runs on the main thread they are matched
        // against it only after this method returns.
        gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? d.connectGatt(context, false, gattEvents, BluetoothDevice.TRANSPORT_LE)
                : d.connectGatt(context, false, gattEvents);
        log("connecting " + device.getMac());
    }

    private final Runnable retry = () -> {
        // Runs linkEnded's delayed reattempt. It does nothing once init has cleared the device or
        // a gatt is already open.
        if (device != null && gatt == null) {
            openGatt();
        }
    };

    public boolean isConnected(BleDevice bleDevice) {
        // True only after services are discovered, and only for the device of the last connect,
        // compared by MAC.
        return connected && isCurrent(bleDevice);
    }

    /**
     * Ends the connection; onDisConnected follows with isActiveDisConnected true.
     */
    public void disconnect(BleDevice bleDevice) {
        // A call for another device, or when no gatt is open, is ignored.
        if (gatt == null || !isCurrent(bleDevice)) {
            return;
        }
        // Captured before closeGatt clears them, for the callback posted below.
        final BluetoothGatt old = gatt;
        final BleDevice d = device;
        final BleGattCallback callback = gattCallback;
        closeGatt();
        // The closed gatt's own disconnect event is dropped by the identity check, so this posted
        // call is the only report.
        post(() -> callback.onDisConnected(true, d, old, BluetoothGatt.GATT_SUCCESS));
    }

    /**
     * Enables notification of the characteristic and writes its descriptor; onNotifySuccess when
     * the device takes it, then each changed value to onCharacteristicChanged.
     */
    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, final BleNotifyCallback callback) {
        // The result is null when not connected or when the service or characteristic is missing,
        // and all of these fail with the same message.
        BluetoothGattCharacteristic c = characteristic(bleDevice, serviceUuid, notifyUuid);
        BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // setCharacteristicNotification only lets the local stack pass changes on; the device
        // starts sending them once the descriptor below is written.
        if (d == null || !gatt.setCharacteristicNotification(c, true)) {
            post(() -> callback.onNotifyFailure(new BleException(ERROR_OTHER, "this characteristic not support notify!")));
            return;
        }
        // Kept so that changed can pick out this characteristic's values.
        this.notifyUuid = c.getUuid();
        notifyCallback = callback;
        notifyPending = true;
        // A timeout left from an earlier notify is dropped, so only this one runs.
        handler.removeCallbacks(notifyTimeout);
        // Armed before writeDescriptor, whose answer is posted and so arrives after this.
        handler.postDelayed(notifyTimeout, operateTimeout);
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // false means the stack refused the write, for example while another GATT operation is
        // outstanding. The state set above is undone so the timeout does not report a second
        // failure.
        if (!gatt.writeDescriptor(d)) {
            handler.removeCallbacks(notifyTimeout);
            notifyPending = false;
            notifyCallback = null;
            post(() -> callback.onNotifyFailure(new BleException(ERROR_OTHER, "gatt writeDescriptor fail")));
        }
    }

    private final Runnable notifyTimeout = () -> {
        // Reports the timeout once and clears the callback, so a late descriptor answer and later
        // changes are ignored.
        final BleNotifyCallback callback = notifyCallback;
        notifyCallback = null;
        notifyPending = false;
        if (callback != null) {
            callback.onNotifyFailure(new BleException(ERROR_TIMEOUT, "Timeout Exception Occurred!"));
        }
    };

    /**
     * Writes data to the characteristic; onWriteSuccess(1, 1, data) when the device takes it.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, final BleWriteCallback callback) {
        BluetoothGattCharacteristic c = characteristic(bleDevice, serviceUuid, writeUuid);
        // A characteristic without either write property fails here, as does one that was not
        // found.
        if (c == null || (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            post(() -> callback.onWriteFailure(new BleException(ERROR_OTHER, "this characteristic not support write!")));
            return;
        }
        writeCallback = callback;
        writeData = data;
        handler.removeCallbacks(writeTimeout);
        // Armed before the write, for the same reason as in notify.
        handler.postDelayed(writeTimeout, operateTimeout);
        c.setValue(data);
        // On refusal nothing was sent, so the timeout and callback are dropped before the failure
        // is posted.
        if (!gatt.writeCharacteristic(c)) {
            handler.removeCallbacks(writeTimeout);
            writeCallback = null;
            post(() -> callback.onWriteFailure(new BleException(ERROR_OTHER, "gatt writeCharacteristic fail")));
        }
    }

    private final Runnable writeTimeout = () -> {
        // Like notifyTimeout, it clears the callback, so a late answer does nothing.
        final BleWriteCallback callback = writeCallback;
        writeCallback = null;
        if (callback != null) {
            callback.onWriteFailure(new BleException(ERROR_TIMEOUT, "Timeout Exception Occurred!"));
        }
    };

    private BluetoothGattCharacteristic characteristic(BleDevice bleDevice, String serviceUuid, String uuid) {
        if (!isConnected(bleDevice)) {
            return null;
        }
        // UUID.fromString throws IllegalArgumentException for a string not in UUID form; only a
        // missing service or characteristic returns null.
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }

    private boolean isCurrent(BleDevice bleDevice) {
        // Devices are compared by MAC, so a new BleDevice for the same address counts as the
        // current one.
        return bleDevice != null && device != null && device.getMac().equals(bleDevice.getMac());
    }

    /**
     * GATT events come on a binder thread: each is handed to the main thread, where those of a
     * closed gatt are dropped.
     */
    private final BluetoothGattCallback gattEvents = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(() -> onConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(() -> onServices(g, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            post(() -> onDescriptorWritten(g, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            post(() -> onWritten(g, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Older platforms call this overload. The value is read from the characteristic at
            // once, before a later notification can overwrite it.
            changed(g, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Newer platforms pass the value here. Overriding both overloads keeps each
            // notification handled once.
            changed(g, characteristic.getUuid(), value);
        }

        private void changed(final BluetoothGatt g, final UUID uuid, byte[] value) {
            // Copied before posting, so the bytes handed to the caller stay as they were when the
            // event came.
            final byte[] data = value == null ? null : value.clone();
            post(() -> {
                // Changes count only for the current gatt and the characteristic of the last
                // notify. Because notifyCallback is set before the descriptor is written, values
                // that arrive before onNotifySuccess are already delivered.
                if (g == gatt && notifyCallback != null && uuid.equals(notifyUuid)) {
                    notifyCallback.onCharacteristicChanged(data);
                }
            });
        }
    };

    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        // Events of a gatt that closeGatt has closed may still be queued; they are dropped here.
        if (g != gatt) {
            return;
        }
        log("connection state " + newState + ", status " + status);
        // Services must be discovered before connected is set. If discovery cannot even start,
        // that counts as the link ending.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!g.discoverServices()) {
                linkEnded(status);
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Any failed status, or a disconnect, ends the link. A success with an intermediate
            // state such as connecting changes nothing.
            linkEnded(status);
        }
    }

    private void onServices(BluetoothGatt g, int status) {
        if (g != gatt) {
            return;
        }
        // A failed discovery ends the link. Since connected is still false, linkEnded treats it as
        // a failed attempt and may retry.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            linkEnded(status);
            return;
        }
        // From here on isConnected is true, and notify and write may run.
        connected = true;
        gattCallback.onConnectSuccess(device, g, status);
    }

    /**
     * The link dropped or an attempt failed: a lost link is reported to onDisConnected at once; a
     * failed attempt is tried again while retries are left, else reported to onConnectFail.
     */
    private void linkEnded(int status) {
        // Read before closeGatt resets them.
        BluetoothGatt old = gatt;
        boolean wasUp = connected;
        closeGatt();
        if (wasUp) {
            gattCallback.onDisConnected(false, device, old, status);
        } else if (retriesLeft > 0) {
            // With reConnectCount 2, the first failure leaves 1 and retries, and the second leaves
            // 0 and retries. The third failure reaches onConnectFail, so there are three attempts
            // in all.
            retriesLeft--;
            handler.postDelayed(retry, reConnectInterval);
            log("connecting again, " + retriesLeft + " retries left after this");
        } else {
            // The exception code is the GATT status from the event.
            gattCallback.onConnectFail(device, new BleException(status, "Gatt Exception Occurred! status " + status));
        }
    }

    private void onDescriptorWritten(BluetoothGatt g, int status) {
        BleNotifyCallback callback = notifyCallback;
        // Only the answer to a pending notify counts; one arriving after the timeout finds
        // notifyPending false.
        if (g != gatt || callback == null || !notifyPending) {
            return;
        }
        notifyPending = false;
        handler.removeCallbacks(notifyTimeout);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // notifyCallback stays set, so changed keeps delivering values.
            callback.onNotifySuccess();
        } else {
            notifyCallback = null;
            callback.onNotifyFailure(new BleException(status, "Gatt Exception Occurred! status " + status));
        }
    }

    private void onWritten(BluetoothGatt g, int status) {
        BleWriteCallback callback = writeCallback;
        // After a timeout or closeGatt the callback is null and the late answer is dropped.
        if (g != gatt || callback == null) {
            return;
        }
        handler.removeCallbacks(writeTimeout);
        writeCallback = null;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onWriteSuccess(1, 1, writeData);
        } else {
            callback.onWriteFailure(new BleException(status, "Gatt Exception Occurred! status " + status));
        }
    }

    /**
     * Forgets the gatt before closing it, so its last events are dropped; pending operations end
     * silently.
     */
    private void closeGatt() {
        BluetoothGatt old = gatt;
        gatt = null;
        connected = false;
        notifyCallback = null;
        notifyPending = false;
        writeCallback = null;
        // Timeouts are removed so a pending notify or write is not reported after the link is
        // gone.
        handler.removeCallbacks(notifyTimeout);
        handler.removeCallbacks(writeTimeout);
        // device, the scan and a queued retry are left as they are; retry relies on device staying
        // set.
        if (old != null) {
            // close releases the platform's client for this gatt after the link is dropped.
            old.disconnect();
            old.close();
        }
    }

    private void post(Runnable runnable) {
        // Posting even on the main thread defers the callback until the current method has
        // finished changing state.
        handler.post(runnable);
    }

    private void log(String msg) {
        // Written only after enableLog(true).
        if (log) {
            Log.d(TAG, msg);
        }
    }
}
