/*
 * Lazily created single instance that toggles the keep-screen-on flag on a given activity's
 * window; the flag keeps the screen on only while that window is shown.
 */
package com.solvifen.alaya.util;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenOnManager {


    private static ScreenOnManager instance;


    public static ScreenOnManager getInstance() {
        if (instance == null) {
            instance = new ScreenOnManager();
        }
        return instance;
    }

    public void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void allowScreenOff(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
