package com.torbelio.cameraview.log;

import android.util.Log;

public class CameraLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    /** The same as e(tag, msg). */
    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    /** The same as e(tag, msg). */
    public static void logError(String tag, String msg) {
        e(tag, msg);
    }
}
