/*
 * Runs a minimal TYUsbDeviceActivity subclass against UsbDeviceStandIn and checks drop-mode
 * measuring from the outside. DropActivity records each status, the finish and the detach it is
 * told about, and the tests read those records. setUp installs the device, grants storage access,
 * builds and resumes the activity, and asks it to measure the left hand. Each test then calls
 * UsbDeviceStandIn.advance to let the measurement progress.
 */
package com.lanrinex.tyusbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.lanrinex.stubs.UsbDeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drop measuring on the left device of the USB stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DropMeasureTest {

    /** A screen that connects the left device and measures it in drop mode. */
    public static class DropActivity extends TYUsbDeviceActivity {
        final List<RealTimeMeasureStatus> statuses = new ArrayList<>();
        boolean finished;
        boolean detached;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate, so the AppCompat theme is in force when the activity sets
            // up its window.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected View initContentView() {
            // An empty FrameLayout spares the test any layout resource.
            return new FrameLayout(this);
        }

        void measureLeft() {
            connectAccurateTYDevice(true, new TYDeviceConnectCallback() {
                @Override
                public void deviceConnectedSuccessCallback(String deviceName) {
                    // startMeasure is called from this callback, so it runs only once the device
                    // has connected.
                    startMeasure(HandType.LEFT_HAND, MeasureType.DROP_TYPE);
                }

                @Override
                public void deviceConnectedFailureCallback(TYError error) {
                }
            });
        }

        @Override
        protected void onMeasureStatusChanged(RealTimeMeasureStatus status) {
            statuses.add(status);
        }

        @Override
        protected void onMeasureFinished() {
            finished = true;
        }

        @Override
        protected void onUsbDetached() {
            detached = true;
        }
    }

    private UsbDeviceStandIn device;
    private ActivityController<DropActivity> controller;
    private DropActivity activity;

    @Before
    public void setUp() {
        device = UsbDeviceStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        // The storage and network permissions, the all-files app-op for this uid and package, and
        // an external directory are all in place before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // setup runs create, start, post-create and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(DropActivity.class).setup();
        activity = controller.get();
        // Lets the work posted during setup run before measuring begins.
        UsbDeviceStandIn.advance(100);
        activity.measureLeft();
    }

    @Test
    public void passesTheFiveStatesInOrderAndFinishes() {
        // A single advance long enough for the whole measurement to reach its end.
        UsbDeviceStandIn.advance(125000);

        assertEquals(Arrays.asList(RealTimeMeasureStatus.WAITING_INFLATE, RealTimeMeasureStatus.COMPLETE_INFLATE,
                RealTimeMeasureStatus.START_MEASURE, RealTimeMeasureStatus.FINISH_MEASURE,
                RealTimeMeasureStatus.END_MEASURE), activity.statuses);
        assertTrue(activity.finished);
        // No measureRunnable is left pending on measureHandler, so nothing keeps running after the
        // end.
        assertFalse(activity.measureHandler.hasCallbacks(activity.measureRunnable));
    }

    @Test
    public void aSecondMeasurementPassesTheStatesAgain() {
        UsbDeviceStandIn.advance(125000);
        // Reset so the next assertTrue can pass only through the second run.
        activity.finished = false;
        activity.startMeasure(HandType.LEFT_HAND, MeasureType.DROP_TYPE);
        UsbDeviceStandIn.advance(125000);

        assertEquals(10, activity.statuses.size());
        // The second run repeats the first run's five states exactly and in the same order.
        assertEquals(activity.statuses.subList(0, 5), activity.statuses.subList(5, 10));
        assertTrue(activity.finished);
    }

    @Test
    public void closingRightAfterTheEndDropsItsDelayedFinish() {
        // Advances 100 at a time, at most 1300 times, and stops at the fifth status. The activity
        // is therefore destroyed right after END_MEASURE, while its delayed finish is still
        // pending.
        for (int i = 0; i < 1300 && activity.statuses.size() < 5; i++) {
            UsbDeviceStandIn.advance(100);
        }
        assertEquals(RealTimeMeasureStatus.END_MEASURE, activity.statuses.get(4));
        controller.pause().stop().destroy();
        // finished staying false after 3000 more shows that destroy dropped the pending finish.
        UsbDeviceStandIn.advance(3000);

        assertFalse(activity.finished);
    }

    @Test
    public void closingBeforeTheServiceConnectsUnbindsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // bindService for TYUsbDeviceService reports failure, so no connection ever arrives before
        // the destroy.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TYUsbDeviceService.class));
        ActivityController<DropActivity> early = Robolectric.buildActivity(DropActivity.class).setup();
        early.pause().stop().destroy();
        // Exactly one connection was unbound, so destroy released the binding it asked for even
        // though the service never connected.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void unpluggingWhileMeasuringReportsTheDetach() {
        // At 3000 into the measurement only WAITING_INFLATE has arrived, as the last assertion
        // confirms.
        UsbDeviceStandIn.advance(3000);
        device.unplug();
        // A short advance lets the detach reach the activity.
        UsbDeviceStandIn.advance(200);

        assertTrue(activity.detached);
        assertFalse(activity.measureHandler.hasCallbacks(activity.measureRunnable));
        assertEquals(Arrays.asList(RealTimeMeasureStatus.WAITING_INFLATE), activity.statuses);
    }
}
