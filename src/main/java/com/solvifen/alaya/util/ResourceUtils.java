/*
 * Reads app resources and display metrics through the context that RecordConfig provides, caching
 * the Resources object on first use. Negative ids map to a fallback value instead of being looked
 * up.
 */
package com.solvifen.alaya.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torbelio.record.RecordConfig;

public class ResourceUtils {

    private static Point screenSize;
    /**
     * Fetched once on first use, so RecordConfig's context must be set before any call.
     */
    private static Resources resources;

    public static Resources getResources() {
        if (resources == null) {
            resources = RecordConfig.getContext().getResources();
        }
        return resources;
    }

    public static String getString(int strId) {
        if (strId < 0) {
            return "";
        }
        return getResources().getString(strId);
    }

    public static int getColor(int colorId) {
        if (colorId < 0) {
            colorId = android.R.color.transparent;
        }
        return getResources().getColor(colorId);
    }

    public static Drawable getDrawable(int drawableId) {
        if (drawableId < 0) {
            return null;
        }
        return getResources().getDrawable(drawableId);
    }

    /**
     * The same Point instance is returned on every call and overwritten with fresh metrics, so a
     * caller holding an earlier result sees it change.
     */
    public static Point getScreenSize() {
        if (screenSize == null) {
            screenSize = new Point(0, 0);
        }
        DisplayMetrics dm = new DisplayMetrics();

        WindowManager wm = (WindowManager) RecordConfig.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        screenSize.x = dm.widthPixels;
        screenSize.y = dm.heightPixels;
        return screenSize;
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight() {
        int statusBarHeight = 0;
        //获取status_bar_height资源的ID
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A zero id means the platform has no such dimension, and the height stays 0.
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 获取虚拟按键的高度，系统没有 config_showNavigationBar 资源时返回0
     */
    public static int getNavigationBarHeight() {
        // Checks only that the bool resource exists, not its value; when it exists, the navigation
        // bar height dimension is read directly.
        if (getResources().getIdentifier("config_showNavigationBar", "bool", "android") != 0) {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

}
