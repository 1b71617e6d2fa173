/*
 * Drives a single hand's measurement. connect prepares AppHost for a series and connects BLE. Hand
 * taps a hand label, captures the startActivityForResult intent and builds that screen itself.
 * returnResult passes the finished screen's code and data back to the paused launcher before
 * resuming it. Tests advance time with idle, wait with AppHost.await, then check the result code,
 * the launcher's hand label and what the backend or the OSS bucket holds. connect, measure and
 * Hand are public so SubmitReportJobTest reuses the same flow.
 */
package com.lanrinex.zhimai.ui.activity.measure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrinex.stubs.AppHost;
import com.lanrinex.tyusbsdk.OssFileUtil;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.util.AppManager;
import com.lanrinex.tyusbsdk.pulse.util.MaiFlowAdapter;
import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.ui.activity.MeasureMainActivity;
import com.weldelio.ble.BleController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;

/**
 * Measuring one hand over BLE from the launcher, with the device, backend and OSS
 * stand-ins; the measuring screen's result goes back to the launcher as the framework hands it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BleMeasureJobTest {
    private ActivityController<MeasureMainActivity> main;

    @After
    public void tearDown() {
        AppHost.stop();
        AppManager.getAppManager().finishAllActivity();
    }

    @Test
    public void series7LeftHandFlowsUploadsTheHeatMapAndSucceeds() throws Exception {
        main = connect(7);
        Hand left = new Hand(main, R.id.tv_left);
        assertTrue(left.get() instanceof BleMeasureFlowActivity);

        // After ten seconds each of the three flow lists must have scrolled and must hold
        // something other than mai_0 alone.
        idle(10000);
        for (int id : new int[]{R.id.asr_cun, R.id.asr_guan, R.id.asr_chi}) {
            RecyclerView flow = left.get().findViewById(id);
            assertTrue(flow.computeHorizontalScrollOffset() > 0);
            // The distinct set of items equals {mai_0} only when every item is mai_0.
            assertNotEquals(Collections.singleton(R.drawable.mai_0),
                    new HashSet<>(((MaiFlowAdapter) flow.getAdapter()).getData()));
        }
        // Twenty more seconds make thirty in all, the same span measure() allows; await covers the
        // finish happening off the looper.
        idle(20000);
        AppHost.await(left.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, left.returnResult());

        String fileName = BleController.getInstance().getFileName();
        // The CSV sits under the external cache dir at report/csv, named with BleController's file
        // name.
        File csv = new File(left.get().getExternalCacheDir(), "report/csv/" + fileName);
        String key = "mai3/Csv/" + LanrinexManager.getInstance().getUid() + "/" + fileName;
        // The file must have 24 lines and match byte for byte what OSS holds under this bucket and
        // key.
        assertEquals(24, Files.readAllLines(csv.toPath()).size());
        assertArrayEquals(Files.readAllBytes(csv.toPath()), AppHost.oss.get(LanrinexManager.getConfig().ossBucket, key));
        String measureId = left.request.getStringExtra("measureId");
        // A combined record is saved with only leftId so the left record can be read back with its
        // heat-map URL, result and hand.
        String combinedId = backend("combined/save", "{\"leftId\":\"" + measureId + "\"}");
        JSONObject record = new JSONObject(backend("combined/report?combinedId=" + combinedId, null)).getJSONObject("left");
        // The stored URL is the OSS endpoint, the bucket and the key joined with slashes.
        assertEquals(OssFileUtil.endPoint + "/" + LanrinexManager.getConfig().ossBucket + "/" + key,
                record.getString("heatmap_data_raw_url"));
        assertEquals(1, record.getInt("measure_result"));
        assertEquals(0, record.getInt("hand"));
        assertEquals(main.get().getString(R.string.measure_succeed_tip), label(R.id.tv_type_left));
    }

    @Test
    public void series3RightHandShowsProgressAndSucceeds() throws Exception {
        main = connect(3);
        ImageView device = main.get().findViewById(R.id.iv_device);
        assertEquals(R.drawable.device_3, shadowOf(device.getDrawable()).getCreatedFromResId());
        Hand right = new Hand(main, R.id.tv_right);
        assertTrue(right.get() instanceof Measure3Activity);

        idle(10000);
        // The progress view is drawn into a 400 by 400 bitmap so ShadowCanvas records its text;
        // the last text drawn is the percentage.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        right.get().findViewById(R.id.pv).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        String progress = drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text;
        // A value such as "42%" becomes 42 and must be above 0 after ten seconds.
        assertTrue(progress, Integer.parseInt(progress.replace("%", "")) > 0);

        idle(20000);
        AppHost.await(right.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, right.returnResult());
        String measureId = right.request.getStringExtra("measureId");
        assertEquals(1, new JSONObject(backend("measure/result?measureId=" + measureId, null)).getInt("measure_result"));
        assertEquals(main.get().getString(R.string.measure_succeed_tip), label(R.id.tv_type_right));
    }

    @Test
    public void aFailedPulseResultShowsTheFailureDialogAndMarksTheHandFailed() throws Exception {
        main = connect(7);
        // Set before the hand is tapped so this measurement returns a failed pulse result.
        AppHost.ble.setFailing(true);
        Hand left = new Hand(main, R.id.tv_left);

        idle(30000);
        confirm(R.string.measure_failed);

        assertTrue(left.get().isFinishing());
        assertEquals(MeasureMainActivity.RESULT_MEASURE_FAIL, left.returnResult());
        assertEquals(main.get().getString(R.string.measure_failed_tip), label(R.id.tv_type_left));
        // A failed hand leaves submit disabled.
        assertFalse(main.get().findViewById(R.id.tv_submit).isEnabled());
    }

    @Test
    public void aHeatMapThatOssCannotTakeShowsTheUploadFailureAndMarksTheHandFailed() throws Exception {
        main = connect(7);
        // With OSS stopped the heat-map upload fails, and the dialog that follows shows unify_8.
        AppHost.oss.stop();
        Hand left = new Hand(main, R.id.tv_left);

        idle(30000);
        AppHost.await(() -> ShadowDialog.getLatestDialog().isShowing());
        confirm(R.string.unify_8);

        assertEquals(MeasureMainActivity.RESULT_MEASURE_FAIL, left.returnResult());
        assertEquals(main.get().getString(R.string.measure_failed_tip), label(R.id.tv_type_left));
    }

    @Test
    public void cancelConfirmedClosesTheScreenAndStopsTheDevice() throws Exception {
        main = connect(7);
        Hand left = new Hand(main, R.id.tv_left);
        // Three seconds into the measurement, before cancelling.
        idle(3000);

        left.get().findViewById(R.id.iv_cancel).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        // tv_right confirms the cancel dialog.
        cancel.findViewById(R.id.tv_right).performClick();
        idle(100);

        assertTrue(left.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, left.returnResult());
        // A cancelled hand leaves its label empty, unlike success or failure.
        assertEquals("", label(R.id.tv_type_left));
        idle(30000);
        // No new dialog appears in the next thirty seconds, so neither a result nor an error
        // followed the cancel.
        assertSame(cancel, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDeviceThatNeverFinishesLeadsToTheTimeoutDialog() throws Exception {
        main = connect(3);
        AppHost.ble.setStalled(true);
        Hand left = new Hand(main, R.id.tv_left);

        // After 150 s the screen is still open; ten more seconds bring the timeout dialog, so the
        // limit falls between the two.
        idle(150000);
        assertFalse(left.get().isFinishing());
        idle(10000);
        confirm(R.string.measure_timeout);

        assertEquals(MeasureMainActivity.RESULT_MEASURE_FAIL, left.returnResult());
        assertEquals(main.get().getString(R.string.measure_failed_tip), label(R.id.tv_type_left));
    }

    @Test
    public void aFailedStatusPollShowsOneErrorAndPollsNoMore() throws Exception {
        Hand left = pollingLeftHand(null);
        // The backend is stopped only after the first status request, so a later poll is the one
        // that fails.
        AppHost.backend.stop();
        idle(3000);
        AppHost.await(() -> showing(R.string.error_http));
        Dialog error = ShadowDialog.getLatestDialog();

        // The same dialog is still latest thirty seconds later, so no further poll raised another
        // error.
        idle(30000);
        assertSame(error, ShadowDialog.getLatestDialog());
        confirm(R.string.error_http);
        assertEquals(MeasureMainActivity.RESULT_MEASURE_FAIL, left.returnResult());
    }

    @Test
    public void closingTheScreenWhileItPollsStopsThePolling() throws Exception {
        Hand left = pollingLeftHand(null);
        left.get().findViewById(R.id.iv_cancel).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        cancel.findViewById(R.id.tv_right).performClick();
        idle(100);
        assertEquals(Activity.RESULT_CANCELED, left.returnResult());

        idle(30000);
        // The cancel dialog is still the latest after thirty seconds, so no poll after closing
        // reported anything.
        assertSame(cancel, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStatusThatIsNotJsonShowsTheUploadFailure() throws Exception {
        // The status request is answered with data that is not JSON.
        Hand left = pollingLeftHand("not json");
        AppHost.await(() -> showing(R.string.measure_data_uploading_failed));
        confirm(R.string.measure_data_uploading_failed);
        assertEquals(MeasureMainActivity.RESULT_MEASURE_FAIL, left.returnResult());
    }

    /** Measures the left hand of a series-7 device until its screen asks for the status, answered with data. */
    private Hand pollingLeftHand(String data) throws Exception {
        main = connect(7);
        // data is what the status request will answer; the polling tests pass null.
        AppHost.backend.setResultData(data);
        Hand left = new Hand(main, R.id.tv_left);
        idle(30000);
        // Returns only once the backend has been asked for the result at least once, so callers
        // start from a screen that is polling.
        AppHost.await(() -> AppHost.backend.getResultAsks() > 0);
        return left;
    }

    /** Opens the launcher with a BLE stand-in of the series and connects it from the BLE tab. */
    public static ActivityController<MeasureMainActivity> connect(int series) throws Exception {
        AppHost.prepare(series);
        ActivityController<MeasureMainActivity> main = AppHost.launch();
        AppHost.connectBle(main.get());
        return main;
    }

    /** Measures the hand of the label viewId to its end and hands the result back; asserts success. */
    public static void measure(ActivityController<MeasureMainActivity> main, int viewId) throws Exception {
        Hand hand = new Hand(main, viewId);
        // Thirty seconds is enough for a device that is neither failing nor stalled to finish.
        idle(30000);
        AppHost.await(hand.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, hand.returnResult());
    }

    /** The measuring screen that tapping a hand label starts, run as the framework runs it. */
    public static final class Hand {
        final ActivityController<MeasureMainActivity> main;
        /**
         * The intent the launcher started for a result; it is also handed back to receiveResult.
         */
        final Intent request;
        /**
         * The measuring activity built from request, driven through setup, pause, stop and destroy
         * by this class.
         */
        final ActivityController<? extends Activity> screen;

        Hand(ActivityController<MeasureMainActivity> main, int viewId) throws Exception {
            this.main = main;
            main.get().findViewById(viewId).performClick();
            // Peeks while waiting so the record is left for getNextStartedActivityForResult.
            AppHost.await(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
            request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            // The launcher is paused, as it would be while another activity covers it.
            main.pause();
            // The class is loaded from the intent's component name, so Hand works for
            // BleMeasureFlowActivity and Measure3Activity alike.
            screen = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName())
                    .asSubclass(Activity.class), request).setup();
        }

        Activity get() {
            return screen.get();
        }

        /** Hands the finished screen's result to the launcher, resumes it and returns the code. */
        int returnResult() {
            // The shadow is taken before teardown so the result code and data set by finish can
            // still be read.
            ShadowActivity finished = shadowOf(get());
            screen.pause();
            // Delivers the code and data to the launcher against the original request, which lets
            // it update the hand's label.
            shadowOf(main.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
            // The screen is paused, the result is delivered and the launcher resumed before the
            // screen stops and is destroyed, in the framework's order.
            main.resume();
            screen.stop().destroy();
            return finished.getResultCode();
        }
    }

    private static boolean showing(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() && dialog.getContext().getString(message).equals(
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
    }

    /** Asserts the latest dialog shows the message and taps its button. */
    private static void confirm(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(message),
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // tv_i_know is the single button on these message dialogs.
        dialog.findViewById(R.id.tv_i_know).performClick();
    }

    private String label(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** Asks the backend stand-in directly with the app's session token; returns the answer's data. */
    private static String backend(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(LanrinexManager.getConfig().backendUrl + path).openConnection();
        // Sends the app's own session token, so the backend answers as it would the app.
        c.setRequestProperty("Authorization", HttpUtil.AuthorizationValue);
        if (body != null) {
            // With a body, doOutput makes HttpURLConnection send a POST; without one the request
            // stays a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole stream as one token; only the data field of the
            // JSON envelope is returned.
            return new JSONObject(in.useDelimiter("\\A").next()).getString("data");
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
