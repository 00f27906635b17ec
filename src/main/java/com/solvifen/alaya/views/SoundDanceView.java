/*
 * Vertical level meter. setLevelData maps an input value to a level, and each draw stacks that
 * many colored bars up from the bottom plus one peak-hold bar. onMeasure derives bar thickness and
 * pitch from the height so that levelMax steps fit. setLevelMax and setMaxLevel set the ratio that
 * scales a level onto those steps. The canvas given to onDraw is kept in drawCanvas for
 * drawLevelBars to paint on.
 */
package com.solvifen.alaya.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SoundDanceView extends View {
    private static final int DEFAULT_LEVEL_MAX = 35;
    private int levelMax = 35;
    private Canvas drawCanvas;
    private Paint levelPaint;
    private Paint backgroundPaint;
    private int level = 0;
    private int viewWidth;
    private int viewHeight;
    private float scale;
    private int barHeight;
    private int barGap;
    private int peakLevel; // 每绘制完一次，递减1
    public static final int MAX_LEVEL_DEFAULT = 54;

    private String[] levelLightColors = new String[]{
            "#FFFFFFFF", "#FFFFFFFF", "#FFFFFFFF", "#FFFFFFFF", "#FFFFFFFF", "#FFFFFFFF", "#FFFFFFFF", "#FFF5A623", "#FFF5A623", "#FFE6372E"};
    private String[] levelDarkColors = new String[]{
            "#66FFFFFF", "#66FFFFFF", "#66FFFFFF", "#66FFFFFF", "#66FFFFFF", "#66FFFFFF", "#66F5A623", "#66F5A623", "#66F5A623", "#66E6372E"};
    private boolean isDefaultLevel = false;
    private int maxLevel = MAX_LEVEL_DEFAULT;
    /**
     * Starts at 1 and is recomputed only by the setters, so without them the level is used
     * unscaled.
     */
    private float level_radio = 1;

    public SoundDanceView(Context context) {
        super(context);
    }

    public SoundDanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rows shrink when 3 px per step does not fit. Height 210: scale 1, 35 steps of 6 px,
     * barHeight 2, barGap 4. Height 70: scale ≈ 0.667, 23 steps of 3 px, barHeight 1, barGap 2.
     * setLevelMax only redraws, so a new levelMax reaches scale at the next measure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        scale = 1;
        if (levelMax * 3 > viewHeight) {
            scale = viewHeight/(levelMax*3f);
        }

        int stepCount = Math.max(1, (int) (scale * levelMax));

        int stepHeight = viewHeight / stepCount;
        barHeight = stepHeight / 3;
        barGap = stepHeight - barHeight;


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new Paint on each draw; its color is replaced for every bar.
        levelPaint = new Paint();
        drawCanvas = canvas;
        levelPaint.setColor(Color.BLUE);

        //绘制声音
        drawLevelBars();

    }


    /**
     * With levelMax 35 and max 54 the ratio is about 0.648.
     */
    public void setMaxLevel(int max) {
        maxLevel = max;
        level_radio =levelMax*1.0f/maxLevel;
    }

    /**
     * 0 falls back to the default of 35 steps.
     */
    public void setLevelMax(int LevelMax) {
        if (LevelMax != 0) {
            levelMax = LevelMax;
            level_radio =levelMax*1.0f/maxLevel;
        }else {
            levelMax = 35;
            level_radio =levelMax*1.0f/maxLevel;
        }
        isDefaultLevel = false;
        postInvalidateDelayed(0);
    }


    /**
     * Up to 45 the value is divided by 5 with truncation (0–4 → 0, 30 → 6, 45 → 9); above that
     * each unit adds one (46 → 10, 60 → 24). The result is then capped at maxLevel.
     */
    public void setLevelData(int levelData) {
        if (levelData <= 45) {
            level = levelData / 5;
        } else {
            level = (levelData - 45) + 9;
        }
        if (level> maxLevel){
            level = maxLevel;
        }
        postInvalidateDelayed(0);
    }

    public void resetLevel(){
        peakLevel = 0;
        setLevelData(0);
    }

    /**
     * Bar i sits i pitches above the bottom and is barGap px tall. Its color is picked by which
     * tenth of levelMax i falls in, so with 35 steps bars 0–3 use entry 0 and bars 32–34 use entry
     * 9. Example: level 24, scale 1 and ratio 35/54 give (int) 15.56 = 15 bars.
     */
    public void drawLevelBars() {
        int levelState = (int)(level * scale * level_radio);
        for (int i = 0; i < levelState; i++) {
            double levelPercent = (float) i / levelMax;
            if (levelPercent < 0.1) {
                levelPaint.setColor(Color.parseColor(levelLightColors[0]));
            } else if (levelPercent < 0.2) {
                levelPaint.setColor(Color.parseColor(levelLightColors[1]));
            } else if (levelPercent < 0.3) {
                levelPaint.setColor(Color.parseColor(levelLightColors[2]));
            } else if (levelPercent < 0.4) {
                levelPaint.setColor(Color.parseColor(levelLightColors[3]));
            } else if (levelPercent < 0.5) {
                levelPaint.setColor(Color.parseColor(levelLightColors[4]));
            } else if (levelPercent < 0.6) {
                levelPaint.setColor(Color.parseColor(levelLightColors[5]));
            } else if (levelPercent < 0.7) {
                levelPaint.setColor(Color.parseColor(levelLightColors[6]));
            } else if (levelPercent < 0.8) {
                levelPaint.setColor(Color.parseColor(levelLightColors[7]));
            } else if (levelPercent < 0.9) {
                levelPaint.setColor(Color.parseColor(levelLightColors[8]));
            } else {
                levelPaint.setColor(Color.parseColor(levelLightColors[9]));
            }

            drawCanvas.drawRect(0, viewHeight - (barGap + barHeight) * i - barGap, 0 + viewWidth, viewHeight - (barGap + barHeight) * i, levelPaint);
        }
        // A higher level moves the peak up at once instead of waiting for the decay.
        if (levelState >= peakLevel) {
            peakLevel = levelState;
        } else {
            peakLevel--;
        }

        // Peak 0 draws no marker; otherwise the marker is barHeight tall at row peakLevel, in the
        // same color as the last entry of levelLightColors.
        if (peakLevel != 0) {
            levelPaint.setColor(Color.parseColor("#FFE6372E"));
            drawCanvas.drawRect(0, viewHeight - (barGap + barHeight) * peakLevel - barHeight, 0 + viewWidth, viewHeight - (barGap + barHeight) * peakLevel, levelPaint);
        }
    }

    /**
     * Paints all levelMax rows in the dim palette at the same positions as the lit bars, with one
     * lazily created Paint. It relies on drawCanvas from the current onDraw.
     */
    private void drawBackgroundBars() {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
        }
        for (int i = 0; i < levelMax; i++) {
            double levelPercent = (float) i / levelMax;
            if (levelPercent < 0.1) {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[0]));
            } else if (levelPercent < 0.2) {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[1]));
            } else if (levelPercent < 0.3) {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[2]));
            } else if (levelPercent < 0.4) {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[3]));
            } else if (levelPercent < 0.5) {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[4]));
            } else if (levelPercent < 0.6) {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[5]));
            } else if (levelPercent < 0.7) {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[6]));
            } else if (levelPercent < 0.8) {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[7]));
            } else if (levelPercent < 0.9) {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[8]));
            } else {
                backgroundPaint.setColor(Color.parseColor(levelDarkColors[9]));
            }
            drawCanvas.drawRect(0, viewHeight - (barGap + barHeight) * i - barGap, 0 + viewWidth, viewHeight - (barGap + barHeight) * i, backgroundPaint);
        }
    }

}
