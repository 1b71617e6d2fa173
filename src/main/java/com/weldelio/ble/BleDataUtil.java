/*
 * Builds and checks the device's framed messages, and supplies byte helpers for reading their
 * fields. getCommandBytes and checkValue follow the same layout and share checkSum, so both
 * compute the check bytes the same way. The other helpers work on raw byte arrays. They find every
 * offset of a pattern, cut and join arrays, and read fixed-size integers in either byte order.
 */
package com.weldelio.ble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frame codec of the device protocol. A frame is the header aa 55 aa 55 (bytes 0-3), the serial
 * number (byte 4, its low 8 bits), the payload length (bytes 5-6, big-endian), the type (byte 7),
 * the payload (from byte 8) and two check bytes: the sum of all bytes before them, as unsigned
 * values, in 16 bits, big-endian. So a frame is 10 bytes longer than its payload.
 */
public class BleDataUtil {

    private static final byte[] HEADER = {(byte) 0xaa, (byte) 0x55, (byte) 0xaa, (byte) 0x55};
    private static final int OVERHEAD = 10;

    /**
     * Builds a frame; a null payload gives an empty one. Only the low 8 bits of serial and command
     * are sent.
     */
    public static byte[] getCommandBytes(byte[] header, int serial, byte[] payload, short command) {
        int length = payload == null ? 0 : payload.length;
        // E.g. a null payload with serial 1 and command 2 gives aa 55 aa 55 01 00 00 02. Those
        // bytes sum to 513 = 0x0201, so the 10-byte frame ends 02 01.
        byte[] frame = new byte[length + OVERHEAD];
        System.arraycopy(header, 0, frame, 0, 4);
        frame[4] = (byte) serial;
        frame[5] = (byte) (length >> 8);
        frame[6] = (byte) length;
        frame[7] = (byte) command;
        if (payload != null) {
            System.arraycopy(payload, 0, frame, 8, length);
        }
        // The sum covers everything except the last two bytes, which receive it.
        int sum = checkSum(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (sum >> 8);
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    /**
     * True only for exactly one whole frame: header, a length that matches the size, and check
     * bytes that match.
     */
    public static boolean checkValue(byte[] data) {
        // A frame under 10 bytes cannot hold the header, fields and check, so it is rejected
        // before any field is read.
        if (data == null || data.length < OVERHEAD || !Arrays.equals(SubArray(data, 0, 4), HEADER)) {
            return false;
        }
        int length = ((data[5] & 0xff) << 8) | (data[6] & 0xff);
        // Trailing bytes or a second frame make the size disagree with the length field, so a
        // buffer holding more than one frame is rejected.
        if (length + OVERHEAD != data.length) {
            return false;
        }
        int sum = checkSum(data, data.length - 2);
        return data[data.length - 2] == (byte) (sum >> 8) && data[data.length - 1] == (byte) sum;
    }

    private static int checkSum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            // Masking reads each byte as 0 to 255, so 0xaa adds 170 rather than -86; the total is
            // kept to 16 bits.
            sum += data[i] & 0xff;
        }
        return sum & 0xffff;
    }

    /**
     * Offsets of every place where pattern starts in data, in ascending order.
     */
    public static List<Integer> getIndexListOf(byte[] data, byte[] pattern) {
        List<Integer> indexes = new ArrayList<>();
        // Matches may overlap: aa 55 aa 55 is found at 0 and 2 in aa 55 aa 55 aa 55. An empty
        // pattern matches at every offset from 0 to data.length.
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    /**
     * A copy of count bytes of src from begin.
     */
    public static byte[] SubArray(byte[] src, int begin, int count) {
        // copyOfRange pads with zeros past the end of src, and throws if begin lies beyond src.
        return Arrays.copyOfRange(src, begin, begin + count);
    }

    public static byte[] MergerArray(byte[] first, byte[] second) {
        byte[] merged = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * Four bytes, big-endian.
     */
    public static byte[] intToBytes(int value) {
        // E.g. 300 gives 00 00 01 2c, and byte2Int reads those bytes back as 300.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Four bytes, big-endian, to an int.
     */
    public static int byte2Int(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    /**
     * Four bytes, little-endian, to an int.
     */
    public static int byte2IntS(byte[] bytes) {
        return ((bytes[3] & 0xff) << 24) | ((bytes[2] & 0xff) << 16) | ((bytes[1] & 0xff) << 8) | (bytes[0] & 0xff);
    }

    /**
     * Two bytes, big-endian, to a signed short, e.g. ff 38 gives -200.
     */
    public static short byteToShort(byte[] bytes) {
        return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
    }

    /**
     * One byte as an unsigned value, 0 to 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xff;
    }
}
