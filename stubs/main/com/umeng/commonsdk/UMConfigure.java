package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's analytics set-up class (com.umeng.commonsdk, not served by any registry).
 * Holds only the members TrackingReporter calls; nothing is sent anywhere, the set-up is logged.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
        Log.i("Umeng", "init deviceType=" + deviceType);
    }

    public static void setProcessEvent(boolean enabled) {
        Log.i("Umeng", "setProcessEvent " + enabled);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i("Umeng", "setLogEnabled " + enabled);
    }
}
