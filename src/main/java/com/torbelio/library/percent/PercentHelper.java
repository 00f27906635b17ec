package com.torbelio.library.percent;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes the children of a percent layout from fractions of the screen width or height, set in code
 * on their layout params (PercentRelativeLayout.LayoutParams.getPercentLayoutInfo()).
 */
public class PercentHelper {

    /**
     * Sets each child's width, height and top/left margin from its percent info, before the layout
     * measures it. A value left null keeps what the layout params already hold.
     */
    public static void adjustChildren(ViewGroup parent) {
        DisplayMetrics metrics = parent.getResources().getDisplayMetrics();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof PercentRelativeLayout.LayoutParams) {
                ((PercentRelativeLayout.LayoutParams) params).getPercentLayoutInfo()
                        .apply((ViewGroup.MarginLayoutParams) params, metrics.widthPixels, metrics.heightPixels);
            }
        }
    }

    public static class PercentInfo {
        public PercentValue widthPercent;
        public PercentValue heightPercent;
        public PercentValue topMarginPercent;
        public PercentValue leftMarginPercent;

        void apply(ViewGroup.MarginLayoutParams params, int screenWidth, int screenHeight) {
            if (widthPercent != null) {
                params.width = widthPercent.toPixels(screenWidth, screenHeight);
            }
            if (heightPercent != null) {
                params.height = heightPercent.toPixels(screenWidth, screenHeight);
            }
            if (topMarginPercent != null) {
                params.topMargin = topMarginPercent.toPixels(screenWidth, screenHeight);
            }
            if (leftMarginPercent != null) {
                params.leftMargin = leftMarginPercent.toPixels(screenWidth, screenHeight);
            }
        }

        public enum BaseMode {
            BASE_SCREEN_WIDTH,
            BASE_SCREEN_HEIGHT
        }

        public static class PercentValue {
            public final float percent;
            public final BaseMode basemode;

            public PercentValue(float percent, BaseMode basemode) {
                this.percent = percent;
                this.basemode = basemode;
            }

            int toPixels(int screenWidth, int screenHeight) {
                return (int) (percent * (basemode == BaseMode.BASE_SCREEN_HEIGHT ? screenHeight : screenWidth));
            }
        }
    }
}
