/*
 * Builds TotalPulse from a list of Mai and checks that readings which name no pulse give empty
 * texts from both toString and toStringEn.
 */
package com.lanrinex.tyusbsdk.pulse.bean;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The text of a total pulse (a measurement's result) when no label applies.
 */
public class TotalPulseTest {

    @Test
    public void readingsThatNameNoPulseGiveEmptyTexts() {
        // no level raised, xi below normal; only kong raised on a device that reads shi and kong
        for (int[] levels : new int[][]{{0, 0, 0, 0, 0, 0, 0, -1}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 1}}) {
            List<TotalPulse.Mai> mais = new ArrayList<>();
            for (int level : levels) {
                // Every Mai gets 100 as its second value, so the two cases differ only in their
                // levels and in list length, 8 or 10.
                mais.add(new TotalPulse.Mai(level, 100));
            }
            TotalPulse pulse = new TotalPulse(mais);
            assertEquals("", pulse.toString());
            assertEquals("", pulse.toStringEn());
        }
    }
}
