/*
 * Lets paging by swipe be switched off while the pages keep their own touch handling; setScroll
 * toggles this, and the pager starts locked.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {
    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    private boolean scrollEnabled = false;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            // Not intercepting leaves the whole gesture to the child views.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        } else {
            // Consuming the event without calling super means touches that reach the pager never
            // move it.
            return true;
        }
    }

    /**
     * Takes effect from the next touch event; page changes made in code are not affected.
     */
    public void setScroll(boolean enabled) {
        scrollEnabled = enabled;
    }
}
