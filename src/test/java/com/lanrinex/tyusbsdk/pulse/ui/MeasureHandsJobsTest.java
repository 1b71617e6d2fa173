/*
 * Drives the app end to end under Robolectric. setUp launches MeasureMainActivity through AppHost,
 * chooses the USB tab and taps tv_scan, then builds MeasureHandsActivity from the intent that tap
 * started. Each test taps a hand or posts an event, and open runs the measuring screen the hands
 * screen starts. UsbDeviceStandIn.advance lets the measurement run, and handBack returns the
 * screen's result and resumes the hands screen. open and handBack share the started field, so each
 * handBack must follow the open of the same screen.
 */
package com.lanrinex.tyusbsdk.pulse.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.google.android.material.tabs.TabLayout;
import com.lanrinex.stubs.AppHost;
import com.lanrinex.stubs.UsbDeviceStandIn;
import com.lanrinex.tyusbsdk.USBDataTemp;
import com.lanrinex.tyusbsdk.pulse.EventTestMaiMessage;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.util.MaiFlowAdapter;
import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.ui.activity.MeasureMainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Both hands over USB on MeasureHandsActivity, opened from the launcher's USB tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureHandsJobsTest {
    private ActivityController<MeasureHandsActivity> hands;
    /**
     * The intent of the measuring screen opened last; handBack replies to it.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare(3);
        MeasureMainActivity main = AppHost.launch().get();
        ((TabLayout) main.findViewById(R.id.tl)).getTabAt(1).view.performClick();
        // tv_scan is tapped after tab 1 has been chosen, the position FragmentFactory maps to the
        // USB page.
        main.findViewById(R.id.tv_scan).performClick();
        // getNextStartedActivity takes the intent off the queue, so later checks see only
        // activities started after it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MeasureHandsActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent the app made, so its extras reach the hands screen as they would
        // on a device.
        hands = Robolectric.buildActivity(MeasureHandsActivity.class, intent).setup();
        // Lets the hands screen's posted start-up work run.
        UsbDeviceStandIn.advance(100);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void leftHandIsMeasuredInMeasureFlowActivityAndMarkedSucceeded() throws Exception {
        ActivityController<MeasureFlowActivity> flow = measureLeft();
        // After connecting, USBDataTemp holds the device's hardware and device versions.
        assertEquals("3012", USBDataTemp.getInstance().hardware_version);
        assertEquals(3, USBDataTemp.getInstance().device_version);

        // live data for the whole measuring time: real-time lines while holding, amplitudes per beat
        assertTrue(flow.get().realtimeView.<CombinedChart>findViewById(R.id.chart1)
                .getData().getLineData().getDataSetByIndex(0).getEntryCount() > 1800);
        LineChart amplitudes = flow.get().ampView.findViewById(R.id.lineChart);
        assertTrue(amplitudes.getData().getDataSetByIndex(0).getEntryCount() > 100);
        // guan and chi are scaled against the shown left axis, as cun is
        assertEquals(YAxis.AxisDependency.LEFT, amplitudes.getData().getDataSetByIndex(1).getAxisDependency());
        assertEquals(YAxis.AxisDependency.LEFT, amplitudes.getData().getDataSetByIndex(2).getAxisDependency());
        // the CSV covers the 102 s and is the object stored in OSS
        File[] csv = new File(flow.get().getExternalCacheDir(), "lanrinex").listFiles();
        // Exactly one CSV file is written per measurement.
        assertEquals(1, csv.length);
        List<String> rows = Files.readAllLines(csv[0].toPath());
        // The first field of the last row, with quotes stripped, must reach 101000; e.g. "101500"
        // gives 101500.
        assertTrue(Long.parseLong(rows.get(rows.size() - 1).split(",")[0].replace("\"", "")) >= 101000);
        assertArrayEquals(Files.readAllBytes(csv[0].toPath()), AppHost.oss.get(LanrinexManager.getConfig().ossBucket,
                "mai3/Csv/" + LanrinexManager.getInstance().getUid() + "/" + csv[0].getName()));

        handBack(flow);
        // The hands screen shows the left hand's result label only after handBack has delivered
        // the result.
        assertEquals(hands.get().getString(R.string.measure_succeed_tip), label(R.id.tv_type_left));
    }

    @Test
    public void rightHandOfSeries7IsMeasuredInMeasure3DFlowActivity() {
        // With series 7 the right hand goes to Measure3DFlowActivity rather than
        // MeasureFlowActivity, as open checks.
        AppHost.usb.setSeries(7);
        hands.get().findViewById(R.id.tv_right).performClick();
        ActivityController<Measure3DFlowActivity> flow = open(Measure3DFlowActivity.class, 1);
        assertEquals("TY-PULSE-R", hands.get().getDeviceName());
        assertEquals(7, USBDataTemp.getInstance().device_version);

        UsbDeviceStandIn.advance(105000);
        // The measuring screen closes itself once it is done, and await polls until it has.
        AppHost.await(() -> flow.get().isFinishing());

        // the flowing images took the wave levels the device sent; the CSV was written
        boolean changed = false;
        // Any image other than mai_0 in the guan column shows that the adapter took levels from
        // the device.
        for (Integer image : ((MaiFlowAdapter) flow.get().mAsrGuan.getAdapter()).getData()) {
            changed |= image != R.mipmap.mai_0;
        }
        assertTrue(changed);
        assertEquals(1, new File(flow.get().getExternalCacheDir(), "lanrinex").listFiles().length);

        handBack(flow);
        assertEquals(hands.get().getString(R.string.measure_succeed_tip), label(R.id.tv_type_right));
        // The left hand was not measured, so its label stays empty.
        assertEquals("", label(R.id.tv_type_left));
    }

    @Test
    public void eventTestMaiMessageZeroStartsTheLeftHand() {
        // Posting EventTestMaiMessage(0) has the same effect as tapping tv_left:
        // MeasureFlowActivity opens for hand 0.
        EventBus.getDefault().post(new EventTestMaiMessage(0));
        open(MeasureFlowActivity.class, 0);
        assertEquals("TY-PULSE-L", hands.get().getDeviceName());
    }

    @Test
    public void unpluggingWhileMeasuringShowsTheNoticeAndCloses() {
        hands.get().findViewById(R.id.tv_left).performClick();
        ActivityController<MeasureFlowActivity> flow = open(MeasureFlowActivity.class, 0);
        // 10000 falls well within the measurement, so the unplug comes mid-run.
        UsbDeviceStandIn.advance(10000);

        AppHost.usb.unplug();
        UsbDeviceStandIn.advance(200);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(flow.get().getString(R.string.usb_detach_tip), ((TextView) notice.findViewById(R.id.tv_content)).getText().toString());
        // Confirming the notice finishes the measuring screen.
        notice.findViewById(R.id.tv_i_know).performClick();

        assertTrue(flow.get().isFinishing());
        handBack(flow);
        // A run ended by an unplug leaves the hand's label empty, marking it neither succeeded nor
        // failed.
        assertEquals("", label(R.id.tv_type_left));
    }

    @Test
    public void unpluggingOnTheHandsScreenClosesIt() {
        AppHost.usb.unplug();
        UsbDeviceStandIn.advance(200);
        // With no measurement open, the hands screen itself closes on the unplug.
        assertTrue(hands.get().isFinishing());
    }

    @Test
    public void aMissingDeviceOffersRetry() {
        UsbManager usbManager = (UsbManager) hands.get().getSystemService(Context.USB_SERVICE);
        // Removed by its bus path, so tapping tv_left finds no device to connect to.
        UsbDevice left = usbManager.getDeviceList().get("/dev/bus/usb/001/002");
        shadowOf(usbManager).removeUsbDevice(left);
        hands.get().findViewById(R.id.tv_left).performClick();
        UsbDeviceStandIn.advance(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The notice text is compared verbatim; its tv_right button retries.
        assertEquals("无法连接脉诊设备。是否跳过脉诊？", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());

        // Put back with permission granted before the retry, so this time the connection succeeds.
        shadowOf(usbManager).addOrUpdateUsbDevice(left, true);
        dialog.findViewById(R.id.tv_right).performClick();
        open(MeasureFlowActivity.class, 0);
    }

    @Test
    public void aFailedMeasureIdRequestOffersRetry() throws Exception {
        // With the backend down the measure id request fails. The dialog appears only after that
        // failure arrives, so await waits for it.
        AppHost.backend.stop();
        hands.get().findViewById(R.id.tv_left).performClick();
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(hands.get().getString(R.string.measure_skip_tip_1), ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());

        // Started again before tv_right retries the request.
        AppHost.backend.start();
        dialog.findViewById(R.id.tv_right).performClick();
        open(MeasureFlowActivity.class, 0);
    }

    @Test
    public void aFailedUploadShowsTheNoticeAndMarksTheHandFailed() {
        hands.get().findViewById(R.id.tv_left).performClick();
        ActivityController<MeasureFlowActivity> flow = open(MeasureFlowActivity.class, 0);
        // OSS is stopped after the measuring screen opens, so measuring runs but the upload at its
        // end fails.
        AppHost.oss.stop();
        UsbDeviceStandIn.advance(105000);
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(flow.get().getString(R.string.unify_8), ((TextView) notice.findViewById(R.id.tv_content)).getText().toString());
        notice.findViewById(R.id.tv_i_know).performClick();

        // The failure reaches the hands screen as RESULT_MEASURE_FAIL, which becomes
        // measure_failed_tip on the label.
        assertEquals(MeasureHandsActivity.RESULT_MEASURE_FAIL, shadowOf(flow.get()).getResultCode());
        handBack(flow);
        assertEquals(hands.get().getString(R.string.measure_failed_tip), label(R.id.tv_type_left));
    }

    @Test
    public void submittingTheLeftHandAloneOpensTheReport() {
        handBack(measureLeft());
        hands.get().findViewById(R.id.tv_submit).performClick();
        // The dialog that tv_submit opens is answered with its tv_left button.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_left).performClick();

        AppHost.await(() -> shadowOf(hands.get()).peekNextStartedActivity() != null);
        Intent report = shadowOf(hands.get()).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), report.getComponent().getClassName());
        // The stored pulse result names this measure id and the left hand, and the label is
        // cleared once the hand has been submitted.
        assertTrue(LanrinexManager.getInstance().getPulseResult().contains(report.getStringExtra("measureId")));
        assertTrue(LanrinexManager.getInstance().getPulseResult().contains("LEFT"));
        assertEquals("", label(R.id.tv_type_left));
    }

    @Test
    public void closingAMeasuringScreenWhileItPollsStopsThePolling() {
        // Result data is cleared before measuring, and both screens are then closed while they
        // poll.
        AppHost.backend.setResultData(null);
        hands.get().findViewById(R.id.tv_left).performClick();
        closeWhilePolling(open(MeasureFlowActivity.class, 0));

        // The right hand goes through the 3D screen, so both kinds of measuring screen are
        // covered.
        AppHost.usb.setSeries(7);
        hands.get().findViewById(R.id.tv_right).performClick();
        closeWhilePolling(open(Measure3DFlowActivity.class, 1));
    }

    @Test
    public void aResultThatIsNotJsonShowsTheFailure() {
        // A result that does not parse as JSON leads to the measure_data_uploading_failed notice
        // and a failed hand.
        AppHost.backend.setResultData("not json");
        hands.get().findViewById(R.id.tv_left).performClick();
        ActivityController<MeasureFlowActivity> flow = open(MeasureFlowActivity.class, 0);
        UsbDeviceStandIn.advance(105000);
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(flow.get().getString(R.string.measure_data_uploading_failed), ((TextView) notice.findViewById(R.id.tv_content)).getText().toString());
        notice.findViewById(R.id.tv_i_know).performClick();

        handBack(flow);
        assertEquals(hands.get().getString(R.string.measure_failed_tip), label(R.id.tv_type_left));
    }

    /** Measures until the screen polls the result, confirms its cancel and checks that nothing follows. */
    private void closeWhilePolling(ActivityController<? extends Activity> flow) {
        // The ask count before measuring, so a higher count later proves that polling has begun.
        int asked = AppHost.backend.getResultAsks();
        UsbDeviceStandIn.advance(105000);
        AppHost.await(() -> AppHost.backend.getResultAsks() > asked);
        // Back asks for confirmation, and tv_right on that dialog cancels the measurement.
        flow.get().onBackPressed();
        Dialog cancel = ShadowDialog.getLatestDialog();
        cancel.findViewById(R.id.tv_right).performClick();
        handBack(flow);

        UsbDeviceStandIn.advance(30000);
        // After 30000 more no newer dialog exists, so no poll answer opened anything after the
        // cancel.
        assertSame(cancel, ShadowDialog.getLatestDialog());
    }

    /** Measures the left hand until MeasureFlowActivity closes. */
    private ActivityController<MeasureFlowActivity> measureLeft() {
        hands.get().findViewById(R.id.tv_left).performClick();
        ActivityController<MeasureFlowActivity> flow = open(MeasureFlowActivity.class, 0);
        // The left hand uses the device named TY-PULSE-L.
        assertEquals("TY-PULSE-L", hands.get().getDeviceName());
        // 105000 outlasts the measurement, whose CSV covers 102 s.
        UsbDeviceStandIn.advance(105000);
        AppHost.await(() -> flow.get().isFinishing());
        return flow;
    }

    /**
     * Waits until the hands screen starts the measuring screen cls for the hand, and runs it from
     * the started intent as the framework would, the hands screen paused behind it.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, int hand) {
        // The hands screen starts the measuring screen only after asynchronous steps such as the
        // measure id request, so the start is awaited.
        AppHost.await(() -> shadowOf(hands.get()).peekNextStartedActivity() != null);
        started = shadowOf(hands.get()).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        // The -1 default makes a missing hand extra fail this check.
        assertEquals(hand, started.getIntExtra("hand", -1));
        assertNotNull(started.getStringExtra("measureId"));
        // The screen receives the same measure id that USBDataTemp keeps.
        assertEquals(USBDataTemp.getInstance().measure_id, started.getStringExtra("measureId"));
        // Paused, as the framework pauses a screen that another screen covers.
        hands.pause();
        ActivityController<T> flow = Robolectric.buildActivity(cls, started).setup();
        UsbDeviceStandIn.advance(100);
        return flow;
    }

    /** Hands the finished measuring screen's result back to the hands screen, which comes back. */
    private void handBack(ActivityController<? extends Activity> flow) {
        flow.pause();
        // receiveResult matches the result to the started intent, so the hands screen gets it as
        // onActivityResult would deliver it on a device, before it resumes.
        shadowOf(hands.get()).receiveResult(started, shadowOf(flow.get()).getResultCode(), shadowOf(flow.get()).getResultIntent());
        hands.resume();
        // The finished screen is stopped and destroyed only after the hands screen is back,
        // following the framework's order.
        flow.stop().destroy();
        // Lets the work posted by the resumed hands screen run.
        UsbDeviceStandIn.advance(100);
    }

    private String label(int id) {
        return ((TextView) hands.get().findViewById(id)).getText().toString();
    }
}
