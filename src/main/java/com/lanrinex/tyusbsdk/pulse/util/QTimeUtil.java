/*
 * Formats the current moment for records: a local date-time string, and the default zone's offset
 * at this instant.
 */
package com.lanrinex.tyusbsdk.pulse.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Local time and time zone strings of the records sent to the backend.
 */
public class QTimeUtil {

    /**
     * Now in the default zone, e.g. "2024-05-01 08:30:00".
     */
    public static String toDatetimeStr() {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The default zone's current offset, e.g. "UTC+08:00" or "UTC-05:30", as PulseParam writes it.
     */
    public static String getTimeZone() {
        // E.g. an offset of 19800000 ms is 330 minutes, which gives 05 hours and 30 minutes.
        // getOffset includes daylight saving in force now.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "UTC%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }
}
