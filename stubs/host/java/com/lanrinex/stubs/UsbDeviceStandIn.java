// Stand-in for the pulse device over USB: a left and a right TY device on Robolectric's
// ShadowUsbManager, answering the app's frames through ShadowUsbDeviceConnection.
package com.lanrinex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lanrinex.tyusbsdk.TYUsbDeviceService;
import com.weldelio.ble.BleDataUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

/**
 * The two devices are plugged in with access granted ("TY-PULSE-L" and "TY-PULSE-R"). A device
 * thread watches the connection that TYUsbDeviceService opened, reads the commands the app writes
 * (status, version, measure, start, cancel) and answers on the fake clock of the main looper:
 * after a measure command it inflates past 25000 in 5 s, holds within 200 until 105 s after the
 * start command (or after reaching the hold when none comes), then falls under 4000 in 2 s; a
 * cancel stops it. Every 200 ms it sends a sample, every 50 ms while holding the real-time data,
 * and at each beat the period marks, amplitudes and wave, all computed from the time and the hand.
 * Drive the app with advance(), which gives the device and the service's reader time to catch up.
 */
public class UsbDeviceStandIn {

    private static final byte[] HEADER = {(byte) 0xaa, (byte) 0x55, (byte) 0xaa, (byte) 0x55};
    private static final long INFLATE_MS = 5000;
    private static final long HOLD_MS = 105000;
    private static final long DEFLATE_MS = 2000;
    private static final int TOP_PRESSURE = 25600;

    private static UsbDeviceStandIn current;

    private final Application app;
    private final TYUsbDeviceService service;
    private final UsbDevice left;
    private final UsbDevice right;
    private volatile int series = 3;
    private volatile boolean running = true;
    private volatile long handledUpTo = -1;

    private UsbDeviceStandIn() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(TYUsbDeviceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TYUsbDeviceService.class), service.onBind(new Intent()));
        left = device("/dev/bus/usb/001/002", "TY-PULSE-L");
        right = device("/dev/bus/usb/001/003", "TY-PULSE-R");
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : new UsbDevice[]{left, right}) {
            shadowOf(usbManager).addOrUpdateUsbDevice(d, true);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "UsbDeviceStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Plugs both devices in and makes bindService reach a real TYUsbDeviceService; call it before
     * the app binds. A stand-in installed before is stopped.
     */
    public static UsbDeviceStandIn install() {
        if (current != null) {
            current.running = false;
        }
        current = new UsbDeviceStandIn();
        return current;
    }

    /**
     * Probe series the devices report: 7 gives a hardware version above 7000, 3 one below.
     */
    public void setSeries(int series) {
        this.series = series;
    }

    /**
     * Pulls both devices out: they leave the device list and the detach broadcast is sent.
     */
    public void unplug() {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : new UsbDevice[]{left, right}) {
            shadowOf(usbManager).removeUsbDevice(d);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        }
    }

    /**
     * Runs the main looper for the given time in 100 ms steps; after each step it waits until the
     * device has streamed up to the new time and the reader has had a moment to pass it on.
     */
    public static void advance(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long done = 0; done < millis; done += 100) {
            main.idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            long now = SystemClock.uptimeMillis();
            long deadline = System.currentTimeMillis() + 2000;
            while (current != null && current.running && current.handledUpTo < now
                    && System.currentTimeMillis() < deadline) {
                pause(1);
            }
            pause(3);
            main.idle();
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static UsbDevice device(String name, String product) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "pulse", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "pulse", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{intf});
        return new UsbDevice.Builder(name, 0x1a86, 0x7523, 0, 0, 0, "Lanrinex", product, "1.0",
                new UsbConfiguration[]{configuration}, product + "-0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private void loop() {
        Session session = null;
        while (running) {
            long now = SystemClock.uptimeMillis();
            UsbDeviceConnection c = ReflectionHelpers.getField(service, "connection");
            UsbDevice d = ReflectionHelpers.getField(service, "device");
            if (c == null || d == null) {
                session = null;
            } else if (session == null || session.connection != c) {
                session = new Session(c, d.equals(left));
            }
            if (session != null) {
                try {
                    session.step(now);
                } catch (Exception e) {
                    // The app closed the connection in the middle of a step.
                    session = null;
                }
            }
            handledUpTo = now;
            pause(1);
        }
    }

    /**
     * One open connection to one of the devices.
     */
    private class Session {
        final UsbDeviceConnection connection;
        final boolean isLeft;
        final InputStream commands;
        byte[] received = new byte[0];
        byte[] unsent = new byte[0];
        long measureAt = -1;
        long startAt = -1;
        long streamed;
        long lastBeat = -1;
        long lastBeatAt;

        Session(UsbDeviceConnection connection, boolean isLeft) {
            this.connection = connection;
            this.isLeft = isLeft;
            commands = shadowOf(connection).getOutgoingDataStream();
        }

        void step(long now) throws Exception {
            int available = commands.available();
            if (available > 0) {
                byte[] buffer = new byte[available];
                int n = commands.read(buffer);
                received = BleDataUtil.MergerArray(received, BleDataUtil.SubArray(buffer, 0, n));
                received = readCommands(received, now);
            }
            if (measureAt >= 0) {
                for (long t = streamed + 50; measureAt + t <= now; t += 50) {
                    stream(t);
                    streamed = t;
                }
            }
            if (unsent.length > 0) {
                // Whole 64-byte packets with more than 1 KB of zero padding after the frames: the
                // pipe behind ShadowUsbRequest holds 1 KB and wakes its reader at once only when
                // full, so the frames are read now and only padding waits. The reader drops it.
                byte[] packets = new byte[(unsent.length + 1024 + 64) / 64 * 64];
                System.arraycopy(unsent, 0, packets, 0, unsent.length);
                try {
                    shadowOf(connection).writeIncomingData(packets);
                    unsent = new byte[0];
                } catch (IllegalStateException e) {
                    // The service has not queued its first read yet; try again next step.
                }
            }
        }

        private byte[] readCommands(byte[] data, long now) {
            List<Integer> headers = BleDataUtil.getIndexListOf(data, HEADER);
            int start = headers.isEmpty() ? data.length : headers.get(0);
            while (data.length - start >= 10) {
                int length = (BleDataUtil.byteToShort(BleDataUtil.SubArray(data, start + 5, 2)) & 0xffff) + 10;
                if (start + length > data.length) {
                    break;
                }
                byte[] frame = BleDataUtil.SubArray(data, start, length);
                if (BleDataUtil.checkValue(frame)) {
                    command(BleDataUtil.byteToInt(frame[7]), now);
                    start += length;
                } else {
                    start += 1;
                }
            }
            return BleDataUtil.SubArray(data, start, data.length - start);
        }

        private void command(int command, long now) {
            switch (command) {
                case 0x01:
                    reply(0x01, new byte[]{(byte) status(now - measureAt), 100});
                    break;
                case 0xF0:
                    reply(0xF0, BleDataUtil.MergerArray(BleDataUtil.MergerArray(
                            BleDataUtil.intToBytes(series == 7 ? 7023 : 3012), BleDataUtil.intToBytes(105)), shortBytes(20)));
                    break;
                case 0x03:
                    measureAt = now;
                    startAt = -1;
                    streamed = -50;
                    lastBeat = -1;
                    break;
                case 0x06:
                    if (measureAt >= 0) {
                        startAt = now - measureAt;
                    }
                    break;
                case 0x02:
                    measureAt = -1;
                    break;
                default:
                    break;
            }
        }

        private void reply(int type, byte[] payload) {
            unsent = BleDataUtil.MergerArray(unsent, BleDataUtil.getCommandBytes(HEADER, 1, payload, (short) type));
        }

        /** Time (ms after the measure command) at which the pressure starts to fall. */
        private long holdEnd() {
            return (startAt >= 0 ? startAt : INFLATE_MS) + HOLD_MS;
        }

        private int pressure(long t) {
            if (t < INFLATE_MS) {
                return (int) (TOP_PRESSURE * t / INFLATE_MS);
            } else if (t < holdEnd()) {
                return TOP_PRESSURE + (int) (60 * Math.sin(t / 700.0));
            }
            return (int) Math.max(0, TOP_PRESSURE * (1 - (t - holdEnd()) / (double) DEFLATE_MS));
        }

        private int status(long t) {
            if (measureAt < 0) {
                return 0x01;
            }
            return t < INFLATE_MS ? 0x02 : t < holdEnd() ? 0x03 : t < holdEnd() + DEFLATE_MS ? 0x04 : 0x05;
        }

        private int heartRate() {
            return isLeft ? 72 : 78;
        }

        /** Sensor value of channel (cun 0..31, guan 32..63, chi 64..95) at time t, about -10..30. */
        private double sensor(int channel, long t) {
            int position = channel / 32;
            double period = 60000.0 / heartRate();
            double phase = ((t - INFLATE_MS) % period) / period - position * 0.03;
            double shape = Math.exp(-Math.pow((phase - 0.15) / 0.06, 2)) + 0.35 * Math.exp(-Math.pow((phase - 0.45) / 0.08, 2));
            double gain = Math.exp(-Math.pow((channel % 32 - 15.5) / 8, 2));
            return amplitude(position) / 4.0 * gain * (shape - 0.25);
        }

        /** Pulse strength of a position: the left hand strongest at guan, the right at chi. */
        private int amplitude(int position) {
            int[] base = isLeft ? new int[]{100, 130, 90} : new int[]{95, 105, 125};
            return base[position] + (int) (10 * Math.sin(lastBeat / 3.0 + position));
        }

        private void stream(long t) {
            boolean holding = t >= INFLATE_MS && t < holdEnd();
            if (holding) {
                byte[] payload = BleDataUtil.intToBytes((int) t);
                for (int ch = 0; ch < 96; ch++) {
                    payload = BleDataUtil.MergerArray(payload, shortBytes((int) Math.round(sensor(ch, t) * 100)));
                }
                reply(0x41, payload);
                long beat = (long) ((t - INFLATE_MS) / (60000.0 / heartRate()));
                if (beat != lastBeat) {
                    beat(t);
                    lastBeat = beat;
                    lastBeatAt = t;
                }
            }
            if (t % 200 == 0) {
                byte[] payload = BleDataUtil.MergerArray(BleDataUtil.intToBytes((int) t), new byte[]{(byte) status(t)});
                payload = BleDataUtil.MergerArray(payload, BleDataUtil.intToBytes(pressure(t)));
                for (int ch = 0; ch < 96; ch++) {
                    payload = BleDataUtil.MergerArray(payload, shortBytes(1000 + (int) Math.round(sensor(ch, t) * 20)));
                }
                reply(0x40, payload);
            }
        }

        /** The frames sent when a beat begins: marks of the last period, amplitudes, wave. */
        private void beat(long t) {
            byte[] marks = new byte[0];
            for (int position = 0; position < 3; position++) {
                boolean first = lastBeat < 0;
                marks = BleDataUtil.MergerArray(marks, BleDataUtil.intToBytes(first ? 0 : (int) lastBeatAt - 50 * position));
                marks = BleDataUtil.MergerArray(marks, BleDataUtil.intToBytes(first ? 0 : (int) t - 50 * position));
            }
            reply(0x42, marks);
            reply(0x43, BleDataUtil.MergerArray(BleDataUtil.MergerArray(shortBytes((int) (t / 1000)), shortBytes(amplitude(0))),
                    BleDataUtil.MergerArray(shortBytes(amplitude(1)), shortBytes(amplitude(2)))));
            byte[] wave = {(byte) heartRate(), 0, 0, 0, 0, 0, 0};
            for (int position = 0; position < 3; position++) {
                wave[1 + position * 2] = (byte) Math.min(14, amplitude(position) / 10);
                wave[2 + position * 2] = (byte) ((position + (isLeft ? 0 : 1)) % 3);
            }
            reply(0x12, wave);
        }
    }

    private static byte[] shortBytes(int value) {
        return BleDataUtil.SubArray(BleDataUtil.intToBytes(value), 2, 2);
    }
}
