package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Umeng's MobclickAgent (com.umeng.analytics, not served by any registry). Holds only
 * the members the app calls (TrackingReporter, SWRecordService); each event and page call is
 * written to the log (tag "Umeng") instead of being sent.
 */
public class MobclickAgent {
    public enum PageMode { LEGACY_MANUAL }

    public static void setCatchUncaughtExceptions(boolean enabled) {
        Log.i("Umeng", "setCatchUncaughtExceptions " + enabled);
    }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i("Umeng", "setPageCollectionMode " + mode);
    }

    public static void onResume(Context context) {
        Log.i("Umeng", "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i("Umeng", "onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.i("Umeng", "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i("Umeng", "event " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i("Umeng", "event " + eventId + " " + map);
    }
}
