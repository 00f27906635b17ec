/*
 * Draws grid lines over its area according to a GridMode, each line drawn both horizontally and
 * vertically at 0.9dp thick. onDraw asks getLineCount for the number of lines and getLinePosition
 * for each one's fraction of the size, translating the canvas so two ColorDrawables are reused,
 * then reports the count to an optional listener. setGridMode must run before the first draw,
 * since getLineCount switches on the mode.
 */
package com.torbelio.cameraview.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.torbelio.cameraview.controls.GridMode;

/**
 * A grid lines layout.
 */
public class GridLinesLayout extends View {

    private final static float goldenRatio = 0.618034f;

    public final static int DEFAULT_GRID_COLOR = Color.argb(160, 255, 255, 255);

    @VisibleForTesting
    GridLinesListener listener;

    private ColorDrawable horizontalLine;
    private ColorDrawable verticalLine;
    private GridMode gridMode;
    private int gridColor = DEFAULT_GRID_COLOR;
    private final float lineWidth;


    public GridLinesLayout(@NonNull Context context) {
        this(context, null);
    }

    public GridLinesLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        horizontalLine = new ColorDrawable(gridColor);
        verticalLine = new ColorDrawable(gridColor);
        // 0.9dp converted to pixels with the display density; used as the thickness of both
        // drawables.
        lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.9f, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Drawables are positioned once per layout at offset 0 on the cross axis; onDraw moves
        // them into place by translating the canvas.
        horizontalLine.setBounds(left, 0, right, (int) lineWidth);
        verticalLine.setBounds(0, top, (int) lineWidth, bottom);
    }

    @NonNull
    public GridMode getGridMode() {
        return gridMode;
    }

    public void setGridMode(@NonNull GridMode gridMode) {
        this.gridMode = gridMode;
        postInvalidate();
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(@ColorInt int color) {
        // Recolours both existing drawables in place rather than creating new ones.
        this.gridColor = color;
        horizontalLine.setColor(color);
        verticalLine.setColor(color);
        postInvalidate();
    }

    private int getLineCount() {
        // Lines per direction: a 3x3 grid needs 2, 4x4 needs 3, the phi grid 2.
        switch (gridMode) {
            case OFF:
                return 0;

            case DRAW_3X3:
                return 2;

            case DRAW_4X4:
                return 3;

            case DRAW_PHI:
                return 2;

            default:
                return 0;
        }
    }

    private float getLinePosition(int i) {
        int lineCount = getLineCount();
        return gridMode == GridMode.DRAW_PHI ? (i == 1 ? 0.38196602f : goldenRatio) : (1f / (lineCount + 1)) * (i + 1f);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int lineCount = getLineCount();
        for (int i = 0; i < lineCount; i++) {
            float position = getLinePosition(i);
            // Draw the horizontal line
            canvas.translate(0, position * getHeight());
            horizontalLine.draw(canvas);
            canvas.translate(0, -position * getHeight());
            // Draw the vertical line
            canvas.translate(position * getWidth(), 0);
            verticalLine.draw(canvas);
            canvas.translate(-position * getWidth(), 0);
        }
        // Notify
        if (listener != null) {
            // Runs after every draw, not only when the count changes.
            listener.onLineCountChanged(lineCount);
        }
    }

    //region Interfaces

    /**
     * A listener for some grid lines events.
     */
    interface GridLinesListener {

        /**
         * Called after each draw with the number of lines drawn.
         *
         * @param lines this number
         */
        void onLineCountChanged(int lines);
    }

    //endregion
}
