package com.lanrinex.tyusbsdk.pulse.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OnClickNoDoubleListenerTest {
    private int clicks;

    @Test
    public void secondClickWithinTheDelayIsIgnored() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                clicks++;
            }
        });

        view.performClick();
        view.performClick();
        assertEquals(1, clicks);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OnClickNoDoubleListener.MIN_CLICK_DELAY_MS));
        view.performClick();
        assertEquals(2, clicks);
    }
}
