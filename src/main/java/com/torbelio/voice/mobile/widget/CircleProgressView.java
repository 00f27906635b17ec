/*
 * Draws a ring progress indicator: a full background circle with an arc on top that starts at
 * twelve o'clock and runs clockwise over progress out of maxProgress. Both paints use the same
 * stroke width, and strokeWidth keeps that width for the geometry so the ring stays inside the
 * view.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.solvifen.alaya.util.DensityUtil;

public class CircleProgressView extends View {
    private Context mContext;
    private Paint bgPaint;
    private Paint progressPaint;
    private int strokeWidth;
    private int progress = 0;
    private int maxProgress = 100;

    public CircleProgressView(Context context) {
        super(context);
        mContext = context;
        initPaints();
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initPaints();
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initPaints();
    }

    private void initPaints() {
        bgPaint = new Paint();
        bgPaint.setColor(Color.parseColor("#FF131A21"));
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(DensityUtil.dpToPx(4));
        bgPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(Color.parseColor("#FF20D9FA"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(DensityUtil.dpToPx(4));
        progressPaint.setAntiAlias(true);

        strokeWidth = DensityUtil.dpToPx(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawProgress(canvas);
    }

    private void drawBackground(Canvas canvas) {
        // The stroke is centred on the path, so the radius is cut by half the stroke width to keep
        // it inside the view; the radius comes from the width only.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2,
                getWidth() / 2 - strokeWidth / 2, bgPaint);
    }

    private void drawProgress(Canvas canvas) {
        // The integer math happens before the float conversion: progress 25 of 100 gives 25 * 360
        // / 100 = 90 degrees. A max of 0 draws no arc instead of dividing by zero.
        float sweepAngle = maxProgress > 0 ? progress * 360 / maxProgress : 0;
        canvas.drawArc(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2,
                getHeight() - strokeWidth / 2, -90, sweepAngle, false, progressPaint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Clamped to 0..maxProgress; postInvalidate lets callers on any thread request the redraw.
        if (this.progress > maxProgress) {
            this.progress = maxProgress;
        }
        if (this.progress < 0) {
            this.progress = 0;
        }
        postInvalidate();
    }

    public void setMaxProgress(int maxProgress) {
        // Negative values are ignored and 0 is allowed. The stored progress is not re-clamped, and
        // the new max shows at the next draw.
        if (maxProgress < 0) {
            return;
        }

        this.maxProgress = maxProgress;
    }
}
