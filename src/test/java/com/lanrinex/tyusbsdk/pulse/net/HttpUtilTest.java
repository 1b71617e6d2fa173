/*
 * Runs HttpUtil against BackendStandIn on the configured port. setUp starts the backend, performs
 * check, and stores the model check answered with as AuthorizationValue. Each test then sends one
 * request. recorder turns every callback into a string in answers, and await idles the main looper
 * until enough answers have arrived.
 */
package com.lanrinex.tyusbsdk.pulse.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrinex.stubs.BackendStandIn;
import com.lanrinex.tyusbsdk.pulse.LanrinexManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, listening on
     * the port of the configured backendUrl.
     */
    private final BackendStandIn backend = new BackendStandIn(LanrinexManager.getInstance().getAppId(),
            URI.create(LanrinexManager.getConfig().backendUrl).getPort());
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        backend.start();
        // The request queue is set up with a context before the first request is sent.
        HttpUtil.getInstance().getRequestQueue(RuntimeEnvironment.getApplication());
        HttpUtil.getInstance().check(recorder());
        // Strips the "response " prefix that recorder added, leaving the model check answered
        // with.
        HttpUtil.AuthorizationValue = await(1).substring("response ".length());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void failureCodeGivesShowError() {
        HttpUtil.getInstance().saveCombined("no-such-id", null, recorder());
        // This is the second answer, since check's answer was the first.
        assertEquals("error unknown measure id no-such-id", await(2));
    }

    private TokenOverDueHttpImpl<String> recorder() {
        return new TokenOverDueHttpImpl<String>() {
            @Override
            public void showResponse(String model) {
                answers.add("response " + model);
            }

            @Override
            public void showError(String msg) {
                answers.add("error " + msg);
            }

            @Override
            public void overdue() {
                answers.add("overdue");
            }
        };
    }

    /** Idles the main looper, where Volley delivers, until the count-th answer has come. */
    private String await(int count) {
        long deadline = System.currentTimeMillis() + 5000;
        while (answers.size() < count && System.currentTimeMillis() < deadline) {
            // Idling runs Volley's deliveries on the main looper, and yielding gives its network
            // threads time to work. On timeout the assertEquals fails, reporting the count
            // reached.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals(count, answers.size());
        return answers.get(count - 1);
    }
}
