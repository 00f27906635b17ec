/*
 * Null-check helpers. The one-, two- and three-argument checks return true only when every
 * argument is non-null. isNotNull and isValid delegate to checkDevice, and isReady delegates to
 * checkDeviceAndArg.
 */
package com.solvifen.swiss.sdk.util;

public class CheckUtils {
    public static <T> boolean checkDevice(T a) {
        return a != null;
    }

    public static <T> boolean isNotNull(T a) {
        return checkDevice(a);
    }

    public static <T> boolean isValid(T a) {
        return checkDevice(a);
    }

    public static <T, R> boolean checkDeviceAndArg(T a, R b) {
        return a != null && b != null;
    }

    public static <T, R> boolean isReady(T a, R b) {
        return checkDeviceAndArg(a, b);
    }

    public static <T, R, S> boolean checkOpenArgs(T a, R b, S c) {
        return a != null && b != null && c != null;
    }

    /**
     * Limits value to 0..100, so -5 gives 0, 130 gives 100 and 42 stays 42.
     */
    public static int clampPercent(int value) {
        return value < 0 ? 0 :
                value > 100 ? 100 : value;
    }
}
