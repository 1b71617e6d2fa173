/*
 * A connection runs as connect, then a permission request if needed, then openDevice, which claims
 * the bulk interface and starts a Reader thread; closeDevice ends both. The Reader collects raw
 * USB packets, parseFrames cuts them into checked frames, and onFrame turns each payload into Java
 * values for the handler. Commands from the binder go straight out through write on the caller's
 * thread. The connection field is the shared switch: the reader runs only while it holds the
 * reader's own connection, and write and getSerialDeviceConnected test it too.
 */
package com.lanrinex.tyusbsdk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lanrinex.tyusbsdk.pulse.bean.RealtimeWaveItem;
import com.weldelio.ble.BleDataUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the TY pulse devices on USB, opens the one asked for and talks to it in BleDataUtil's
 * frames: commands over the bulk OUT endpoint, a reader thread on the bulk IN endpoint. What it
 * hears goes to the handler of the bound activity as the what codes TYUsbDeviceActivity handles:
 * 0 attached, 1 detached, 2/3 permission granted/rejected, 4/5 opened/failed, 6 sample, 7 real-time
 * data, 8 status, 9 versions, 10 device name, 11 period marks, 12 amplitudes, 13 wave.
 * A TY device is one whose product name contains "TY"; it is the left one when that name ends
 * with L, else the right one.
 */
public class TYUsbDeviceService extends Service {

    /**
     * Action of the broadcast that carries the user's answer to a permission request; only this
     * service registers for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.lanrinex.tyusbsdk.USB_PERMISSION";
    /**
     * Marks the start of every frame in both directions; parseFrames searches for it.
     */
    private static final byte[] HEADER = {(byte) 0xaa, (byte) 0x55, (byte) 0xaa, (byte) 0x55};

    // Commands to the device
    private static final short CMD_STATUS = 0x01;
    private static final short CMD_CANCEL = 0x02;
    private static final short CMD_MEASURE = 0x03;
    private static final short CMD_MEASURE_START = 0x06;
    private static final short CMD_VERSION = 0xF0;
    private static final short CMD_UPDATE = 0xFA;

    // Frames from the device, by their command byte
    private static final int FRAME_STATUS = 0x01;
    private static final int FRAME_WAVE = 0x12;
    private static final int FRAME_SAMPLE = 0x40;
    private static final int FRAME_REALTIME = 0x41;
    private static final int FRAME_PERIOD = 0x42;
    private static final int FRAME_AMPLITUDE = 0x43;
    private static final int FRAME_VERSION = 0xF0;

    /**
     * One binder for the service, handed to every client that binds.
     */
    private final TYUsbBinder binder = new TYUsbBinder();
    private UsbManager usbManager;
    /**
     * volatile because the Reader thread calls send while the main thread may call setHandler.
     */
    private volatile Handler handler;
    /**
     * Read by the Reader thread and by the binder while broadcasts on the main thread change them.
     */
    private volatile UsbDevice device;
    private volatile UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbRequest request;
    /**
     * Device awaiting the user's permission answer; a permission broadcast for any other device is
     * ignored.
     */
    private UsbDevice pendingDevice;
    /**
     * Hand of the last connect; LEFT_HAND until the first one.
     */
    private HandType currentHand = HandType.LEFT_HAND;
    /**
     * Callback of the last connect; a failure of any later step goes to the newest callback.
     */
    private TYDeviceConnectCallback deviceConnectCallback;
    private int writeSerial = 1;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Broadcasts without a device, or for a non-TY device, are ignored.
            if (d == null || !isTYDevice(d)) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                // Attach is reported for every TY device; it does not connect.
                send(0, d);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // Reported for the connected device, or for any while none is connected.
                if (d.equals(device)) {
                    // Closed before the report, so the handler already sees the service
                    // disconnected.
                    closeDevice();
                    send(1, d);
                } else if (device == null) {
                    send(1, d);
                }
            } else if (ACTION_USB_PERMISSION.equals(intent.getAction()) && d.equals(pendingDevice)) {
                // Cleared so one request gets one answer.
                pendingDevice = null;
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    send(2, null);
                    // Message 2 is followed by the open result, message 4 or 5.
                    openDevice(d);
                } else {
                    send(3, null);
                    // Only message 3 is sent here, not 5.
                    failConnect(TYError.PERMISSION_REJECTED);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // On Tiramisu and later the receiver is registered as not exported, so other apps cannot
        // send it these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The device is closed first, so the reader ends before the receiver goes.
        closeDevice();
        unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

    /**
     * The handler that receives the messages; the last bound activity sets its own.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, Object obj) {
        // Read once into a local, since setHandler may change the field between the check and the
        // send; with no handler the message is dropped.
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what, obj).sendToTarget();
        }
    }

    private static boolean isTYDevice(UsbDevice d) {
        // The check is case-insensitive. A device without a product name is never a TY device,
        // which lets isLeftDevice call getProductName without a null check.
        return d.getProductName() != null && d.getProductName().toUpperCase().contains("TY");
    }

    private static boolean isLeftDevice(UsbDevice d) {
        // For example, "TY-L" and "ty-l" are left and "TY-R" is right; any last letter other than
        // L means right.
        return d.getProductName().toUpperCase().endsWith("L");
    }

    private List<UsbDevice> findTYDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (isTYDevice(d)) {
                devices.add(d);
            }
        }
        // UsbManager gives its devices in no set order; sorting by device path makes "first"
        // stable between calls.
        Collections.sort(devices, new Comparator<UsbDevice>() {
            @Override
            public int compare(UsbDevice a, UsbDevice b) {
                return a.getDeviceName().compareTo(b.getDeviceName());
            }
        });
        return devices;
    }

    /**
     * Asks for access to the device if needed, then opens it; a missing device fails at once.
     */
    private void connect(UsbDevice d, HandType hand, TYDeviceConnectCallback callback) {
        deviceConnectCallback = callback;
        currentHand = hand;
        // With no device, message 5 and DEVICE_NOT_FOUND are sent at once.
        if (d == null) {
            send(5, null);
            failConnect(TYError.DEVICE_NOT_FOUND);
        } else if (usbManager.hasPermission(d)) {
            // When permission is already held, the same message 2 as for a granted request is
            // sent, then the device is opened.
            send(2, null);
            openDevice(d);
        } else {
            // The answer comes to usbReceiver, and pendingDevice ties it to this request.
            pendingDevice = d;
            // The explicit package keeps the permission broadcast inside this app.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            // From S on a PendingIntent must state its mutability. It is mutable because the
            // system adds the device and the granted flag to the intent.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(d, PendingIntent.getBroadcast(this, 0, intent, flags));
        }
    }

    private void failConnect(TYError error) {
        // With no callback set, a failure is visible only through the handler messages.
        if (deviceConnectCallback != null) {
            deviceConnectCallback.deviceConnectedFailureCallback(error);
        }
    }

    /**
     * Opens the device, claims the interface that has a bulk IN and a bulk OUT endpoint, and starts
     * the reader.
     */
    private void openDevice(UsbDevice d) {
        // null when the device cannot be opened; the loop below is then skipped and the attempt
        // fails.
        UsbDeviceConnection c = usbManager.openDevice(d);
        UsbInterface found = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; c != null && found == null && i < d.getInterfaceCount(); i++) {
            // Each interface is checked on its own: in and out are reset first, so an IN endpoint
            // of one interface is never paired with an OUT endpoint of another.
            UsbInterface intf = d.getInterface(i);
            in = null;
            out = null;
            // If an interface has several bulk endpoints in one direction, the last one wins.
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint e = intf.getEndpoint(j);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = e;
                    } else {
                        out = e;
                    }
                }
            }
            if (in != null && out != null) {
                found = intf;
            }
        }
        UsbRequest r = new UsbRequest();
        // claimInterface with force true detaches a kernel driver holding the interface. The
        // request is tied to the IN endpoint of the interface found.
        if (found == null || !c.claimInterface(found, true) || !r.initialize(c, in)) {
            // The connection is closed on every failure, so nothing stays open.
            if (c != null) {
                c.close();
            }
            send(5, null);
            failConnect(TYError.OPEN_FAILED);
            return;
        }
        usbInterface = found;
        endpointOut = out;
        request = r;
        device = d;
        // connection is set after the other fields and before the Reader starts, because the
        // reader's loop runs only while connection holds its own c.
        connection = c;
        new Reader(c, r, in.getMaxPacketSize()).start();
        send(4, null);
        // Message 10 carries the product name for display.
        send(10, d.getProductName());
    }

    /**
     * Closing the request ends the reader; releasing the interface ends the link to the device.
     */
    private void closeDevice() {
        UsbDeviceConnection c = connection;
        // Cleared first so the Reader's loop and write see the device gone, and
        // getSerialDeviceConnected turns false at once.
        connection = null;
        device = null;
        if (request != null) {
            request.close();
            request = null;
        }
        if (c != null) {
            // The interface of the last open is released; usbInterface itself is not cleared.
            c.releaseInterface(usbInterface);
            c.close();
        }
    }

    private void write(short command, byte[] payload) {
        // Without a connection the command is dropped.
        UsbDeviceConnection c = connection;
        if (c != null) {
            // BleDataUtil builds the frame from the header, serial, payload and command; a null
            // payload is passed on as it is.
            byte[] frame = BleDataUtil.getCommandBytes(HEADER, writeSerial, payload, command);
            // Blocks the calling thread for up to 1000 ms.
            c.bulkTransfer(endpointOut, frame, frame.length, 1000);
        }
    }

    /**
     * Reads the IN endpoint until the connection is closed and cuts what arrives into frames.
     */
    private class Reader extends Thread {
        private final UsbDeviceConnection c;
        private final UsbRequest r;
        private final int packetSize;

        Reader(UsbDeviceConnection c, UsbRequest r, int packetSize) {
            super("TYUsbReader");
            // Daemon, so the thread does not hold the VM open.
            setDaemon(true);
            this.c = c;
            this.r = r;
            this.packetSize = packetSize;
        }

        @Override
        public void run() {
            // Bytes left over from earlier reads, carried into the next parse.
            byte[] pending = new byte[0];
            // Stops when closeDevice clears connection or a newer open replaces it.
            while (connection == c) {
                ByteBuffer buffer = ByteBuffer.allocate(packetSize);
                // queue fails, or requestWait returns null, once the request or connection is
                // closed or on error, which ends the loop. requestWait waits for any request on
                // the connection, and only r is queued.
                if (!r.queue(buffer) || c.requestWait() == null) {
                    break;
                }
                // After completion the buffer's position is the count of bytes received, so only
                // those bytes are appended.
                pending = BleDataUtil.MergerArray(pending, BleDataUtil.SubArray(buffer.array(), 0, buffer.position()));
                pending = parseFrames(pending);
            }
            LogUtils.d("USB reader stopped");
        }
    }

    /**
     * Handles every whole frame in data and returns the bytes after the last one, kept for the next
     * read. Bytes before a header (such as packet padding) are dropped.
     */
    private byte[] parseFrames(byte[] data) {
        int start = 0;
        while (true) {
            // Searches only the unparsed rest, so the offsets in headers are relative to start.
            List<Integer> headers = BleDataUtil.getIndexListOf(BleDataUtil.SubArray(data, start, data.length - start), HEADER);
            if (headers.isEmpty()) {
                // The last three bytes may be the start of a header.
                int keep = Math.min(HEADER.length - 1, data.length - start);
                // For example, with 10 bytes left and no header the last 3 are kept; with 2 left,
                // both are kept.
                return BleDataUtil.SubArray(data, data.length - keep, keep);
            }
            // start moves to the header, dropping the bytes before it.
            start += headers.get(0);
            // A frame needs 7 bytes before its length field at 5-6 can be read; fewer bytes wait
            // for the next read.
            if (data.length - start < 7) {
                return BleDataUtil.SubArray(data, start, data.length - start);
            }
            // Bytes 5-6 give the payload length; a frame is 10 bytes longer.
            int length = (BleDataUtil.byteToShort(BleDataUtil.SubArray(data, start + 5, 2)) & 0xffff) + 10;
            // A length field of 196 gives a 206-byte frame; if fewer bytes are here, everything
            // from the header on waits for the next read. The mask reads the field as unsigned, so
            // a length up to 65535 stays positive.
            if (start + length > data.length) {
                return BleDataUtil.SubArray(data, start, data.length - start);
            }
            byte[] frame = BleDataUtil.SubArray(data, start, length);
            // A frame that fails checkValue is skipped by one byte only, so a header found inside
            // it is still tried.
            if (BleDataUtil.checkValue(frame)) {
                onFrame(frame);
                start += length;
            } else {
                start += 1;
            }
        }
    }

    private void onFrame(byte[] f) {
        // The payload runs from byte 8 to two bytes before the end, and byte 7 is the command. For
        // example, an 11-byte status frame gives a 1-byte payload.
        byte[] p = BleDataUtil.SubArray(f, 8, f.length - 10);
        switch (BleDataUtil.byteToInt(f[7])) {
            case FRAME_STATUS:
                // The first payload byte, sent as an int.
                send(8, BleDataUtil.byteToInt(p[0]));
                break;
            case FRAME_VERSION:
                // The payload holds two four-byte fields and then a two-byte field, 10 bytes in
                // all.
                send(9, new TYDeviceSoftware(BleDataUtil.byte2Int(BleDataUtil.SubArray(p, 0, 4)),
                        BleDataUtil.byte2Int(BleDataUtil.SubArray(p, 4, 4)),
                        BleDataUtil.byteToShort(BleDataUtil.SubArray(p, 8, 2))));
                break;
            case FRAME_SAMPLE: {
                // time, status, pressure, 96 sensor values -> [0] time, [1] status, [2..97] sensors,
                // [98] cuff pressure
                List<String> sample = new ArrayList<>();
                // The pressure sits at payload bytes 5-8 but is appended last, after the 96 sensor
                // values at bytes 9-200, so this payload needs 201 bytes.
                sample.add(String.valueOf(BleDataUtil.byte2Int(BleDataUtil.SubArray(p, 0, 4))));
                sample.add(String.valueOf(BleDataUtil.byteToInt(p[4])));
                for (int i = 0; i < 96; i++) {
                    sample.add(String.valueOf(BleDataUtil.byteToShort(BleDataUtil.SubArray(p, 9 + i * 2, 2))));
                }
                sample.add(String.valueOf(BleDataUtil.byte2Int(BleDataUtil.SubArray(p, 5, 4))));
                send(6, sample);
                break;
            }
            case FRAME_REALTIME: {
                // time, 96 filtered sensor values in hundredths
                List<Float> values = new ArrayList<>();
                // Each value is a two-byte field after the four time bytes, so the payload needs
                // 196 bytes; a raw 1234 becomes 12.34f.
                for (int i = 0; i < 96; i++) {
                    values.add(BleDataUtil.byteToShort(BleDataUtil.SubArray(p, 4 + i * 2, 2)) / 100f);
                }
                send(7, new RealTimeDataItem(String.valueOf(BleDataUtil.byte2Int(BleDataUtil.SubArray(p, 0, 4))), values));
                break;
            }
            case FRAME_PERIOD: {
                // begin and end time of the last period for cun, guan and chi
                List<Integer> marks = new ArrayList<>();
                // Six four-byte fields, 24 payload bytes.
                for (int i = 0; i < 6; i++) {
                    marks.add(BleDataUtil.byte2Int(BleDataUtil.SubArray(p, i * 4, 4)));
                }
                send(11, marks);
                break;
            }
            case FRAME_AMPLITUDE: {
                // time in seconds, then the cun, guan and chi amplitudes
                List<Integer> amplitudes = new ArrayList<>();
                // Four two-byte fields, 8 payload bytes, widened to int.
                for (int i = 0; i < 4; i++) {
                    amplitudes.add((int) BleDataUtil.byteToShort(BleDataUtil.SubArray(p, i * 2, 2)));
                }
                send(12, amplitudes);
                break;
            }
            // Seven single bytes read as ints: heart rate at 0, then one pair at 1-2, 3-4 and 5-6.
            case FRAME_WAVE:
                // heart rate, then level and style for cun, guan and chi
                send(13, new RealtimeWaveItem(BleDataUtil.byteToInt(p[0]),
                        new int[]{BleDataUtil.byteToInt(p[1]), BleDataUtil.byteToInt(p[2])},
                        new int[]{BleDataUtil.byteToInt(p[3]), BleDataUtil.byteToInt(p[4])},
                        new int[]{BleDataUtil.byteToInt(p[5]), BleDataUtil.byteToInt(p[6])}));
                break;
            default:
                // Frames with any other command byte are ignored.
                break;
        }
    }

    /**
     * Its methods run on the caller's thread, and the command methods block in bulkTransfer.
     */
    public class TYUsbBinder extends Binder {

        public TYUsbDeviceService getService() {
            return TYUsbDeviceService.this;
        }

        public List<UsbDevice> findTYDevices() {
            return TYUsbDeviceService.this.findTYDevices();
        }

        /**
         * Connects the first TY device found, for the hand its name tells.
         */
        public void connectDefaultTYDevice(TYDeviceConnectCallback callback) {
            List<UsbDevice> devices = TYUsbDeviceService.this.findTYDevices();
            UsbDevice d = devices.isEmpty() ? null : devices.get(0);
            // With no device, LEFT_HAND is passed, but the attempt fails at once with
            // DEVICE_NOT_FOUND.
            connect(d, d == null || isLeftDevice(d) ? HandType.LEFT_HAND : HandType.RIGHT_HAND, callback);
        }

        public void connectAccurateTYDevice(boolean isLeft, TYDeviceConnectCallback callback) {
            // Takes the first device in path order whose name ending matches isLeft; if there is
            // none, the attempt fails with DEVICE_NOT_FOUND.
            UsbDevice found = null;
            for (UsbDevice d : TYUsbDeviceService.this.findTYDevices()) {
                if (isLeftDevice(d) == isLeft) {
                    found = d;
                    break;
                }
            }
            connect(found, isLeft ? HandType.LEFT_HAND : HandType.RIGHT_HAND, callback);
        }

        public void disconnectCurrentTYDevice() {
            // Closes without messages or callbacks; the reader stops at its next check.
            closeDevice();
        }

        public boolean getSerialDeviceConnected() {
            // True from a successful open until closeDevice, which a detach of that device also
            // runs.
            return connection != null;
        }

        /**
         * Product name of the connected device, or "" when none is.
         */
        public String getDeviceName() {
            UsbDevice d = device;
            return d == null ? "" : d.getProductName();
        }

        public HandType getCurrentHand() {
            return currentHand;
        }

        public TYDeviceConnectCallback getDeviceConnectCallback() {
            return deviceConnectCallback;
        }

        public void sendDeviceStatusCommad() {
            write(CMD_STATUS, null);
        }

        public void sendDeviceVersionCommand() {
            write(CMD_VERSION, null);
        }

        /**
         * Starts inflating and streaming samples for the hand.
         */
        public void sendMeasureWaitCommand(HandType hand) {
            // The payload is one byte: 0 for the left hand, 1 for the right.
            write(CMD_MEASURE, new byte[]{(byte) (hand == HandType.LEFT_HAND ? 0 : 1)});
        }

        /**
         * Tells the device that the pressure has settled and the measurement proper begins.
         */
        public void sendMeasureStartCommand() {
            write(CMD_MEASURE_START, null);
        }

        public void sendCancelMeasureCommand() {
            write(CMD_CANCEL, new byte[]{0x03});
        }

        public void sendDeviceUpdateCommand() {
            write(CMD_UPDATE, null);
        }
    }
}
