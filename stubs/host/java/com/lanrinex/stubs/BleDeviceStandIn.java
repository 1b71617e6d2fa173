// Stand-in for the pulse device over BLE: through Robolectric's Bluetooth shadows it advertises a
// device named "TY..." with service FFF0, accepts the connection, and answers each frame the app
// writes on FFF2 with frames notified on FFF1, 20 bytes at a time as at the default MTU. What it
// sends is computed from the measure id and hand it was sent, its series (3 or 7), its battery and
// its sensor state. It lives on the main looper: idle that looper to let its time pass.
package com.lanrinex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public class BleDeviceStandIn {

    public static final UUID SERVICE = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID NOTIFY = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static final UUID WRITE = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** What the stack reports when the device does not answer a connection attempt. */
    private static final int GATT_ERROR = 133;
    private static final int CHUNK = 20;
    private static final long CONNECT_MILLIS = 300;
    /** Measuring: status 0x02 at once, 0x03 when pressed, 0x04 when collected, 0x05 a second later. */
    private static final long PRESS_MILLIS = 5000;
    private static final long COLLECT_MILLIS = 20000;
    private static final long WAVE_MILLIS = 1000;
    private static final int HEAT_ROWS = 24;
    private static final String[] KINDS = {"平", "弦", "滑", "细", "浮", "沉", "数", "迟"};

    private final Object measuring = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String name;
    private final String address;
    private int series = 7;
    private int battery = 80;
    private boolean sensorFault;
    private boolean failing;
    private boolean stalled;
    private boolean on = true;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private boolean notifying;
    private int serial;
    private int state = 0x01;
    private int measureId;
    private int hand;
    private boolean measured;

    /**
     * name should start with "TY" for the app to list it; address is a MAC such as
     * "5C:02:72:00:00:01".
     */
    public BleDeviceStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Turns Bluetooth on and starts advertising. Call inside the Robolectric test, before the app
     * scans (the scanner reports what was advertised when a scan starts).
     */
    public BleDeviceStandIn install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setUuids(new ParcelUuid[]{new ParcelUuid(SERVICE)});
        shadowDevice.setGattConnectionInterceptor(this::onConnectGatt);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // flags; complete list of 16-bit service UUIDs (FFF0); complete local name
        byte[] advertisement = ByteBuffer.allocate(9 + n.length)
                .put(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF})
                .put((byte) (n.length + 1)).put((byte) 0x09).put(n).array();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement), -52, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    /** 7: hardware version above 7000, flowing images and heat map; 3: at most 7000, neither. */
    public BleDeviceStandIn setSeries(int series) {
        this.series = series;
        return this;
    }

    /** Percent; a change while connected is reported at once in a status frame. */
    public BleDeviceStandIn setBattery(int battery) {
        this.battery = battery;
        sendStatus();
        return this;
    }

    /** While set, status answers are 0xFF and measuring does not start; reported at once. */
    public BleDeviceStandIn setSensorFault(boolean fault) {
        sensorFault = fault;
        if (fault) {
            handler.removeCallbacksAndMessages(measuring);
        }
        sendStatus();
        return this;
    }

    /** While set, a measured result says success false and comes alone. */
    public BleDeviceStandIn setFailing(boolean failing) {
        this.failing = failing;
        return this;
    }

    /** While set, measuring presses and sends waves but never finishes (no status 0x04, 0x05). */
    public BleDeviceStandIn setStalled(boolean stalled) {
        this.stalled = stalled;
        return this;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /**
     * Drops the link from the device side (switched off or out of range): the app sees the
     * disconnection, and every connection attempt fails until switchOn().
     */
    public void dropConnection() {
        on = false;
        BluetoothGatt g = gatt;
        linkDown();
        if (g != null) {
            shadowOf(g).notifyDisconnection(address);
        }
    }

    /** Accepts connections again after dropConnection() or the app's disconnect command. */
    public void switchOn() {
        on = true;
    }

    private void onConnectGatt(final BluetoothGatt g) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(g);
        final BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        // Sits between the shadow and the app to see what the app writes.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gt, int status, int newState) {
                if (gt == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) {
                    linkDown();
                }
                appCallback.onConnectionStateChange(gt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gt, int status) {
                appCallback.onServicesDiscovered(gt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor d, int status) {
                if (gt == gatt && CCC.equals(d.getUuid())) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                appCallback.onDescriptorWrite(gt, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
                appCallback.onCharacteristicWrite(gt, c, status);
                if (gt == gatt && WRITE.equals(c.getUuid())) {
                    received(c.getValue().clone());
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gt, int mtu, int status) {
                appCallback.onMtuChanged(gt, mtu, status);
            }
        });
        handler.postDelayed(() -> {
            if (shadowGatt.isClosed()) {
                return;
            }
            if (on && gatt == null) {
                gatt = g;
                app = appCallback;
                notifyChar = notify;
                notifying = false;
                state = 0x01;
                shadowGatt.notifyConnection(address);
            } else {
                appCallback.onConnectionStateChange(g, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, CONNECT_MILLIS);
    }

    private void linkDown() {
        handler.removeCallbacksAndMessages(measuring);
        gatt = null;
        app = null;
        notifying = false;
        state = 0x01;
    }

    /** One frame written by the app; anything that is not a whole valid frame is ignored. */
    private void received(byte[] f) {
        if (f.length < 10 || f[0] != (byte) 0xaa || f[1] != 0x55 || f[2] != (byte) 0xaa || f[3] != 0x55
                || (((f[5] & 0xff) << 8) | (f[6] & 0xff)) + 10 != f.length
                || ((f[f.length - 2] & 0xff) << 8 | (f[f.length - 1] & 0xff)) != sum(f, f.length - 2)) {
            return;
        }
        ByteBuffer p = ByteBuffer.wrap(f, 8, f.length - 10);
        switch (f[7] & 0xff) {
            case 0x01:
                sendStatus();
                break;
            case 0xF0:
                // hardware, firmware, data (algorithm) version
                send(0xF0, ByteBuffer.allocate(10).putInt(series * 1000 + 31).putInt(10200 + series)
                        .putShort((short) (2400 + series)).array());
                break;
            case 0x03:
                start(p.getInt(), p.get());
                break;
            case 0x04:
                sendResult(p.getInt());
                break;
            case 0x05:
                sendPart(p.getInt(), p.getShort());
                break;
            case 0x02:
                // 0x01 disconnect (the device switches off), 0x02 stop, 0x03 cancel
                handler.removeCallbacksAndMessages(measuring);
                state = 0x01;
                if (p.get() == 0x01) {
                    handler.post(this::dropConnection);
                }
                break;
            default:
                break;
        }
    }

    private void start(int id, int h) {
        handler.removeCallbacksAndMessages(measuring);
        if (sensorFault) {
            sendStatus();
            return;
        }
        measureId = id;
        hand = h;
        measured = false;
        later(0, () -> setState(0x02));
        later(PRESS_MILLIS, () -> setState(0x03));
        for (long t = WAVE_MILLIS; t < PRESS_MILLIS + COLLECT_MILLIS; t += WAVE_MILLIS) {
            final int tick = (int) (t / WAVE_MILLIS);
            later(t, () -> sendWave(tick));
        }
        if (stalled) {
            return;
        }
        later(PRESS_MILLIS + COLLECT_MILLIS, () -> setState(0x04));
        later(PRESS_MILLIS + COLLECT_MILLIS + 1000, () -> {
            measured = true;
            setState(0x05);
        });
    }

    private void later(long delay, Runnable r) {
        handler.postAtTime(r, measuring, SystemClock.uptimeMillis() + delay);
    }

    private void setState(int s) {
        state = s;
        sendStatus();
    }

    private void sendStatus() {
        send(0x01, new byte[]{(byte) (sensorFault ? 0xFF : state), (byte) battery});
    }

    private int heartRate() {
        return 60 + Math.floorMod(measureId * 7 + hand * 13, 30);
    }

    /** Heart rate, then amplitude level (0-14) and width kind (0-2) of cun, guan and chi. */
    private void sendWave(int tick) {
        byte[] p = new byte[7];
        p[0] = (byte) (heartRate() + tick % 5 - 2);
        for (int i = 0; i < 3; i++) {
            p[1 + 2 * i] = (byte) Math.floorMod(measureId + hand * 3 + tick * (i + 1) + i * 4, 15);
            p[2 + 2 * i] = (byte) Math.floorMod(measureId + hand + i, 3);
        }
        send(0x12, p);
    }

    /**
     * Pulse JSON, figure, character, heat-map rows (series 7) and total, in the order the app
     * needs: it takes the total as the end. An id not measured last gets success false alone.
     */
    private void sendResult(int id) {
        boolean ok = measured && id == measureId && !sensorFault && !failing;
        Random r = new Random(id * 2L + hand);
        boolean kongShi = series == 7;
        byte[] json = pulseJson(ok, r).getBytes(StandardCharsets.UTF_8);
        send(0x04, ByteBuffer.allocate(4 + json.length).putInt(id).put(json).array());
        if (!ok) {
            return;
        }
        ByteBuffer figure = ByteBuffer.allocate(kongShi ? 27 : 21);
        for (int i = 0; i < 3; i++) {
            figure.putShort((short) (r.nextInt(601) - 300)).putShort((short) (r.nextInt(601) - 300))
                    .putShort((short) (r.nextInt(601) - 300));
            if (kongShi) {
                figure.putShort((short) (r.nextInt(601) - 300));
            }
        }
        send(0x38, figure.putShort((short) (r.nextInt(401) - 200)).put((byte) heartRate()).array());
        // The app reads the long form only from 37 bytes on, so it ends with the heart rate.
        ByteBuffer character = ByteBuffer.allocate(kongShi ? 38 : 30);
        for (int i = 0; i < 3; i++) {
            character.putShort((short) (100 + r.nextInt(1400))).putShort((short) (50 + r.nextInt(200)))
                    .putShort((short) (50 + r.nextInt(350))).putShort((short) (1 + r.nextInt(50)))
                    .putShort((short) (60 + r.nextInt(80)));
            if (kongShi) {
                character.putShort((short) (r.nextInt(5) - 2));
            }
        }
        if (kongShi) {
            character.putShort((short) heartRate());
        }
        send(0x36, character.array());
        for (int row = 0; kongShi && row < HEAT_ROWS; row++) {
            send(0x46, heatRow(row));
        }
        ByteBuffer total = ByteBuffer.allocate(kongShi ? 30 : 24);
        for (int i = 0; i < (kongShi ? 10 : 8); i++) {
            total.put((byte) r.nextInt(3)).putShort((short) r.nextInt(3000));
        }
        send(0x3a, total.array());
        measured = false;
        state = 0x01;
    }

    private String pulseJson(boolean ok, Random r) {
        try {
            JSONObject desc = new JSONObject()
                    .put("cun", KINDS[r.nextInt(KINDS.length)] + "脉")
                    .put("guan", KINDS[r.nextInt(KINDS.length)] + "脉")
                    .put("chi", KINDS[r.nextInt(KINDS.length)] + "脉")
                    .put("shuchi", r.nextBoolean() ? "脉体适中" : "脉体偏细");
            return new JSONObject().put("success", ok).put("heart_rate", heartRate()).put("desc", desc)
                    .put("score", ok ? 60 + r.nextInt(40) : 0).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 96 pressures in hundredths (a bump under the wrist, moving with the pulse), the time in ms
     * and the pressing force.
     */
    private byte[] heatRow(int row) {
        ByteBuffer b = ByteBuffer.allocate(198);
        int centre = 40 + hand * 16 + Math.floorMod(measureId, 8);
        double beat = 1 + 0.2 * Math.sin(row * 2 * Math.PI * heartRate() / 60 / 25);
        for (int i = 0; i < 96; i++) {
            b.putShort((short) (900 * beat * Math.exp(-(i - centre) * (i - centre) / 60.0)));
        }
        return b.putInt(row * 40).putShort((short) (300 + row * 5)).array();
    }

    /** One of the nine parts: the id and the step code, then eight values. */
    private void sendPart(int id, short step) {
        Random r = new Random(id * 2L + hand + step * 131L);
        ByteBuffer b = ByteBuffer.allocate(14).putInt(id).putShort(step);
        for (int i = 0; i < 8; i++) {
            b.put((byte) r.nextInt(100));
        }
        send(0x05, b.array());
    }

    /** Frames as the app's protocol has them, notified in 20-byte pieces. */
    private void send(int type, byte[] payload) {
        if (gatt == null) {
            return;
        }
        final byte[] f = new byte[payload.length + 10];
        f[0] = (byte) 0xaa;
        f[1] = 0x55;
        f[2] = (byte) 0xaa;
        f[3] = 0x55;
        f[4] = (byte) serial++;
        f[5] = (byte) (payload.length >> 8);
        f[6] = (byte) payload.length;
        f[7] = (byte) type;
        System.arraycopy(payload, 0, f, 8, payload.length);
        int s = sum(f, f.length - 2);
        f[f.length - 2] = (byte) (s >> 8);
        f[f.length - 1] = (byte) s;
        final BluetoothGatt g = gatt;
        handler.post(() -> {
            for (int i = 0; i < f.length && g == gatt && notifying; i += CHUNK) {
                byte[] piece = Arrays.copyOfRange(f, i, Math.min(f.length, i + CHUNK));
                notifyChar.setValue(piece);
                if (Build.VERSION.SDK_INT >= 33) {
                    app.onCharacteristicChanged(g, notifyChar, piece);
                } else {
                    app.onCharacteristicChanged(g, notifyChar);
                }
            }
        });
    }

    private static int sum(byte[] data, int count) {
        int s = 0;
        for (int i = 0; i < count; i++) {
            s += data[i] & 0xff;
        }
        return s & 0xffff;
    }
}
