package com.solvifen.alaya.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;

import com.torbelio.record.RecordConfig;

import java.util.List;

/**
 * Device and app state: music volume, version name, TV mode, foreground state.
 */
public class SystemUtils {

    private static AudioManager audioManager() {
        return (AudioManager) RecordConfig.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getCurrentVolume() {
        return audioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getMaxVolume() {
        return audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static void setCurrentVolume(int volume) {
        audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * The app's versionName, "" when the package can't be read.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) RecordConfig.getContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * True when the activity is the top one of the app's task.
     */
    public static boolean isTopActivity(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && activity.getClass().getName().equals(tasks.get(0).topActivity.getClassName());
    }

    /**
     * True while the app shows no screen (it is in the background), false while one of its
     * screens is in front.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName.equals(context.getPackageName())) {
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }
}
