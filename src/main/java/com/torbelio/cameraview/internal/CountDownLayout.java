/*
 * Runs a 3-2-1 countdown overlay by drawing one number icon per frame. startCountDown sets the
 * static running flag and requests a draw. While running, onDraw calls drawCountDown, which draws
 * the icon for the current index, decrements the index and posts another invalidate one second
 * later. Once the index drops below zero, the listener is notified and running is cleared.
 * setIndex rearms the counter.
 */
package com.torbelio.cameraview.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.torbelio.cameraview.R;

public class CountDownLayout extends View {


    /**
     * Selects iconResIds[index - 1], so 3, 2 and 1 draw icons and 0 draws nothing. The countdown
     * leaves it at -1. Calling startCountDown again without setIndex(3) would finish on the first
     * frame.
     */
    private int index = 3;
    private CountDownListener listener;
    /**
     * Static, so every instance shares it. Starting or resetting one view affects whether all of
     * them draw.
     */
    public static boolean running = false;
    private Paint paint;
    private int[] iconResIds = new int[]{
            R.drawable.icon_timer_index_1,
            R.drawable.icon_timer_index_2,
            R.drawable.icon_timer_index_3
    };
    /**
     * Zero means not yet computed. The values are filled on the first drawn frame and reused until
     * the countdown resets them.
     */
    private int centerX, centerY;
    private int initialCount = 0;



    public CountDownLayout(Context context) {
        this(context, null);
    }

    public CountDownLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        initPaint();


    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        running = false;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }


    /**
     * Counting resumes from the current index, not from initialCount.
     */
    public void startCountDown(CountDownListener listener, int initialCount) {
        this.listener = listener;
        running = true;
        this.initialCount = initialCount;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (running) {
            drawCountDown(canvas);

        }
    }

    private void drawCountDown(Canvas canvas) {
        // Clears the cached center when a countdown begins, so it is recomputed for the view's
        // current size.
        if (index >= 3) {
            centerX = 0;
            centerY = 0;
        }
        if (index > 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconResIds[index - 1]);

            // Fits the icon's longer side to one fifth of the view's shorter side, e.g. 216 px for
            // a 1080x1920 view.
            bitmap = scaleBitmap(bitmap, (Math.min(getHeight(), getWidth()) / 5));

            if (centerX == 0) {
                centerX = (getWidth() / 2);
            }
            if (centerY == 0) {
                centerY = (getHeight() * 4 / 10);
            }

            canvas.drawBitmap(bitmap, centerX - bitmap.getWidth() / 2
                    , centerY - bitmap.getHeight() / 2
                    , paint);
        }
        // Trace from 3: icons 3, 2 and 1 appear one second apart. At index 0 nothing is drawn and
        // the index becomes -1, so the listener fires about three seconds after start.
        index--;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, 1000);
        // The invalidate posted above still runs, but with running cleared that frame draws
        // nothing.
        if (index < 0) {
            centerX = 0;
            centerY = 0;

            if (listener != null) {
                listener.onCountDownFinished();
            }
            running = false;
        }
    }

    /**
     * Scale is the longer side divided by the target, and both sides are divided by it. A 300x200
     * bitmap with target 120 gives scale 2.5 and a 120x80 result.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int maxWidthOrHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int max = Math.max(width, height);

        final float scale = (float) max / maxWidthOrHeight;
        return Bitmap.createScaledBitmap(bitmap, Math.round(width / scale),
                Math.round(height / scale), true);
    }

    public interface CountDownListener {
        void onCountDownFinished();
    }
}
