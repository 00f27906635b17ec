/*
 * Byte helpers for packet parsing: big-endian reads over inclusive index ranges, 8-bit additive
 * checksums, array reversal and version formatting.
 */
package com.solvifen.swiss.sdk.util;

public class ByteUtils {
    public static long readBigEndian(byte[] byteArray, int startIndex, int endIndex) {
        long result = 0;
        // Returns 0 instead of throwing when either index is past the end; bytes 01 02 at indexes
        // 0..1 give 258. More than eight bytes overflow the long.
        if (startIndex < byteArray.length && endIndex < byteArray.length)
            for (int i = startIndex; i <= endIndex; i++) {
                result = (result << 8) + (byteArray[i] & 0xff);
            }
        return result;
    }


    /**
     * Sums data[start, end) plus check with byte wraparound and passes when the total is 0 mod
     * 256, i.e. when check equals rangeChecksum over the same range. With null or too-short data
     * the sum stays 0, so it returns true.
     */
    public static boolean verifyChecksum(byte[] data, int startIndex, int endIndex, byte check) {
        byte a = 0;
        if (data != null && data.length > endIndex) {
            for (int i = startIndex; i < endIndex; i++) {
                a += data[i];
            }
            a += check;
        }
        return a == 0;
    }

    public static int readInt(byte[] byteArray, int startIndex, int endIndex) {
        return (int) readBigEndian(byteArray, startIndex, endIndex);
    }


    /**
     * Same as rangeChecksum starting at 0; bytes 10 20 30 (hex) sum to 0x60 and give 0xA0 (-96).
     */
    public static byte prefixChecksum(byte[] data, int endIndex) {
        byte a = 0;
        if (data != null && data.length > endIndex) {
            for (int i = 0; i < endIndex; i++) {
                a += data[i];
            }
            a = (byte) (0 - a);
        }
        return a;
    }

    public static byte[] reverseBytes(byte[] input) {
        byte[] output = new byte[input.length];
        for (int i = input.length - 1, j = 0; i > -1; i--, j++) {
            output[j] = input[i];
        }
        return output;
    }

    /**
     * Top 4 bits form the first part, the next 4 the second, and the low 8 the third. Both the
     * first and third parts are signed bytes, so 0x9203 gives "-7.2.3" and a low byte of 0xC8
     * prints as -56.
     */
    public static String toVersionString(short v) {
        return (byte) (v >> 12) + "" +
                "." + (byte) ((byte) (v >> 8) & 0x0f) +
                "." + (byte) (v & 0xff);
    }


    /**
     * 计算介于[startIndex:endIndex)（不包含endIndex）的校验和
     */
    public static byte rangeChecksum(byte[] data, int startIndex, int endIndex) {
        byte a = 0;
        // Returns 0 when data is null or endIndex is not below its length.
        if (data != null && data.length > endIndex) {
            for (int i = startIndex; i < endIndex; i++) {
                a += data[i];
            }
            a = (byte) (0 - a);
        }
        return a;
    }
}
