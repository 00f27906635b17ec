/*
 * Screen measurements for layout: window size in pixels, a tall-screen test against a 16:9
 * height-to-width ratio, widths enlarged by 1.125 on such screens, and two ways of detecting a
 * navigation bar. getScreenSize and getAppScreenSize write into one shared static Point and return
 * that same object, so a Point from an earlier call changes when either is called again. The
 * tall-screen methods all read the size through getAppScreenSize and ViewUtil's context.
 */
package com.torbelio.voice.mobile.anim;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.torbelio.voice.mobile.base.ViewUtil;

/**
 * 和屏幕相关的辅助类
 */

public class ScreenUtils {
    /**
     * One instance reused by both size getters; callers needing a stable value should copy x and
     * y.
     */
    private static Point cachedScreenSize;

    /**
     * 16/9.0 is about 1.778 and a window counts as tall only when height/width is strictly
     * greater: 1080x1920 gives exactly this ratio and is not tall, 1080x2340 gives about 2.167 and
     * is.
     */
    private static double ratio16by9 = 16 / 9.0; // height/width of related aspect ratio

    private static double fullScreenScale = 1.125;

    private static final String NAVIGATION_BAR_BACKGROUND_NAME = "navigationBarBackground";


    public static Point getScreenSize(final Activity activity) {
        if (null == cachedScreenSize) {
            cachedScreenSize = new Point(0, 0);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        cachedScreenSize.x = displayMetrics.widthPixels;
        cachedScreenSize.y = displayMetrics.heightPixels;

        return cachedScreenSize;
    }

    public static Point getAppScreenSize() {

        if (null == cachedScreenSize) {
            cachedScreenSize = new Point(0, 0);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager) ViewUtil.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowMgr.getDefaultDisplay().getMetrics(displayMetrics);
        cachedScreenSize.x = displayMetrics.widthPixels;
        cachedScreenSize.y = displayMetrics.heightPixels;

        return cachedScreenSize;
    }

    public static boolean isFullScreen() {
        Point p = getAppScreenSize();
        double realRatio = p.y / (double) p.x; // height/width
        return realRatio > ratio16by9;
    }

    public static double scaleForFullScreen(double value) {

        return isFullScreen() ? value * fullScreenScale : value;
    }

    public static int getAdaptedWidth(double scaleMeasure) {

        Point p = getAppScreenSize();

        double realRatio = p.y / (double) p.x; // height/width

        double scaledMeasure = realRatio > ratio16by9 ? scaleMeasure * fullScreenScale : scaleMeasure;

        // scaleMeasure 0.5 on 1080x2340 becomes 0.5625, and (int)(1080 * 0.5625) truncates 607.5
        // to 607; on 1080x1920 the result is 540.
        return (int) (p.x * scaledMeasure);
    }

    /**
     * Same computation as getAdaptedWidth.
     */
    public static int getAdaptedWidthAlt(double scaleMeasure) {

        Point p = getAppScreenSize();

        double realRatio = p.y / (double) p.x; // height/width

        double scaledMeasure = realRatio > ratio16by9 ? scaleMeasure * fullScreenScale : scaleMeasure;

        return (int) (p.x * scaledMeasure);
    }

    public static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        // Below API 17 getRealMetrics is not called and metrics stays zero, so both differences
        // are negative and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        }

        int realHeight = metrics.heightPixels;
        int realWidth = metrics.widthPixels;

        DisplayMetrics appMetrics = new DisplayMetrics();
        display.getMetrics(appMetrics);

        int displayHeight = appMetrics.heightPixels;
        int displayWidth = appMetrics.widthPixels;

        // Compares the full display with the app's area; a gap in either width or height counts,
        // so a bar at the side in landscape is detected too.
        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    public static boolean hasNavigationBarView(@NonNull Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (decorView != null) {
            for (int j = 0; j < decorView.getChildCount(); j++) {
                String packageName = decorView.getChildAt(j).getContext().getPackageName();
                // Checks each direct child of the decor view for the resource entry name
                // "navigationBarBackground"; children with NO_ID are skipped before the lookup,
                // and an id the activity's resources do not know makes getResourceEntryName throw
                // Resources.NotFoundException.
                if (decorView.getChildAt(j).getId() != View.NO_ID && NAVIGATION_BAR_BACKGROUND_NAME.equals(activity.getResources().getResourceEntryName(decorView.getChildAt(j).getId()))) {
                    return true;
                }
            }
        }
        return false;
    }

}
