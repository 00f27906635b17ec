/*
 * Application subclass that sets up app-wide services at process start: tracking, recording
 * config, data files copied from assets, the HTTP client, a recording service, the phone state
 * manager, a device error listener and a date-named log file. It keeps static handles to the
 * context and instance for code that cannot reach a Context. It stores a per-version app-update
 * flag in shared preferences, and counts started activities to log when the app moves to and from
 * the foreground.
 */
package com.torbelio.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import com.lzy.okgo.OkGo;
import com.torbelio.cameraview.log.CameraLog;
import com.torbelio.library.utils.AssetCopier;
import com.torbelio.library.utils.StoragePaths.StorageConfig;
import com.torbelio.library.utils.TrackingReporter;
import com.torbelio.record.RecordConfig;
import com.torbelio.voice.mobile.adapter.ActivityLifecycleAdapter;
import com.torbelio.voice.mobile.anim.SharedPrefs;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.base.api.ApiApplication;
import com.torbelio.voice.mobile.entry.DownLoad;
import com.solvifen.alaya.receiver.PhoneStateManager;
import com.solvifen.alaya.util.ScreenRatioUtils;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.crash.CrashHelper;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.dsp.log.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KsongApplication extends ApiApplication {
    private final String TAG = "KsongApplication";
    /**
     * Compares two string literals, so it is false and RecordConfig.setDebug below receives false.
     */
    public static final boolean IS_QA = "Market".equals("QA") ? true : false;
    public static int launchCount = 0;
    private static KsongApplication instance;
    private static DownLoad downLoader = null;
    private static Context context;
    private static PhoneStateManager audioReceiver;

    public static boolean hasNavigationBar = false;

    private Intent serviceIntent;

    public static boolean isFullScreen = false;

    @Override
    public void onCreate() {
        super.onCreate();
        TrackingReporter.init(this);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure()
        ;

        // The context and instance are set before the rest of setup, so getContext returns a value
        // for anything called from here on.
        context = getApplicationContext();
        instance = this;

        RecordConfig.setDebug(IS_QA);
        RecordConfig.setFolderName("sabineAudioWow");


        isFullScreen = ScreenRatioUtils.isFullScreen();

        initDataFiles();
        OkGo.init(this);

        if (serviceIntent == null) {
            serviceIntent = new Intent(context, SWRecordService.class);
        }
        // The service is started 500 ms later through the shared handler. From API 26 a background
        // start must go through startForegroundService.
        ViewUtil.getHandler().postDelayed(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //8.0及以后版本使用这个方法
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }, 500);
        audioReceiver = PhoneStateManager.getInstance();
        audioReceiver.init(context);

        DeviceConnector.getInstance().setErrorReportListener(this::onRecordError);

        initLog();
        registerActivityCallbacks();
    }

    /**
     * Logs and reports every device error. Only codes 100103 and 100106 also send the
     * action_socket_can_not_connect_audiowow broadcast.
     */
    private void onRecordError(int errorCode, String errorMessage) {
        CameraLog.logError(TAG, "onErrorReport: code ==== " + errorCode);
        CameraLog.logError(TAG, "onErrorReport: message = " + errorMessage);
        CrashHelper.reportException(errorCode, errorMessage);

        if (errorCode == 100103
                || errorCode == 100106) {
            Intent intent = new Intent("action_socket_can_not_connect_audiowow");
            sendBroadcast(intent);
        }
    }

    private void initLog() {
        // The log file name is the date in yyyy-MM-dd form followed by AudioWow_log.txt, so each
        // day writes its own file under sabineAudioWow/log on external storage.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String file_name = format.format(new Date());
        Logger.setLogFile(Environment.getExternalStorageDirectory() + File.separator + "sabineAudioWow" + File.separator + "log", file_name + "AudioWow_log.txt");
    }

    public static synchronized KsongApplication getInstance() {
        if (instance == null) {
            instance = new KsongApplication();
        }
        return instance;
    }

    private void initDataFiles() {
        // Copies the ws asset folder into StorageConfig.ROOT_DIR, with true passed on to
        // AssetCopier. A copy error is logged and startup continues.
        AssetCopier copier = new AssetCopier(getApplicationContext());
        try {
            copier.copyAssets("ws", StorageConfig.ROOT_DIR, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Stops the phone state manager that onCreate started.
        audioReceiver.stop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    public static DownLoad getDownLoad() {
        return downLoader;
    }

    public static Context getContext() {
        return context;
    }

    private static boolean hasAppUpdate = false;

    public static boolean isAppUpdateAvailable() {
        // The key carries the app version, so a flag saved under one version is not read by
        // another. Each call re-reads preferences and refreshes the static copy.
        hasAppUpdate = SharedPrefs.getBoolean("key_app_update" + SystemUtils.getVersion(context), false);
        return hasAppUpdate;
    }


    public static void setAppUpdateAvailable(boolean hasAppUpdate) {
        KsongApplication.hasAppUpdate = hasAppUpdate;
        // Updates both the static copy and the stored value under the same per-version key.
        SharedPrefs.setBoolean("key_app_update" + SystemUtils.getVersion(context), hasAppUpdate);
    }

    /**
     * Started minus stopped activities. Only the lifecycle callbacks below change it, and those
     * run on the main thread.
     */
    private int activeActivityCount = 0;

    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(
                new ActivityLifecycleAdapter() {
                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Post-increment compares the old count, so only the step from 0 to 1 logs
                        // the move to the foreground.
                        if (activeActivityCount++ == 0) {
                            CameraLog.logError(TAG, "onActivityStarted: 进前台");
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // Pre-decrement compares the new count, so only the step from 1 to 0 logs
                        // the move to the background.
                        if (--activeActivityCount == 0) {
                            CameraLog.logError(TAG, "onActivityStarted: 进后台");
                        }
                    }
                }
        );
    }
}
