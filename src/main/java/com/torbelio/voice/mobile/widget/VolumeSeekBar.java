/*
 * Vertical volume meter built on SeekBar. Measuring and sizing swap width and height, and onDraw
 * rotates the canvas so progress grows upward. drawSegments draws a row of ticks up to the
 * progress that ends in one warning tick and two danger ticks. currentVolume is a peak marker: it
 * jumps up with each higher progress, then VolumeAnimHandler walks it back toward the progress
 * every 10 ms. Both setProgress overloads feed it through clampAndAnimate, and reset hides the
 * view.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.solvifen.alaya.util.DensityUtil;

public class VolumeSeekBar extends SeekBar {
    private Paint fillPaint;
    private Paint warnPaint;
    private Paint safePaint;
    private Paint dangerPaint;
    /**
     * Peak marker in progress units, kept at or above the progress while it decays.
     */
    private double currentVolume = 0;
    /**
     * Units the marker falls per tick; it starts at 1 and grows by 5% each tick.
     */
    private double volumeStep = 1; // 每次的增量
    private VolumeAnimHandler animHandler;
    private final int defaultProgress = 0;
    private final int stepUnit = 1;
    private int leftOffset = DensityUtil.dpToPx(4);  // 音量条离左边的距离
    private int barWidth = DensityUtil.dpToPx(8);
    private int barGap = DensityUtil.dpToPx(2);

    public VolumeSeekBar(Context context) {
        super(context);
        initPaints();
    }

    public VolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public VolumeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setStrokeWidth(barWidth);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(Color.parseColor("#fff22727"));
        }

        if (warnPaint == null) {
            warnPaint = new Paint();
            warnPaint.setStrokeWidth(barWidth);
            warnPaint.setStyle(Paint.Style.FILL);
            warnPaint.setAntiAlias(true);
            warnPaint.setColor(Color.parseColor("#fff5a623"));
        }

        if (safePaint == null) {
            safePaint = new Paint();
            safePaint.setStrokeWidth(barWidth);
            safePaint.setStyle(Paint.Style.FILL);
            safePaint.setAntiAlias(true);
            safePaint.setColor(Color.parseColor("#ff27f2d7"));
        }

        if (dangerPaint == null) {
            dangerPaint = new Paint();
            dangerPaint.setStrokeWidth(barWidth);
            dangerPaint.setStyle(Paint.Style.FILL);
            dangerPaint.setAntiAlias(true);
            dangerPaint.setColor(Color.parseColor("#ffff6d6d"));
        }
    }

    /**
     * The superclass gets the sizes swapped, so it lays out its track along the view's height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // 竖向显示，交换宽度和高度
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result back so the view is tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // 竖向显示，交换测量后的宽高
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After rotating by -90 and shifting by the height, x = 0 sits at the bottom edge and x =
        // height at the top, so the superclass draws its track upward.
        canvas.rotate(-90);                 //旋转画布
        canvas.translate(-getHeight(), 0);  //移动位置
        super.onDraw(canvas);
        drawSegments(canvas);               // 画刻度
    }

    private void drawFill(Canvas canvas) {
        int right = getWidth();
        int left = (int) (currentVolume * getHeight() / getMax());
        int top = 0;
        int bottom = left + barGap;
        // Nothing is drawn when either the marker or the progress is 0.
        if (currentVolume == 0 || getProgress() == 0) {
            top = bottom = right = left = 0;
        }
        canvas.drawRect(new Rect(left, top, bottom, right), fillPaint);
    }

    public void drawSegments(Canvas canvas) {
        // Ticks are spaced barWidth + barGap apart. With 8 px ticks, 2 px gaps and realVolume 100,
        // startX runs 10, 20 and so on, and the tail starts at 70. That gives six safe ticks, one
        // warning tick and two danger ticks before startX reaches 100.
        float startX = barWidth + barGap;
        canvas.save();
        // A line barWidth long drawn with a stroke barWidth wide, so each tick is a square.
        float[] drawWidthSafe = {0, 0, 0, barWidth};
        canvas.translate(leftOffset / 2, 0);
        // Progress scaled to pixels along the bar: progress 500 of max 1000 on a 400 px tall view
        // gives 200.
        int realVolume = getProgress() * getHeight() / getMax();
        final int dangerTimes = 3;
        while (startX < realVolume) {
            canvas.drawLines(drawWidthSafe, safePaint);
            canvas.translate(barWidth + barGap, 0);

            startX = startX + (barWidth + barGap);
            // Once startX is within three spacings of the end, the last three ticks use the
            // warning and danger paints.
            if (startX >= realVolume - (barWidth + barGap) * dangerTimes) {
                canvas.drawLines(drawWidthSafe, warnPaint);
                canvas.translate(barWidth + barGap, 0);

                startX = startX + (barWidth + barGap);
                canvas.drawLines(drawWidthSafe, dangerPaint);
                canvas.translate(barWidth + barGap, 0);

                startX = startX + (barWidth + barGap);
                canvas.drawLines(drawWidthSafe, dangerPaint);

                startX = startX + (barWidth + barGap);
            }
        }
        drawFill(canvas);
        canvas.restore();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(clampAndAnimate(progress));
    }

    @Override
    public void setProgress(int progress, boolean fromUser) {

        super.setProgress(clampAndAnimate(progress), fromUser);
    }

    /**
     * Clamps to 0..1000 whatever getMax() is. A rise or equal value moves the marker up and
     * restarts the decay at step 1. A fall leaves the marker decaying on its own, and starts the
     * decay again if it had settled.
     */
    private int clampAndAnimate(int progress) {
        if (progress > 1000) progress = 1000;
        if (progress < 0) progress = 0;

        // Example: with the marker at 300, progress 500 moves the marker to 500 with step 1, while
        // progress 200 leaves it falling from 300.
        if (currentVolume <= progress) {
            if (animHandler == null) {
                animHandler = new VolumeAnimHandler();
            }
            if (animHandler.hasMessages(0)) {
                animHandler.removeMessages(0);
            }
            currentVolume = progress;
            volumeStep = 1;
            animHandler.sendEmptyMessage(0);
        } else if (!animHandler.hasMessages(0)) {
            animHandler.sendEmptyMessage(0);
        }

        return progress;
    }

    public void reset() {
        if (animHandler != null) {
            if (animHandler.hasMessages(0)) {
                animHandler.removeMessages(0);
            }

            // Any pending decay is dropped before message 1 is posted. If setProgress has never
            // run, the handler does not exist and reset does nothing.
            animHandler.sendEmptyMessage(1);
        }
    }

    private class VolumeAnimHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The step grows 5% per tick until it reaches 10 or more, about 48 ticks from
                    // 1, so the fall speeds up.
                    if (volumeStep < 10) {
                        volumeStep *= 1.05;
                    }

                    // Truncated to whole units and never below the current progress. The message
                    // reposts itself every 10 ms until the marker settles on the progress.
                    currentVolume = (int) (currentVolume - volumeStep);
                    // Snapping to the progress ends the reposting once the marker meets it.
                    if (currentVolume < getProgress()) {
                        currentVolume = getProgress();
                    }
                    if (currentVolume > getProgress()) {
                        sendEmptyMessageDelayed(0, 10);
                    }
                    break;
                case 1:
                    // This goes through clampAndAnimate, so a marker above 0 keeps falling after
                    // the bar empties.
                    setProgress(0);
                    volumeStep = 1;
                    setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }
}
