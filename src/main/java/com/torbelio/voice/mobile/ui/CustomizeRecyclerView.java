/*
 * A RecyclerView that consumes a few specific multi-finger press events before normal touch
 * handling and lets every other event through unchanged.
 */
package com.torbelio.voice.mobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 屏蔽第二、三、四根手指按下事件的RecyclerView
 */
public class CustomizeRecyclerView extends RecyclerView {
    public CustomizeRecyclerView(Context context) {
        super(context);
    }

    public CustomizeRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizeRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // getAction() is compared whole. The three matched values return true without reaching
        // super.dispatchTouchEvent, so the list never sees those presses; every other value goes
        // through the normal dispatch.
        switch (e.getAction()) {
            case 261: // 第二根手指按下
            case 517: // 第三根手指按下
            case 773: // 第四根手指按下
                return true;
            default:
                break;
        }
        return super.dispatchTouchEvent(e);
    }
}
