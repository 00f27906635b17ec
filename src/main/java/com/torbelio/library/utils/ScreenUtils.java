/*
 * Static helpers that change how an Activity's window shows the status and navigation bars, fix
 * its orientation, and copy the system brightness into it. The bar helpers use two mechanisms:
 * visibility flags on the decor view, and window layout flags. Three of them check the SDK level
 * and do nothing below API 19. The brightness helpers read the system setting and turn it into the
 * window's 0–1 brightness.
 */
package com.torbelio.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 屏幕和窗口有关的工具类
 * Various methods for getting infos about the screen.
 *
 */
public class ScreenUtils {

    /**
     * 设置隐藏导航栏和状态栏
     *
     * @param activity
     */
    public static void hideNavigationBar(Activity activity) {
        // setSystemUiVisibility replaces the whole flag set, so calling this after another helper
        // here drops that helper's flags, such as the layout flags from setLayoutFullscreen.
        int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * 沉浸式模式
     * 隐藏顶部状态栏和底部导航栏，布局延伸到系统栏下方。
     *
     * @param activity
     */
    public static void setImmersiveMode(Activity activity) {
        // Without the sticky flag, a swipe from the screen edge brings the bars back and clears
        // both hide flags, so the bars stay visible until this is called again.
        int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * 布局延伸到状态栏和导航栏下方，系统栏保持显示
     *
     * @param activity
     */
    public static void setLayoutFullscreen(Activity activity) {
        // Only layout flags are set, so content is laid out under both bars while the bars stay
        // visible; LAYOUT_STABLE keeps the insets the same whether the bars are shown or hidden.
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * 粘性沉浸模式（Sticky Immersive Mode）
     * 通过向下滑动可以显示系统栏；API level 19以下改用低调模式。
     *
     * @param activity
     */
    public static void setStickyImmersive(Activity activity) {
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // With the sticky flag, a swipe shows the bars only for a moment and the hide flags stay
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    /**
     * 设置状态栏和导航栏为半透明
     *
     * @param activity
     */
    public static void setTranslucentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * 设置标题栏沉浸式(透明状态栏)
     *
     * @param activity
     */
    public static void setTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setStatusBarColor exists only from API 21, so that path adds just the translucent
            // navigation flag and colors the status bar directly, while API 19 and 20 fall back to
            // both translucent flags.
            if (Build.VERSION.SDK_INT >= 21) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | attributes.flags);
                window.setAttributes(attributes);
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.setAttributes(attributes);
            }
        }
    }

    /**
     * 状态栏设置为透明
     *
     * @param activity
     */
    public static void setStatusBarTransparent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The layout flags put content under the status bar, and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS makes the window paint that bar with the color set
            // next, so content shows through it; the visibility call also clears any hide flags
            // set earlier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                // On API 19 and 20 a window flag makes the status bar translucent instead; the
                // navigation bar is left as it is.
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(attributes);
            }
        }
    }

    /**
     * 设置屏幕方向
     *
     * @param activity    activity
     * @param orientation orientation should be one of the below int values:
     *                    {@link Surface#ROTATION_0} = 0;
     *                    {@link Surface#ROTATION_90} = 1;
     *                    {@link Surface#ROTATION_180} = 2;
     *                    {@link Surface#ROTATION_270} = 3;
     */
    public static void setScreenOrientation(Activity activity, int orientation) {
        // 90 and 270 both give plain landscape and 0 and 180 plain portrait, never the reverse
        // variants, so ROTATION_270 still locks to normal landscape; any other value lets the
        // system choose.
        switch (orientation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Reads the system brightness setting, usually 0–255; when the setting is missing it prints
     * the exception and returns 0, which looks the same as a real 0.
     */
    public static int getScreenBrightness(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // 获取不到，返回0
            e.printStackTrace();
        }
        return 0;
    }

    /* 应用系统默认背光亮度 */
    public static void applySystemBrightness(Activity activity) {
        int brightness = getScreenBrightness(activity);
        Window w = activity.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // A screenBrightness of -1 makes the window follow the system. Any other value is scaled
        // to 0–1, e.g. 128 becomes 128 / 255 ≈ 0.50. Zero, which is also the failure result, is
        // raised to 1, about 0.004.
        if (brightness == -1) {
            lp.screenBrightness = -1;
        } else {
            if (brightness <= 0) {
                brightness = 1;
            }
            lp.screenBrightness = brightness / 255.0f;
        }
        w.setAttributes(lp);
    }

    @SuppressWarnings("deprecation")
    public static Display getDefaultDisplay(Context context) {
        // Looks up the WindowManager through the application context; getDefaultDisplay is
        // deprecated on newer API levels, hence the suppression.
        return ((WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
