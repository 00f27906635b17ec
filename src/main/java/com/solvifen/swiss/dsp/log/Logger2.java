package com.solvifen.swiss.dsp.log;

import android.util.Log;

/**
 * Log lines of the device SDK; the forms without a tag use TAG.
 */
public class Logger2 {

    public static final String TAG = "Swiss";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
