/*
 * Wraps the CrashReport SDK for crash collection, caught-exception reports and tagged logging. The
 * three init methods all lead to initCrashReport. It reads the current process name from /proc,
 * lets only the main process upload, and sets the cached device id as the report user id.
 * reportException builds its message from the code, the firmware versions of connected
 * DeviceConnector filters and the text; reportError passes through it. The log methods forward tag
 * and text to BuglyLog unchanged.
 */
package com.solvifen.crash;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.sdk.util.DeviceUtils;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

public class CrashHelper {
    /**
     * Fetched from DeviceUtils on the first initCrashReport call and reused by later calls in the
     * same process.
     */
    private static String deviceId;

    /**
     * Uses a default StrategyConfig, built inside initCrashReport, and the SDK overload without an
     * app id.
     */
    public static void init(Application application) {
        initCrashReport(application, null, null, false);
    }

    public static void initWithStrategy(Application application, StrategyConfig strategyConfig) {
        initCrashReport(application, null, strategyConfig, false);
    }

    public static void initWithAppId(Application application, String appId, boolean isDebug) {
        initCrashReport(application, appId, null, isDebug);
    }

    /**
     * Uploading is enabled only in the main process, whose name equals the package name, or when
     * the process name cannot be read. A null appId selects the overload without an app id, and
     * isDebug is passed only together with an app id.
     */
    public static void initCrashReport(Application application, String appId, StrategyConfig strategyConfig, boolean isDebug) {
        String packageName = application.getPackageName();
        String processName = readProcessName(android.os.Process.myPid());
        if (strategyConfig == null) {
            strategyConfig = new StrategyConfig(application);
        }
        // A null name from readProcessName counts as the main process, so a failed /proc read
        // still leaves uploading on; a process named with a ":remote" suffix after the package
        // name differs from it and does not upload.
        boolean isMainProcess = true;
        if (!(processName == null || processName.equals(packageName))) {
            isMainProcess = false;
        }
        strategyConfig.setUploadProcess(isMainProcess);
        if (appId == null) {
            CrashReport.initCrashReport(application, strategyConfig);
        } else {
            CrashReport.initCrashReport(application, appId, isDebug, strategyConfig);
        }
        if (deviceId == null) {
            deviceId = DeviceUtils.getDeviceId(application);
        }
        CrashReport.setUserId(deviceId);
    }

    /**
     * Maps each CrashType to the SDK test call of the same kind.
     */
    public static void testCrash(CrashType crashType) {
        switch (crashType) {
            case anrCrash:
                CrashReport.testANRCrash();
                return;
            case nativeCrash:
                CrashReport.testNativeCrash();
                return;
            case javaCrash:
                CrashReport.testJavaCrash();
                return;
            default:
                return;
        }
    }

    public static void setSceneTag(Context context, int sceneTag) {
        CrashReport.setUserSceneTag(context, sceneTag);
    }

    public static void putUserData(Context context, String key, String value) {
        CrashReport.putUserData(context, key, value);
    }

    public static void setIsDevelopmentDevice(Context context, boolean isDevelop) {
        CrashReport.setIsDevelopmentDevice(context, isDevelop);
    }

    /**
     * Message format is "code:", then firmware info only while a device is connected, then message.
     * With both slots enabled, code 130101, versions "1.2" and "1.3" and message "fail" give
     * "130101:firmwareVersion(1.2,1.3)-fail"; with no device it is "130101:fail".
     */
    public static void reportException(int code, String message) {
        StringBuilder sb = new StringBuilder();
        if (DeviceConnector.getInstance().isConnected()) {
            // Slot 0 opens the parenthesis and slot 1 adds a comma, so the text depends on which
            // slots are enabled; the closing ")-" is appended whenever a device is connected.
            if (DeviceConnector.getInstance().isEnabled(0)) {
                sb.append("firmwareVersion(").append(DeviceConnector.getInstance().getFilter(0).getFirmwareVersion());
            }
            if (DeviceConnector.getInstance().isEnabled(1)) {
                sb.append(",").append(DeviceConnector.getInstance().getFilter(1).getFirmwareVersion());
            }
            sb.append(")-");
        }
        // The report is a new Exception created here, so its stack trace points at this method
        // rather than at the caller's failure site.
        CrashReport.postCatchedException(new Exception(code + ":" + sb.toString() + message));
    }

    /**
     * Appends "-" and exc.toString() to the message; a null exc leaves a trailing dash, e.g. code
     * 130101, "fail" and no device give "130101:fail-".
     */
    public static void reportError(int code, String message, Exception exc) {
        reportException(code, message + "-" + ((exc == null) ? "" : exc.toString()));
    }

    public static void logVerbose(String tag, String log) {
        BuglyLog.v(tag, log);
    }

    public static void logDebug(String tag, String log) {
        BuglyLog.d(tag, log);
    }

    public static void logInfo(String tag, String log) {
        BuglyLog.i(tag, log);
    }

    public static void logWarn(String tag, String log) {
        BuglyLog.w(tag, log);
    }

    public static void logError(String tag, String log) {
        BuglyLog.e(tag, log);
    }

    /**
     * Adds no behaviour to the SDK strategy; whatever callers set on it is kept except the
     * upload-process flag, which initCrashReport overwrites.
     */
    public static class StrategyConfig extends CrashReport.UserStrategy {
        public StrategyConfig(Context context) {
            super(context);
        }
    }

    public enum CrashType {
        javaCrash, anrCrash, nativeCrash
    }

    /**
     * Both overrides only add synchronized and return the superclass result, so concurrent
     * callbacks on one adapter run one at a time.
     */
    public static abstract class CrashCallbackAdapter extends CrashReport.CrashHandleCallback {
        @Override
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
        }

        @Override
        public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return super.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage, errorStack);
        }
    }


    /**
     * Returns the first line of /proc/<pid>/cmdline, or null when the file cannot be opened or
     * read.
     */
    private static String readProcessName(int pid) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String readLine = bufferedReader.readLine();
            if (!TextUtils.isEmpty(readLine)) {
                // trim also strips the trailing NUL characters of the command line, since they
                // fall below U+0020 and would otherwise break the equals check against the package
                // name.
                readLine = readLine.trim();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return readLine;
        } catch (Throwable th) {
            th.printStackTrace();
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return null;
        }
    }
}
