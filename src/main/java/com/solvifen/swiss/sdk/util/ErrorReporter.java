/*
 * Forwards error codes to a single static listener set with setReporter, and keeps a static map of
 * event times keyed "command_reason". Codes 100301 and 100302 get the whole map's text appended to
 * their message. With no listener, reports are dropped.
 */
package com.solvifen.swiss.sdk.util;

import com.solvifen.swiss.listener.ErrorReportListener;

import java.util.HashMap;

public class ErrorReporter {
    private static ErrorReportListener reporter;

    private static HashMap<String, Long> timestamps = new HashMap<>();

    public static final String TAG = "b";


    public static void clearTimestamps() {
        timestamps.clear();
    }

    public static void report(int reason, String reasonStr) {
        if (reason == 100301 || reason == 100302) {
            //这两类错误附带上已记录的时间戳
            if (reporter == null) return;
            reporter.onErrorReport(reason, reasonStr + "_" + timestamps.toString());
        } else {
            if (reporter == null) return;
            reporter.onErrorReport(reason, reasonStr);
        }

    }


    public static void recordTimestamp(String command, long eventTs, int reason) {
        //记录事件时间戳
        timestamps.put(command + "_" + reason, eventTs);
    }

    public static void setReporter(ErrorReportListener listener) {
        reporter = listener;
    }
}
