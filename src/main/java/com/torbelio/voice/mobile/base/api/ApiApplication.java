/*
 * On creation, stores itself and a new Handler in static fields for app-wide access, initializes
 * the crash and recording libraries, and records SystemUtils.isTelevision(), which isInitialized
 * then reports.
 */
package com.torbelio.voice.mobile.base.api;

import android.app.Application;
import android.os.Handler;

import com.torbelio.record.RecordConfig;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.crash.CrashHelper;

public class ApiApplication extends Application {

    private static Application appInstance;
    private static Handler mHandler;
    private static boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initSdks();
    }

    private void initSdks() {
        appInstance = this;
        CrashHelper.initWithAppId(this, "YOUR_CRASH_APP_ID", true);
        RecordConfig.init(appInstance, "YOUR_RECORD_APP_KEY", "YOUR_RECORD_APP_SECRET");
        // Created in onCreate on the main thread, so it is tied to the main looper. getHandler and
        // getApplication return null before onCreate runs.
        mHandler = new Handler();
        initialized = SystemUtils.isTelevision();
    }

    public static boolean isInitialized() {
        return initialized;
    }


    /**
     * 获取Application.
     */
    public static Application getApplication() {
        return appInstance;
    }

    /**
     * 获取Handler.
     */
    public static Handler getHandler() {
        return mHandler;
    }

}
