/*
 * Exercises MeasureMainActivity under Robolectric against AppHost's backend and BLE device. Each
 * test prepares series 7, then either launches through open() or builds the activity itself. It
 * advances the main looper with idle() and uses AppHost.await for work that finishes off the
 * looper. Dialogs are identified by the text in their tv_content view, taken from ShadowDialog's
 * list of shown dialogs, so counts include dialogs that were already dismissed. tearDown
 * unregisters the skip listener, tears down any live controller and stops AppHost. A test that
 * destroys the controller itself sets it to null so it is not torn down twice.
 */
package com.lanrinex.zhimai.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanrinex.stubs.AppHost;
import com.lanrinex.stubs.BleDeviceStandIn;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.common.util.DialogTipsUtil;
import com.lanrinex.zhimai.ui.activity.measure.BleMeasureFlowActivity;
import com.weldelio.ble.BleController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: token and tabs, the OTG tip, BLE scan and connect with the device's
 * notices, skip after a failed request, and an expired token.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureMainJobsTest {
    /**
     * Null when a test has already destroyed the screen itself, which tearDown checks before
     * tearing it down.
     */
    private ActivityController<MeasureMainActivity> controller;
    private MeasureMainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Series 7 is why the connected panel shows device_7 and a hand tap opens
        // BleMeasureFlowActivity.
        AppHost.prepare(7);
    }

    @After
    public void tearDown() {
        LanrinexManager.getInstance().setSkipInterface(null);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppHost.stop();
    }

    /** Opening the app gets a token and shows the BLE and USB tabs with their pages. */
    @Test
    public void openAppGetsTokenAndShowsBothTabs() {
        open();
        // The token must already be set once open() returns.
        assertFalse(HttpUtil.AuthorizationValue.isEmpty());
        TabLayout tabs = activity.findViewById(R.id.tl);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.device_ble), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.device_usb), tabs.getTabAt(1).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
        // Counts the pages the ViewPager has attached, one for each tab.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.vp)).getChildCount());
        // Found through the activity even while the BLE page is selected, because both pages are
        // attached.
        assertTrue(activity.findViewById(R.id.tv_otg) != null);
    }

    /** With the backend down, skip or retry is offered; retry succeeds once it is up. */
    @Test
    public void failedTokenOffersSkipOrRetryAndRetrySucceeds() throws IOException {
        // Stopped before building so the very first token request fails.
        AppHost.backend.stop();
        // Built directly; the test then waits for the skip dialog that the failed request shows.
        controller = Robolectric.buildActivity(MeasureMainActivity.class).setup();
        activity = controller.get();
        AppHost.await(() -> shownDialog(R.string.measure_skip_tip_1) != null);
        Dialog dialog = shownDialog(R.string.measure_skip_tip_1);
        assertEquals(activity.getString(R.string.measure_skip), text(dialog, R.id.tv_left));
        assertEquals(activity.getString(R.string.dialog_tip_retry), text(dialog, R.id.tv_right));
        // After a failed request the token is null rather than empty, and the wait after retry
        // relies on that.
        assertNull(HttpUtil.AuthorizationValue);

        AppHost.backend.start();
        // tv_right is retry; unlike skip, it closes the dialog and leaves the activity open.
        dialog.findViewById(R.id.tv_right).performClick();
        AppHost.await(() -> HttpUtil.AuthorizationValue != null);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    /**
     * The USB tab's OTG tip, as wide as the other dialogs (native graphics measure its
     * text), whose button opens the system settings.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void usbTabOtgTipOpensSystemSettings() {
        open();
        ((TabLayout) activity.findViewById(R.id.tl)).getTabAt(1).select();
        // Half a second lets the tab change and the page scroll settle before the current item is
        // checked.
        idle(500);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp)).getCurrentItem());
        activity.findViewById(R.id.tv_otg).performClick();
        Dialog otg = shownDialog(R.string.otg_tip_3);
        // A short idle lets the dialog lay out before its content width is compared with half the
        // window width.
        idle(100);
        assertTrue(otg.findViewById(R.id.tv_content).getWidth() > activity.getWindow().getDecorView().getWidth() / 2);
        otg.findViewById(R.id.tv_i_know).performClick();
        assertFalse(otg.isShowing());
        // The tv_i_know button both dismisses the tip and starts the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // neither the tip dismissed nor one left open when its screen closes stays held
        activity.findViewById(R.id.tv_otg).performClick();
        // This second tip is left showing when the screen is destroyed below.
        Dialog open = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        controller = null;
        idle(100);
        // DialogTipsUtil holds dialogs in the static sDialogs; neither the tip that was dismissed
        // nor the one open at destroy may remain in it.
        assertFalse(DialogTipsUtil.sDialogs.contains(otg));
        assertFalse(DialogTipsUtil.sDialogs.contains(open));
    }

    /**
     * The scan lists the TY stand-in and not another FFF0 device, connect refuses without a
     * choice, connecting opens the measuring panel with the series-7 image, and a hand then opens
     * the flowing measure screen.
     */
    @Test
    public void bleScanListsDeviceAndConnectOpensPanelOfItsSeries() {
        // A second device with another name and address is installed, so a count of one shows that
        // the scan filters it out.
        new BleDeviceStandIn("AB-0002", "5C:02:72:00:00:02").install();
        open();
        activity.findViewById(R.id.tv_scan).performClick();
        idle(1000);
        Dialog devices = ShadowDialog.getLatestDialog();
        RecyclerView list = devices.findViewById(R.id.recycler);
        // The dialog's list is measured and laid out by hand so getChildAt(0) returns a row; 1000
        // by 1000 holds the single item.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("TY-P7-0001", ((TextView) list.getChildAt(0).findViewById(R.id.tv_device)).getText().toString());

        // Connecting with no device chosen only shows a toast and keeps the dialog open.
        devices.findViewById(R.id.tv_connect).performClick();
        assertEquals(activity.getString(R.string.device_select_one), ShadowToast.getTextOfLatestToast());
        assertTrue(devices.isShowing());

        list.getChildAt(0).performClick();
        devices.findViewById(R.id.tv_connect).performClick();
        // Three seconds cover the connection steps, after which the panel has swapped cl_main for
        // cl_second.
        idle(3000);
        assertFalse(devices.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_main).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_second).getVisibility());
        assertEquals(R.drawable.device_7, deviceImage());
        // A series-7 device sends a hand tap to BleMeasureFlowActivity, while BleMeasureJobTest
        // shows that series 3 opens Measure3Activity.
        assertEquals(BleMeasureFlowActivity.class.getName(), tapLeftHand().getComponent().getClassName());
    }

    /** A battery under 30 gives the low-power notice once per band (30, 20, 10). */
    @Test
    public void lowBatteryNoticeOncePerBand() {
        open();
        AppHost.connectBle(activity);
        // Connecting alone raises no low-power notice.
        assertEquals(0, dialogs(R.string.device_low_power_1).size());
        AppHost.ble.setBattery(25);
        idle(500);
        assertEquals(1, dialogs(R.string.device_low_power_1).size());
        // 22 is in the same band as 25, so the count stays at 1; 15 enters the next band and makes
        // it 2.
        AppHost.ble.setBattery(22);
        idle(500);
        assertEquals(1, dialogs(R.string.device_low_power_1).size());
        AppHost.ble.setBattery(15);
        idle(500);
        assertEquals(2, dialogs(R.string.device_low_power_1).size());
    }

    /** A sensor fault (status 0xFF) shows the fault dialog. */
    @Test
    public void sensorFaultShowsFaultDialog() {
        open();
        AppHost.connectBle(activity);
        AppHost.ble.setSensorFault(true);
        idle(500);
        assertTrue(shownDialog(R.string.device_fault) != null);
    }

    /**
     * 返回 on the panel, and a device switched off from its side, each return to the device
     * choice with the disconnect notice at once.
     */
    @Test
    public void deviceDisconnectReturnsToDeviceChoiceWithNotice() {
        open();
        AppHost.connectBle(activity);
        activity.findViewById(R.id.ll_back).performClick();
        idle(2000);
        assertDeviceChoiceWithNotices(1);

        // The device is switched back on after the first disconnect so it can be reconnected for
        // the dropped-link case.
        AppHost.ble.switchOn();
        AppHost.connectBle(activity);
        // The link is ended from the device's side instead of through the panel's back button.
        AppHost.ble.dropConnection();
        idle(2000);
        assertDeviceChoiceWithNotices(2);
    }

    private void assertDeviceChoiceWithNotices(int notices) {
        // dialogs counts every disconnect notice shown so far, including dismissed ones, so the
        // second call expects 2.
        assertEquals(notices, dialogs(R.string.device_disconnect).size());
        assertTrue(shownDialog(R.string.device_disconnect) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_second).getVisibility());
        // The BLE controller must be disconnected as well, not just the panel hidden.
        assertFalse(BleController.getInstance().isConnected());
    }

    /** Skip after a failed request clears the measurement, tells the caller and closes. */
    @Test
    public void skipAfterFailedRequestClearsMeasurementAndTellsCaller() {
        open();
        AppHost.connectBle(activity);
        boolean[] skipped = {false};
        LanrinexManager.getInstance().setSkipInterface(() -> skipped[0] = true);
        // A pulse result is set first so the test shows that skip clears an existing one.
        LanrinexManager.getInstance().setPulseResult("{\"measureId\":\"earlier\"}");
        AppHost.backend.stop();
        // With the backend down, the request made by the hand tap fails and the skip dialog is
        // offered.
        activity.findViewById(R.id.tv_left).performClick();
        AppHost.await(() -> shownDialog(R.string.measure_skip_tip_1) != null);
        // On this dialog tv_left is skip.
        shownDialog(R.string.measure_skip_tip_1).findViewById(R.id.tv_left).performClick();
        assertTrue(skipped[0]);
        assertNull(LanrinexManager.getInstance().getPulseResult());
        assertTrue(activity.isFinishing());
    }

    /** An expired token is renewed and the waiting measure id request runs again. */
    @Test
    public void expiredTokenIsRenewedAndMeasureIdRequestRunsAgain() throws InterruptedException {
        open();
        AppHost.connectBle(activity);
        String expired = HttpUtil.AuthorizationValue;
        // With a one-second lifetime, the sleep that follows leaves the token expired before the
        // hand tap.
        AppHost.backend.setTokenLifetimeMillis(1000);
        // the token's age is real time on the stand-in
        Thread.sleep(1000);
        // The tap's request meets the expired token, so the token must differ afterwards, the
        // measure id must equal BleController's uuid, and the left hand must be 0.
        Intent measure = tapLeftHand();
        assertNotEquals(expired, HttpUtil.AuthorizationValue);
        assertEquals(BleController.getInstance().getUuid(), measure.getStringExtra("measureId"));
        assertEquals(0, measure.getIntExtra("hand", -1));
    }

    private void open() {
        controller = AppHost.launch();
        activity = controller.get();
    }

    /** Taps the left hand and returns the measure screen it opens once the backend answers. */
    private Intent tapLeftHand() {
        activity.findViewById(R.id.tv_left).performClick();
        // Peeks while waiting so the intent is left for getNextStartedActivity.
        AppHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private int deviceImage() {
        // getCreatedFromResId gives the drawable resource that the ImageView's image was created
        // from.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_device)).getDrawable()).getCreatedFromResId();
    }

    /** The dialogs shown so far whose content is the string textRes. */
    private List<Dialog> dialogs(int textRes) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs without a tv_content view are skipped, and the rest are matched on their
            // exact text.
            if (d.findViewById(R.id.tv_content) != null && activity.getString(textRes).equals(text(d, R.id.tv_content))) {
                found.add(d);
            }
        }
        return found;
    }

    /** The last dialog showing the string textRes, or null. */
    private Dialog shownDialog(int textRes) {
        List<Dialog> found = dialogs(textRes);
        // Only the most recent match is checked; if it is no longer showing, null is returned even
        // when an earlier match still shows.
        Dialog last = found.isEmpty() ? null : found.get(found.size() - 1);
        return last != null && last.isShowing() ? last : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock, running the tasks that fall due within
        // the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
