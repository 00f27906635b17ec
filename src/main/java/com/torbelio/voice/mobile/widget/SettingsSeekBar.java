/*
 * Seek bar that draws a text label which follows the thumb. The label is the progress number when
 * the max is 100, or otherwise a level name for progress 0 to 3. The constructor reads colour,
 * band height, position, text size and width from MSeekBar attributes and reserves padding for the
 * label above or below the track. Each draw recomputes the text in getTextLocation and then places
 * it along the track. Presses near the right end snap the progress to the max.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.solvifen.audiowow.R;

public class SettingsSeekBar extends AppCompatSeekBar {
    private final static int TEXT_POSITION_TOP = 1;
    private final static int TEXT_POSITION_BOTTOM = 2;
    private int textColor;
    private float barHeight;
    private float textSize;
    private float textWidth;
    private float textY;
    private int textPosition;
    private String textToDraw;
    private Paint textPaint;
    private boolean textVisible = true;

    public SettingsSeekBar(Context context) {
        this(context, null);
    }

    public SettingsSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.MSeekBar, defStyleAttr, 0);
        int count = attributes.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attribute = attributes.getIndex(i);
            // The cases are index positions in the MSeekBar styleable array, so they depend on its
            // attribute order. Attributes not set keep Java defaults of 0, and a textPosition of 0
            // takes the bottom branch below.
            switch (attribute) {
                case 0:
                    textColor = attributes.getColor(attribute, Color.WHITE);
                    break;
                case 1:
                    barHeight = attributes.getDimension(attribute, 20);
                    break;
                case 2:
                    textPosition = attributes.getInt(attribute, TEXT_POSITION_TOP);
                    break;
                case 3:
                    textSize = attributes.getDimension(attribute, 15);
                    break;
                case 4:
                    textWidth = attributes.getDimension(attribute, 20);
                    break;
            }
        }
        attributes.recycle();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        if (textPosition == TEXT_POSITION_TOP) {
            // Half the thumb width on each side keeps the thumb from being clipped at the ends,
            // and barHeight + 5 px is reserved on the label side.
            setPadding(getThumb().getBounds().width() / 2, (int) Math.ceil(barHeight)
                    + 5, getThumb().getBounds().width() / 2, 0);
        } else {
            setPadding(getThumb().getBounds().width() / 2, 0,
                    getThumb().getBounds().width() / 2, (int) Math.ceil(barHeight) + 5);
        }
        setThumbOffset(getThumb().getBounds().width() / 2);
    }

    public SettingsSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Must run first, because it sets textToDraw and replaces textWidth with the measured
        // width of the current text.
        getTextLocation();
        // The label's left edge moves from 0 at progress 0 to the track width minus the text width
        // at max. For example, with width 300, text 30 and progress 50 of 100, the integer 300 *
        // 50 / 100 = 150 less 15 gives 135.
        Rect bounds = getProgressDrawable().getBounds();    // 进度条
        // 需要画的数字的左边
        float newProgressLeft = bounds.width() * getProgress() / getMax()
                - textWidth * getProgress() / getMax();
        // 当显示位置在底部时，文字要靠下
        float newY = (float) ((textPosition == TEXT_POSITION_BOTTOM ? barHeight + 10 : 0)
                + textY + barHeight * 0.16 / 2 - 10);
        // Keeps the label's right edge inside the track.
        if (newProgressLeft + textWidth > bounds.width()) {
            newProgressLeft = bounds.width() - textWidth;
        }
        // The y value starts from the centred baseline, adds barHeight + 10 for the bottom
        // position and 8% of barHeight, then subtracts 10 px.
        canvas.drawText(textToDraw, newProgressLeft, newY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // With max 100, a press in the right 1% snaps to 100; otherwise a press in the
                // right sixth snaps to the max. For width 600 the thresholds are 594 and 500.
                if (getMax() == 100) {
                    float x = event.getX();
                    if (x >= getWidth() * 99 / 100) {
                        setProgress(100);
                    }
                } else {
                    float x = event.getX();
                    if (x >= getWidth() * 5 / 6) {
                        setProgress(getMax());
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                if (getMax() == 100) {
                    // On release, 99 is raised to 100 so the bar can reach its end.
                    if (getProgress() >= 99) {
                        setProgress(100);
                    }
                } else {
                    float x = event.getX();
                    if (x >= getWidth() * 5 / 6) {
                        setProgress(getMax());
                    }
                }
                break;
            default:
                break;
        }

        // Every event still goes to the superclass, which handles dragging.
        return super.onTouchEvent(event);
    }

    /**
     * 设置进度条数字是否展示
     *
     * @param textVisible 进度条数字是否展示
     */
    public void setTextVisible(boolean textVisible) {
        // Invalidating makes the next draw measure the empty or restored text.
        this.textVisible = textVisible;
        invalidate();
    }

    /**
     * 获取数字的text和坐标
     */
    private void getTextLocation() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        if (textVisible) {
            if (getMax() == 100) {
                textToDraw = getProgress() + "";
            } else {
                textToDraw = getLevelText(getProgress());
            }
        } else {
            textToDraw = "";
        }

        textWidth = textPaint.measureText(textToDraw);
        // This baseline centres the text's ascent-to-descent height in a band barHeight tall.
        textY = barHeight / 2.0f - metrics.descent + (metrics.descent - metrics.ascent) / 2;
    }

    private String getLevelText(int progress) {
        // Levels 0 to 3 map to four string resources; any other progress gives an empty label.
        switch (progress) {
            case 0:
                return getResources().getString(R.string.str_ans_close);
            case 1:
                return getResources().getString(R.string.str_ans_low);
            case 2:
                return getResources().getString(R.string.str_middle);
            case 3:
                return getResources().getString(R.string.str_ans_high);
            default:
                return "";
        }
    }
}
