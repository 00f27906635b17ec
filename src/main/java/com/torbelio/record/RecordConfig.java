/*
 * Holds process-wide recording settings in static fields: the application context captured by
 * init, a debug flag that setDebug also passes to SwissManager, and a folder name used to build
 * the recording path. init must run before getContext, which throws otherwise.
 */
package com.torbelio.record;

import android.content.Context;
import android.os.Environment;

import com.solvifen.swiss.dsp.SwissManager;

import java.io.File;

public class RecordConfig {
    private static Context appContext;

    private static String folderName = "studioRecord";

    private static boolean DEBUG = true;

    public static void setDebug(boolean isDebug) {
        DEBUG = isDebug;
        SwissManager.setDebug(isDebug);
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void init(Context context, String appId, String appKey) {
        appContext = context.getApplicationContext();
        SwissManager.initialize(appContext, appId, appKey);
    }

    public static Context getContext() {
        if (appContext == null) {
            throw new IllegalStateException("Record not init");
        }
        return appContext;
    }

    //录制内容存放路径,默认为外部存储目录下的录制文件夹
    public static String getRecordPath() {
        // The path is rebuilt on every call, so a later setFolderName changes every path returned
        // after it; with the default the result is the external storage directory plus
        // "/studioRecord".
        return Environment.getExternalStorageDirectory() + File.separator + folderName;
    }

    public static void setFolderName(String folderName) {
        RecordConfig.folderName = folderName;
    }
}
