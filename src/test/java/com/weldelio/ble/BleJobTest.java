package com.weldelio.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrinex.pulse.fastble.BleManager;
import com.lanrinex.pulse.fastble.callback.BleGattCallback;
import com.lanrinex.pulse.fastble.callback.BleScanCallback;
import com.lanrinex.pulse.fastble.callback.BleWriteCallback;
import com.lanrinex.pulse.fastble.data.BleDevice;
import com.lanrinex.pulse.fastble.exception.BleException;
import com.lanrinex.stubs.BleDeviceStandIn;
import com.lanrinex.tyusbsdk.pulse.bean.PulseCharacter;
import com.lanrinex.tyusbsdk.pulse.bean.PulseFigure;
import com.lanrinex.tyusbsdk.pulse.bean.Pulsebean;
import com.lanrinex.tyusbsdk.pulse.bean.TotalPulse;
import com.lanrinex.tyusbsdk.pulse.ui.DeviceAdapter;
import com.lanrinex.zhimai.R;
import com.weldelio.bean.BleDeviceD;
import com.weldelio.bean.SanBuJiuHou;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under BLE connecting and measuring at the protocol level (a connect attempt tried
 * again, a write without a link, the nine parts), through BleManager and BleController against
 * the BLE device stand-in; IDeviceInterface answers as MeasureMainActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class BleJobTest {

    /**
     * Every callback is appended here as text; tests compare its toString(), so both order and
     * duplicates count.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Devices reported by the scan, in arrival order; tests connect to the first.
     */
    private final List<BleDevice> listed = new ArrayList<>();
    private BleDeviceStandIn standIn;
    private BleController controller;

    @Before
    public void setUp() {
        standIn = new BleDeviceStandIn("TY-P7-0001", "5C:02:72:00:00:01").install();
        controller = BleController.getInstance();
        // The controller is a shared singleton, so recycling it first drops what an earlier test
        // left before init and the new interface are set.
        controller.recycle();
        controller.init(RuntimeEnvironment.getApplication());
        controller.setIBLEInterface(new IDeviceInterface() {
            @Override
            public void onVersion(int hardware, int firmware, int data, int channel) {
                events.add("version " + hardware);
                // Each version answer asks for status again, which gives the second status event
                // in the retry test.
                controller.getStatus();
            }

            @Override
            public void onStatus(int status, int battery) {
                events.add("status " + status + " " + battery);
                // Asks for the version only while getYjversion() is 0, so the chain stops after
                // connected, status, version, status.
                if (controller.getYjversion() == 0) {
                    controller.getVersion();
                }
            }

            @Override
            public void onLowPowerNotify(int battery) {
                events.add("low power " + battery);
            }

            @Override
            public void onInitSensorFailed() {
                events.add("sensor failed");
            }
        });
    }

    @Test
    public void aConnectAttemptThatFailsSucceedsOnARetry() {
        // With the connection dropped the first attempt cannot succeed; the empty log after
        // connect's 2 s wait shows that neither failure nor success was reported yet.
        standIn.dropConnection();
        scanAndConnect();
        assertEquals("[]", events.toString());

        standIn.switchOn();
        // Switching the device on and giving 4 s lets the retried attempt connect, after which the
        // status/version chain from setUp runs once.
        idle(4000);

        // Status comes twice: once from onConnectSuccess and once from onVersion; 7031 is the
        // hardware field of the version answer.
        assertEquals("[connected, status 1 80, version 7031, status 1 80]", events.toString());
        assertTrue(standIn.isConnected());
    }

    @Test
    public void writingWithoutAConnectionFails() {
        // A null device with no link must come back through onWriteFailure, not as a thrown
        // exception, and must not also report success.
        BleManager.getInstance().write(null, BleController.DEV_SERVICE_UUID, BleController.APP_DATA_BUFF_UUID,
                new byte[]{1}, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        events.add("written");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        events.add("write failed");
                    }
                });
        idle(100);

        assertEquals("[write failed]", events.toString());
    }

    @Test
    public void theNinePartsAreReadAfterAResult() {
        scanAndConnect();
        // A measurement has to finish first; measure() already asserts that a result came.
        measure(0);
        List<ArrayList<SanBuJiuHou>> parts = new ArrayList<>();
        // Replaces measure()'s listener; only five-argument results are collected here.
        controller.setIMeasureListener(new Listener() {
            @Override
            public void onPulseResult(Pulsebean b, PulseFigure f, ArrayList<SanBuJiuHou> tagList, PulseCharacter c, TotalPulse t) {
                // Copied so that later changes to the passed list cannot alter what is checked.
                parts.add(new ArrayList<>(tagList));
            }
        });

        controller.getSanBuJiuHou();
        idle(3000);

        assertEquals(1, parts.size());
        assertEquals(9, parts.get(0).size());
        // All nine parts come in one callback; the last one's data has 16 characters.
        assertEquals(16, parts.get(0).get(8).data.length());
    }

    @Test
    public void theSdkDeviceListNamesTheDeviceAndMarksTheChoice() {
        scanAndConnect();
        DeviceAdapter adapter = new DeviceAdapter();
        BleDeviceD device = new BleDeviceD();
        device.mDevice = listed.get(0);
        adapter.addData(device);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        adapter.setRecycler(list);
        // Without a window the RecyclerView creates no rows until it is measured and laid out by
        // hand.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);

        View row = list.getChildAt(0);
        assertEquals("TY-P7-0001", ((TextView) row.findViewById(R.id.tv_device)).getText().toString());
        row.performClick();
        // A click swaps the choice icon to ic_check; the shadow reports the resource id the
        // drawable was made from.
        assertEquals(R.drawable.ic_check, shadowOf(((ImageView) row.findViewById(R.id.iv_choose)).getDrawable()).getCreatedFromResId());
    }

    /** Starts measuring one hand and waits for the result: bean, figure, character, total, csv. */
    private Object[] measure(int hand) {
        Object[] result = new Object[5];
        controller.setMeasureId(11111111);
        controller.setHand(hand);
        controller.setIMeasureListener(new Listener() {
            @Override
            public void onPulseResult(Pulsebean b, PulseFigure f, ArrayList<SanBuJiuHou> tagList, PulseCharacter c, TotalPulse t) {
                // The five-argument result forwards with a null csv, so whichever form the
                // controller calls, result is filled.
                onPulseResult(b, f, tagList, c, t, null);
            }

            @Override
            public void onPulseResult(Pulsebean b, PulseFigure f, ArrayList<SanBuJiuHou> tagList, PulseCharacter c, TotalPulse t, String csv) {
                result[0] = b;
                result[1] = f;
                result[2] = c;
                result[3] = t;
                result[4] = csv;
            }
        });
        controller.startMeasure();
        // 30 s of looper time, not real time, is the most a measurement gets.
        idle(30000);
        // The event log is the failure message, so a missing result shows whether waves, a failure
        // or a time-out came instead.
        assertNotNull(events.toString(), result[0]);
        return result;
    }

    private void scanAndConnect() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                listed.add(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }
        });
        idle(500);
        BleManager.getInstance().cancelScan();
        connect(listed.get(0));
    }

    private void connect(BleDevice device) {
        BleManager.getInstance().connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                events.add("connect failed");
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                events.add("connected");
                // The controller gets the device and the link state before getStatus(), which
                // starts the status/version chain of setUp.
                controller.setBleDevice(bleDevice);
                controller.setConnected(true);
                controller.getStatus();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                events.add(isActiveDisConnected ? "disconnected active" : "disconnected unexpected");
                // Any drop resets the controller, whether the disconnect was asked for or not.
                controller.recycle();
            }
        });
        idle(2000);
    }

    private void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Records waves; the result methods are overridden where needed. */
    private class Listener implements IMeasureListenerHeatMap {
        @Override
        public void onStartMeasure() {
        }

        @Override
        public void onRealTimeWaveGet(int[] cun, int[] guan, int[] chi, int heart) {
            // Waves come many times; only the first is logged so the event list stays comparable.
            if (!events.contains("wave")) {
                events.add("wave");
            }
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onCancelMeasure() {
        }

        @Override
        public void onPulseResult(Pulsebean b, PulseFigure f, ArrayList<SanBuJiuHou> tagList, PulseCharacter c, TotalPulse t) {
        }

        @Override
        public void onPulseResult(Pulsebean b, PulseFigure f, ArrayList<SanBuJiuHou> tagList, PulseCharacter c, TotalPulse t, String csv) {
        }

        @Override
        public void onMeasureFailed(Pulsebean pulsebean) {
            events.add("measure failed");
        }

        @Override
        public void onTimeOut() {
            events.add("time out");
        }
    }
}
