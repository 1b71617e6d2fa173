/*
 * Checks the frames BleDataUtil builds and parses (header, one-byte serial, two-byte length, type,
 * payload, two-byte big-endian sum of all earlier bytes), its header search and the byte order of
 * its number helpers.
 */
package com.weldelio.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BleDataUtilTest {

    private static final byte[] HEADER = {(byte) 0xaa, 0x55, (byte) 0xaa, 0x55};

    @Test
    public void buildsAFrameThatChecks() {
        // Serial 0x102 keeps only 0x02; the sum 170+85+170+85, +2+0+5+3, +0+0+1+44+1 is 566, that
        // is 0x0236.
        byte[] frame = BleDataUtil.getCommandBytes(HEADER, 0x102, new byte[]{0x00, 0x00, 0x01, 0x2c, 0x01}, (short) 0x03);

        // header, serial (low 8 bits), length 5, type, payload, sum of the 13 bytes before = 0x0236
        assertArrayEquals(new byte[]{(byte) 0xaa, 0x55, (byte) 0xaa, 0x55, 0x02, 0x00, 0x05, 0x03,
                0x00, 0x00, 0x01, 0x2c, 0x01, 0x02, 0x36}, frame);
        assertTrue(BleDataUtil.checkValue(frame));
        // With 15 bytes, start 12 and length 15 - 14 = 1 take only the last payload byte.
        assertArrayEquals(new byte[]{0x01}, BleDataUtil.SubArray(frame, 12, frame.length - 14));
    }

    @Test
    public void anEmptyPayloadStillMakesAFrame() {
        // A null payload gives 4 header + 1 serial + 2 length + 1 type + 2 sum = 10 bytes.
        byte[] frame = BleDataUtil.getCommandBytes(HEADER, 1, null, (short) 0xF0);

        assertEquals(10, frame.length);
        assertEquals(0xF0, BleDataUtil.byteToInt(frame[7]));
        assertTrue(BleDataUtil.checkValue(frame));
    }

    @Test
    public void checkValueTakesExactlyOneWholeFrame() {
        byte[] frame = BleDataUtil.getCommandBytes(HEADER, 7, new byte[]{0x01, 0x50}, (short) 0x01);
        byte[] changed = frame.clone();
        changed[9] = 0x51;
        byte[] badHeader = frame.clone();
        badHeader[2] = 0x00;

        assertFalse(BleDataUtil.checkValue(changed));
        assertFalse(BleDataUtil.checkValue(badHeader));
        assertFalse(BleDataUtil.checkValue(Arrays.copyOf(frame, frame.length - 1)));
        // Two whole frames back to back are refused too: the check wants exactly one.
        assertFalse(BleDataUtil.checkValue(BleDataUtil.MergerArray(frame, frame)));
        assertFalse(BleDataUtil.checkValue(new byte[]{(byte) 0xaa, 0x55}));
        assertFalse(BleDataUtil.checkValue(null));
    }

    @Test
    public void findsEveryHeaderInABuffer() {
        byte[] first = BleDataUtil.getCommandBytes(HEADER, 1, new byte[]{0x01, 0x50}, (short) 0x01);
        byte[] second = BleDataUtil.getCommandBytes(HEADER, 2, null, (short) 0x08);
        byte[] buffer = BleDataUtil.MergerArray(BleDataUtil.MergerArray(first, second), new byte[]{(byte) 0xaa, 0x55});

        // The first frame is 12 bytes, so the second header starts at 12; the trailing two bytes
        // are only half a header and are not counted.
        assertEquals(Arrays.asList(0, 12), BleDataUtil.getIndexListOf(buffer, HEADER));
    }

    @Test
    public void readsNumbersInTheProtocolOrder() {
        byte[] four = BleDataUtil.intToBytes(7031);

        assertArrayEquals(new byte[]{0x00, 0x00, 0x1b, 0x77}, four);
        assertEquals(7031, BleDataUtil.byte2Int(four));
        // byte2IntS reads the same bytes low byte first: 77 1b 00 00.
        assertEquals(0x771b0000, BleDataUtil.byte2IntS(four));
        // 0xff38 read as a signed 16-bit value is 65336 - 65536 = -200.
        assertEquals(-200, BleDataUtil.byteToShort(new byte[]{(byte) 0xff, 0x38}));
        assertEquals(300, BleDataUtil.byteToShort(new byte[]{0x01, 0x2c}));
        assertEquals(255, BleDataUtil.byteToInt((byte) 0xff));
    }
}
