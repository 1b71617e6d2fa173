/*
 * Turns bytes into lowercase hex text without separators, for logging.
 */
package com.lanrinex.pulse.fastble.utils;

/**
 * Bytes as text for logs.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits per byte, no separator, e.g. {0xaa, 0x05} gives "aa05"; null gives "".
     */
    public static String formatHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The & 0x0f drops the sign bits the shift brings in: (byte) 0xaa >> 4 is -6, and -6 &
            // 0x0f is 10, which is the digit a.
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}
