package com.torbelio.cameraview.internal;

import android.content.res.Resources;

/**
 * Density conversions.
 */
public class DisplayUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
