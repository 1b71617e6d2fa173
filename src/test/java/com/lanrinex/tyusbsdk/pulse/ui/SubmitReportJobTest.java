/*
 * Drives the submit path end to end under Robolectric. Each test connects a series-3 device
 * through BleMeasureJobTest.connect, measures one or both hands, taps submit and then builds the
 * started SuccessActivity itself from the captured intent. Listeners registered on the
 * LanrinexManager singleton collect what reaches the caller: results as three-string arrays and
 * skips as a counter. tearDown stops AppHost and unregisters both listeners so nothing carries
 * into the next test. Dialogs are found through ShadowDialog's latest dialog, so helpers must be
 * called in the order the app shows them.
 */
package com.lanrinex.tyusbsdk.pulse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanrinex.stubs.AppHost;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;
import com.lanrinex.tyusbsdk.pulse.net.HttpUtil;
import com.lanrinex.tyusbsdk.pulse.util.AppManager;
import com.lanrinex.zhimai.R;
import com.lanrinex.zhimai.ui.activity.MeasureMainActivity;
import com.lanrinex.zhimai.ui.activity.measure.BleMeasureJobTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Submitting measured hands from the launcher, the report screen, and handing the result (or a
 * skip) to the SDK's caller, with the BLE device and backend stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitReportJobTest {
    /**
     * Each entry is {pulse result, measure id, report JSON} in the order the result listener
     * receives them; the tests read only the first entry.
     */
    private final List<String[]> results = new ArrayList<>();
    private int skips;
    private ActivityController<MeasureMainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Cleared before connecting so a pulse result left on the singleton by an earlier test
        // cannot satisfy the assertions.
        LanrinexManager.getInstance().clearMeasure();
        LanrinexManager.getInstance().setResultListener((pr, measureId, report) -> results.add(new String[]{pr, measureId, report}));
        LanrinexManager.getInstance().setSkipInterface(() -> skips++);
        // Every test here uses series 3; connect prepares AppHost, launches the launcher and
        // connects BLE before the test body runs.
        main = BleMeasureJobTest.connect(3);
    }

    @After
    public void tearDown() {
        // AppHost stops first, then finishAllActivity empties AppManager so currentActivity starts
        // out null in the next test.
        AppHost.stop();
        AppManager.getAppManager().finishAllActivity();
        LanrinexManager.getInstance().setResultListener(null);
        LanrinexManager.getInstance().setSkipInterface(null);
    }

    @Test
    public void bothHandsSubmitOpensTheReportOfTheCombinedId() throws Exception {
        // Each measure call runs one hand's screen to completion and hands RESULT_OK back to the
        // launcher, so both hands are done before submit.
        BleMeasureJobTest.measure(main, R.id.tv_left);
        BleMeasureJobTest.measure(main, R.id.tv_right);

        submit();
        Intent report = started();
        String combinedId = report.getStringExtra("measureId");
        // The id is the assertion message, so a failure shows the value actually received.
        assertTrue(combinedId, combinedId.startsWith("C"));
        // Built by hand from the captured intent because Robolectric only records the start and
        // does not launch the screen.
        SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class, report).setup().get();

        // The expected URL is rebuilt from the config's report URL, the session token and the app
        // id, so any change to the parameter names or their order fails here.
        assertEquals(LanrinexManager.getConfig().reportUrl + "report.html#/?mid=" + combinedId + "&access_session="
                        + HttpUtil.AuthorizationValue + "&appId=" + LanrinexManager.getInstance().getAppId(),
                shadowOf((WebView) success.findViewById(R.id.web)).getLastLoadedUrl());
        // The stored pulse result carries the same combined id, with DOUBLE because both hands
        // were measured.
        JSONObject pr = new JSONObject(LanrinexManager.getInstance().getPulseResult());
        assertEquals(combinedId, pr.getString("measureId"));
        assertEquals("DOUBLE", pr.getString("handStyle"));
    }

    @Test
    public void oneHandAfterTheSingleHandDialogReportsToTheCallerAndClosesEveryScreen() throws Exception {
        BleMeasureJobTest.measure(main, R.id.tv_right);
        SuccessActivity success = submitOneHand();
        String combinedId = success.getIntent().getStringExtra("measureId");
        assertEquals("RIGHT", new JSONObject(LanrinexManager.getInstance().getPulseResult()).getString("handStyle"));

        // Back on the report screen is what delivers the result; await polls because the listener
        // fires after the click rather than during it.
        success.findViewById(R.id.iv_back).performClick();
        AppHost.await(() -> !results.isEmpty());

        String[] result = results.get(0);
        assertEquals(LanrinexManager.getInstance().getPulseResult(), result[0]);
        assertEquals(combinedId, result[1]);
        JSONObject report = new JSONObject(result[2]);
        assertEquals(combinedId, report.getString("combinedId"));
        assertEquals("RIGHT", report.getString("handStyle"));
        // With only the right hand measured, left is JSON null and right has measure_result 1 and
        // hand 1, whereas the left hand is hand 0 in BleMeasureJobTest.
        assertTrue(report.isNull("left"));
        assertEquals(1, report.getJSONObject("right").getInt("measure_result"));
        assertEquals(1, report.getJSONObject("right").getInt("hand"));
        // Delivering the result finishes both the launcher and the report screen, so AppManager
        // has no current activity left.
        assertTrue(main.get().isFinishing());
        assertTrue(success.isFinishing());
        assertNull(AppManager.getAppManager().currentActivity());
    }

    @Test
    public void aFailedReportRequestOffersRetryAndSkipClearsTheMeasurementAndTellsTheCaller() throws Exception {
        BleMeasureJobTest.measure(main, R.id.tv_left);
        SuccessActivity success = submitOneHand();
        // The backend is stopped only after the report screen opened, so it is the request made on
        // back that fails.
        AppHost.backend.stop();

        success.onBackPressed();
        // Passing null means any showing dialog counts, since none has been awaited before.
        Dialog failed = awaitDialog(null);
        assertEquals(success.getString(R.string.measure_skip_tip_1),
                ((TextView) failed.findViewById(R.id.tv_content)).getText().toString());
        // tv_right is retry; with the backend still down it fails again, and tv_left on that newer
        // dialog (awaited as different from failed) is skip.
        failed.findViewById(R.id.tv_right).performClick();
        awaitDialog(failed).findViewById(R.id.tv_left).performClick();

        // Skip calls the skip interface exactly once and clears the pulse result, and the result
        // listener is never reached.
        assertEquals(1, skips);
        assertNull(LanrinexManager.getInstance().getPulseResult());
        assertTrue(results.isEmpty());
        assertTrue(success.isFinishing());
    }

    @Test
    public void aFailedSubmitRetriedOpensTheReport() throws Exception {
        BleMeasureJobTest.measure(main, R.id.tv_left);
        // Stopped before submit so the request that submit makes fails.
        AppHost.backend.stop();
        submit();
        // With one hand measured, submit first shows the single-hand dialog; its tv_left is the
        // submit button, as submitOneHand asserts.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_left).performClick();
        Dialog failed = awaitDialog(null);
        // The backend is restarted before tapping retry so the retried request succeeds.
        AppHost.backend.start();

        failed.findViewById(R.id.tv_right).performClick();

        assertTrue(started().getStringExtra("measureId").startsWith("C"));
        assertEquals("LEFT", new JSONObject(LanrinexManager.getInstance().getPulseResult()).getString("handStyle"));
    }

    /** Taps submit with one hand measured, confirms the single-hand dialog, opens the report screen. */
    private SuccessActivity submitOneHand() {
        submit();
        // The latest dialog is the one submit just showed, since nothing else opens a dialog in
        // between.
        Dialog single = ShadowDialog.getLatestDialog();
        TextView submit = single.findViewById(R.id.tv_left);
        assertTrue(single.isShowing());
        assertEquals(main.get().getString(R.string.app_submit), submit.getText().toString());
        submit.performClick();
        // started() waits for the launcher's intent, and the report screen is then built from it
        // by hand.
        return Robolectric.buildActivity(SuccessActivity.class, started()).setup().get();
    }

    /** Taps submit; only what it starts is looked at afterwards. */
    private void submit() {
        // Clearing first means started() returns the intent this tap starts, not one left over
        // from measuring.
        shadowOf(main.get()).clearNextStartedActivities();
        main.get().findViewById(R.id.tv_submit).performClick();
    }

    private Intent started() {
        // Peeks while waiting so the wait does not consume the intent that getNextStartedActivity
        // returns.
        AppHost.await(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** Waits for a showing dialog other than before. */
    private static Dialog awaitDialog(Dialog before) {
        // Compared by identity, so a still-showing earlier dialog does not count and a retry can
        // wait for the next one.
        AppHost.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
