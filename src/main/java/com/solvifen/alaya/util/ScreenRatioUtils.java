/*
 * Decides from the screen size reported by ResourceUtils whether the display is tall, and scales a
 * width fraction by 9/8 on such screens.
 */
package com.solvifen.alaya.util;

import android.graphics.Point;

public class ScreenRatioUtils {


    // 判断是否是全面屏（高宽比不小于1.9）

    public static boolean isFullScreen() {
        Point point = ResourceUtils.getScreenSize();

        int realH = 0, realW;
        realW = point.x;
        realH = point.y;


        int statusBarHeight = ResourceUtils.getStatusBarHeight();
        int navigationBarHeight = ResourceUtils.getNavigationBarHeight();
        // Height over width, e.g. 1080x2160 gives 2.0 and counts as tall, while 1080x1920 gives
        // about 1.78 and does not.
        return (double) realH / realW >= 1.9;

    }

    /**
     * 全面屏下将宽度放大1.125倍
     *
     * @param width
     * @return
     */
    public static double scaleForFullScreen(double width) {
        if (isFullScreen()) {
            width = width * 9 / 8.0;
        }
        return width;
    }


    // 高宽比大于16:9时将比例放大1.125倍，返回屏幕宽度乘以该比例后的像素值
    public static int scaleWidthByAspect(double width) {
        //判断高宽比是否大于16:9
        Point point = ResourceUtils.getScreenSize();
        boolean sacleflag = ((double) point.y / point.x) > (double) 16 / 9;
        if (sacleflag) {
            width = width * 9 / 8.0;
        }
        // width is a fraction of the screen width; on 1080x2340, 0.5 becomes 0.5625 and the result
        // is 607 after truncation.
        return (int) (point.x * width);
    }
    public static int scaleWidthByAspectAlt(double width) {
        //判断高宽比是否大于16:9
        Point point = ResourceUtils.getScreenSize();
        boolean sacleflag = ((double) point.y / point.x) > (double) 16 / 9;
        if (sacleflag) {
            width = width * 9 / 8.0;
        }
        return (int) (point.x * width);
    }
}
