package com.lanrinex.zhimai.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrinex.stubs.BackendStandIn;
import com.lanrinex.stubs.BleDeviceStandIn;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.ui.activity.measure.BleMeasureFlowActivity;
import com.lanrinex.zhimai.ui.activity.measure.Measure3Activity;
import com.weldelio.ble.BleController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The series read from the connected device's version picks the measuring screen of a hand.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureMainDeviceSeriesTest {
    private final BackendStandIn backend = new BackendStandIn(LanrinexManager.getInstance().getAppId());
    private ActivityController<MeasureMainActivity> controller;

    @Before
    public void setUp() throws IOException {
        backend.start();
        BleController.getInstance().recycle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        backend.stop();
    }

    @Test
    public void series3OpensMeasure3Activity() {
        assertEquals(Measure3Activity.class.getName(), measureLeftHandWith(3).getComponent().getClassName());
    }

    @Test
    public void series7OpensBleMeasureFlowActivity() {
        assertEquals(BleMeasureFlowActivity.class.getName(), measureLeftHandWith(7).getComponent().getClassName());
    }

    /** Connects a stand-in of the series from the BLE tab, taps the left hand, returns the screen it opens. */
    private Intent measureLeftHandWith(int series) {
        new BleDeviceStandIn("TY-P" + series + "-0001", "5C:02:72:00:00:0" + series).install().setSeries(series);
        HttpUtil.AuthorizationValue = null;
        controller = Robolectric.buildActivity(MeasureMainActivity.class).setup();
        MeasureMainActivity activity = controller.get();
        awaitMainLooper(() -> HttpUtil.AuthorizationValue != null);

        activity.findViewById(R.id.tv_scan).performClick();
        idle(1000);
        Dialog devices = ShadowDialog.getLatestDialog();
        RecyclerView list = devices.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        devices.findViewById(R.id.tv_connect).performClick();
        idle(3000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_device).getVisibility());

        activity.findViewById(R.id.tv_left).performClick();
        awaitMainLooper(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Idles the main looper, where Volley delivers the backend's answers, until done holds. */
    private static void awaitMainLooper(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
