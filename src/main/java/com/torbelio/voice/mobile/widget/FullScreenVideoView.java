/*
 * Makes the video view as wide as the display and tall in a 720:1280 portrait ratio, whatever the
 * parent's measure specs ask for.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.VideoView;

import com.torbelio.voice.mobile.base.ViewUtil;

public class FullScreenVideoView extends VideoView {
    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        WindowManager windowManager = (WindowManager) ViewUtil.getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        // Example: a display 1080 px wide gives a height of 1080 * 1280 / 720 = 1920.
        int height = width * 1280 / 720;
        setMeasuredDimension(width, height);
    }
}
