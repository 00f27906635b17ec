/*
 * Draws a multi-band gain panel and lets the user drag vertical thumbs to set each band between
 * -12 and +12. onMeasure computes all geometry once from the view width, scaled from a 351-unit
 * design width, into shared rect and coordinate lists; onDraw only paints from them. Touch
 * handling selects the thumbs under the finger on down, moves them on a vertical drag or jumps
 * them to a tap on up. It then converts thumb positions back to values and reports changes through
 * OnSeekListener. setSeekProgress runs the reverse mapping. Six slots exist, but slot 0's track
 * and thumb are not painted.
 */
package com.torbelio.library.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvifen.audiowow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数调整界面控件
 */
public class ParamAdjustView extends View {
    /**
     * onDraw uses the mic labels only when this equals MODE_MIC; any other value selects the
     * speaker labels.
     */
    private int paramType = MODE_MIC;//麦克风模式and 音箱模式
    public static final int MODE_MIC = 0;
    public static final int MODE_SPEAKER = 2;
    private OnSeekListener seekListener;
    //图片资源，画笔
    private Bitmap sliderBitmap;
    private Paint paint;

    //控件宽高
    private float width = -1;
    private float height = -1;

    //间隔
    private float padding;
    private float textSize;
    private float labelTextSize;

    //坐标位置
    private float[] plusLabelPos;//+12的坐标
    private float[] zeroLabelPos;//0的坐标位置
    private float[] minusLabelPos;//-12的坐标
    /**
     * One text anchor per gain label, five in all, matching the five label resources below.
     */
    private float[][] labelPositions = new float[5][];//竖向不同频率的坐标
    /**
     * Seven horizontal lines, each stored as {x0, y0, x1, y1}, the form drawLines takes.
     */
    private List<float[]> gridLines; //背景线坐标集合

    //滑动条
    private List<RectF> sliderBounds;
    private List<RectF> thumbRects;
    /**
     * Each boolean[1] is a mutable holder for the "selected" state of one slot, set on touch down.
     */
    private List<boolean[]> selectedFlags;
    /**
     * The current value per slot, nominally -12..12. The listener receives this same array.
     */
    private int[] seekProgress = new int[6];

    /**
     * Index i here is drawn at labelPositions[i].
     */
    private int[] micGainLabels = new int[]{R.string.str_mic_band1_gain, R.string.str_mic_band2_gain, R.string.str_mic_band3_gain, R.string.str_mic_band4_gain, R.string.str_mic_band5_gain};
    private int[] speakerGainLabels = new int[]{R.string.str_spk_band1_gain, R.string.str_spk_band2_gain, R.string.str_spk_band3_gain, R.string.str_spk_band4_gain, R.string.str_spk_band5_gain};

    /**
     * Set once the finger moves 10 px or more on either axis from the down point; if it is still
     * false at up, the gesture counts as a tap.
     */
    private boolean dragging = false;
    private float touchDownX;
    private float touchDownY;

    /**
     * Arrays shorter than six are ignored entirely, and only the first six entries are used. The
     * thumb update is posted so that it runs on the UI thread after a short delay.
     */
    public void setSeekProgress(int[] progress) {
        if (progress.length < 6) {
            return;
        }
        seekProgress[0] = progress[0];
        seekProgress[1] = progress[1];
        seekProgress[2] = progress[2];
        seekProgress[3] = progress[3];
        seekProgress[4] = progress[4];
        seekProgress[5] = progress[5];
        postDelayed(() -> updateThumbPositions(), 10);
    }

    /**
     * Maps each value to a thumb position with 0 at the track centre. Worked example at width 351
     * (padding 1, track 8..156, thumb height 20): travel is 156 - 8 - 20 + 2 = 130 and the centred
     * bottom is (156 + 8 + 20) / 2 = 92. Value 12 gives bottom = 92 - 130 * 12 / 25 = 29.6.
     */
    private void updateThumbPositions() {
        for (int i = 0; i < seekProgress.length; i++) {
            int value = seekProgress[i];
            RectF thumb = thumbRects.get(i);
            float tumbHeight = thumb.bottom - thumb.top;
            // Values outside -12..12 pin the thumb to the top or bottom overshoot limit instead of
            // using the formula.
            if (value > 12) {
                thumb.top = sliderBounds.get(i).top - padding;
                thumb.bottom = thumb.top + tumbHeight;
            } else if (value < -12) {
                thumb.bottom = sliderBounds.get(i).bottom + padding;
                thumb.top = thumb.bottom - tumbHeight;
            } else {
                float TotalHeight = sliderBounds.get(i).bottom - sliderBounds.get(i).top - tumbHeight + padding * 2;
                thumb.bottom = (sliderBounds.get(i).bottom + sliderBounds.get(i).top + tumbHeight) / 2.0f - TotalHeight * value / 25.0f;
                thumb.top = thumb.bottom - tumbHeight;
                clampToTrack(i, thumb, tumbHeight);
            }
        }
        invalidate();
    }

    /** Keeps the thumb of band i within its track, padding included. */
    private void clampToTrack(int i, RectF thumb, float height) {
        // Only one side can overflow, because the thumb is shorter than the track plus overshoot.
        // The thumb height is preserved either way.
        if (thumb.bottom > sliderBounds.get(i).bottom + padding) {
            thumb.bottom = sliderBounds.get(i).bottom + padding;
            thumb.top = thumb.bottom - height;
        } else if (thumb.top < sliderBounds.get(i).top - padding) {
            thumb.top = sliderBounds.get(i).top - padding;
            thumb.bottom = thumb.top + height;
        }
    }

    public void setParamType(int paramType) {
        this.paramType = paramType;
        // postInvalidate lets the label set change from a non-UI thread.
        postInvalidate();
    }

    public void setOnSeekProgressBar(OnSeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public ParamAdjustView(Context context) {
        super(context);
        init();
    }

    public ParamAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ParamAdjustView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The list sizes fixed here (7 lines, 6 slots) bound every later loop.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);//抗锯齿
        //初始化背景线
        gridLines = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            gridLines.add(new float[4]);
        }
        //加减12位置坐标
        plusLabelPos = new float[2];
        zeroLabelPos = new float[2];
        minusLabelPos = new float[2];
        //频率坐标
        labelPositions[0] = new float[2];
        labelPositions[1] = new float[2];
        labelPositions[2] = new float[2];
        labelPositions[3] = new float[2];
        labelPositions[4] = new float[2];
        sliderBounds = new ArrayList<>();
        thumbRects = new ArrayList<>();
        selectedFlags = new ArrayList<>();
        //滑动条
        for (int i = 0; i < 6; i++) {
            RectF sliderRect = new RectF();
            sliderBounds.add(sliderRect);
            RectF thumbRect = new RectF();
            thumbRects.add(thumbRect);
            boolean[] selected = new boolean[1];
            selectedFlags.add(selected);
        }
        // Decoded once here and drawn scaled into each thumb rect.
        sliderBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.slider_bg);
    }

    /**
     * Returning false on a down that hits no thumb means the view receives no later events of that
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                touchDownX = event.getX();
                touchDownY = event.getY();
                selectThumbsAt(touchDownX, touchDownY);
                break;
            case MotionEvent.ACTION_MOVE:
                float currentY = event.getY();
                float deltaY = currentY - touchDownY;
                float deltaX = event.getX() - touchDownX;
                // Movement is measured from the down point, not from the previous move, and the
                // thumb is recentred on the current y.
                if (Math.abs(deltaY) >= 10) {
                    dragThumbsTo(currentY);
                }
                if (Math.abs(deltaY) >= 10 || Math.abs(deltaX) >= 10) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap with no drag jumps the selected thumb so that it is centred on the lift
                // point.
                if (!dragging) {
                    centerThumbsAt(event.getY());
                }
                // This runs on every up, whether the gesture was a drag or a tap.
                notifySeekChanged();
                break;
            default:
                break;
        }
        return hasSelection();
    }

    /**
     * Reverses the mapping in updateThumbPositions. With the numbers given there, a bottom of 29.6
     * gives (92 - 29.6) / 130 * 25 = 12. The int cast truncates toward zero, so the extreme
     * overshoot values of ±12.5 become ±12.
     */
    private void notifySeekChanged() {
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.get(i)[0]) {
                RectF thumb = thumbRects.get(i);
                float tumbHeight = thumb.bottom - thumb.top;
                int progress;
                if (seekListener != null) {
                    float TotalHeight = sliderBounds.get(i).bottom - sliderBounds.get(i).top - tumbHeight + padding * 2;
                    progress = (int) (((sliderBounds.get(i).bottom + sliderBounds.get(i).top + tumbHeight) / 2.0f - thumb.bottom) / TotalHeight * 25);
                    // The listener fires only when a selected slot's value actually changed, once
                    // per changed slot.
                    if (seekProgress[i] != progress) {
                        seekProgress[i] = progress;
                        seekListener.onSeek(seekProgress);
                    }
                }
            }
        }
    }

    /**
     * A thumb is hit when x lies within its width widened by padding on each side and y lies
     * anywhere within the track plus the overshoot. Every other slot is deselected.
     */
    private void selectThumbsAt(float x, float y) {
        for (int i = 0; i < selectedFlags.size(); i++) {
            RectF thumb = thumbRects.get(i);
            float bottom = thumb.bottom;
            float top = thumb.top;
            float selectTop = sliderBounds.get(i).top - padding;
            float selectBottom = sliderBounds.get(i).bottom + padding;
            if (thumb.left - padding <= x && thumb.right + padding >= x && selectTop <= y && selectBottom >= y) {
                selectedFlags.get(i)[0] = true;
            } else {
                selectedFlags.get(i)[0] = false;
            }
        }
    }

    /**
     * Uses the same centring and clamping as dragThumbsTo, applied once on lift.
     */
    private void centerThumbsAt(float y) {
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.get(i)[0]) {
                RectF thumb = thumbRects.get(i);
                float height = thumb.bottom - thumb.top;
                float halfHeight = height / 2;
                thumb.top = y - halfHeight;
                thumb.bottom = y + halfHeight;
                clampToTrack(i, thumb, height);
                invalidate();
            }
        }
    }

    private boolean hasSelection() {
        boolean hasSelect = false;
        for (boolean[] selected : selectedFlags) {
            if (selected[0]) {
                hasSelect = true;
            }
        }
        return hasSelect;
    }

    private void dragThumbsTo(float y) {
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.get(i)[0]) {
                RectF thumb = thumbRects.get(i);
                float top = thumb.top;
                float bottom = thumb.bottom;
                float height = bottom - top;
                float halfHeight = height / 2;
                thumb.top = y - halfHeight;
                thumb.bottom = y + halfHeight;
                clampToTrack(i, thumb, height);
                invalidate();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (width != -1 || height != -1) {
            return;
        }
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        padding = width * 1 / 351;
        textSize = width * 10 / 351;
        labelTextSize = width * 12 / 351;
        float itemWidth = 6;
        float marginRight = 2;
        float margin = 8;
        float disWidth = 60;

        for (int i = 0; i < sliderBounds.size(); i++) {
            RectF sliderRect = sliderBounds.get(i);
            // Track i spans design x 60i + 8 to 60i + 14 and y 8 to 156.
            sliderRect.left = width * (disWidth * i + margin) / 351;
            sliderRect.right = width * (disWidth * i + margin + itemWidth) / 351;
            sliderRect.top = width * 8 / 351;
            sliderRect.bottom = width * 156 / 351;
        }

        plusLabelPos[0] = width * 26 / 351;
        plusLabelPos[1] = width * 15 / 351;

        zeroLabelPos[0] = width * 32 / 351;
        zeroLabelPos[1] = width * 82 / 351;

        minusLabelPos[0] = width * 26 / 351;
        minusLabelPos[1] = width * 155 / 351;

        labelPositions[0][0] = width * 58 / 351;
        labelPositions[1][0] = width * 118 / 351;
        labelPositions[2][0] = width * 177 / 351;
        labelPositions[3][0] = width * 234 / 351;
        labelPositions[4][0] = width * 294 / 351;

        labelPositions[0][1] = width * (float) 175.5 / 351;
        labelPositions[1][1] = width * (float) 175.5 / 351;
        labelPositions[2][1] = width * (float) 175.5 / 351;
        labelPositions[3][1] = width * (float) 175.5 / 351;
        labelPositions[4][1] = width * (float) 175.5 / 351;

        // The initial thumbs sit at the track bottom, shifted by padding. Slot 0's thumb is 12
        // units tall and the others are 20.
        for (int i = 0; i < thumbRects.size(); i++) {
            RectF thumb = thumbRects.get(i);
            if (i == 0) {
                thumb.left = width * (margin + 4) / 351;
                thumb.right = width * 36 / 351;
                thumb.top = width * 144 / 351 + padding;
                thumb.bottom = width * 156 / 351 + padding;
            } else {
                thumb.left = width * (disWidth * i + marginRight) / 351;
                thumb.right = width * (disWidth * i + 22) / 351;
                thumb.top = width * 136 / 351 + padding;
                thumb.bottom = width * 156 / 351 + padding;
            }
        }

        // The lines are spaced evenly between start and end. At width 351 that gives start = 8 + 6
        // + 2 = 16, end = 156 - 6 - 2 = 148, and a spacing of 132 / 6 = 22.
        float sliderTop = (thumbRects.get(0).bottom - thumbRects.get(0).top) / 2.0f;
        float start = sliderBounds.get(0).top + sliderTop + padding * 2;
        float end = sliderBounds.get(0).bottom - sliderTop - padding * 2;//背景线
        for (int i = 0; i < gridLines.size(); i++) {
            float[] line = gridLines.get(i);
            line[0] = width * (margin + 64) / 351;
            line[1] = (end - start) * i / (gridLines.size() - 1) + start;
            line[2] = width * 315 / 351;
            line[3] = line[1];
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(padding);
        //draw gridLine
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#424D57"));
        for (float[] lineCoordinates : gridLines) {
            canvas.drawLines(lineCoordinates, paint);
        }
        //滑动条填充
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#131A21"));
        // The loop starts at 1, so slot 0's track is never drawn.
        for (int i = 1; i < sliderBounds.size(); i++) {
            canvas.drawRoundRect(sliderBounds.get(i), 30, 30, paint);
        }
        //以何种风格绘制形状，可选参数STROKE 空心, FILL 实心, FILL_AND_STROKE 前两种的结合。
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#484D59"));
        for (int i = 1; i < sliderBounds.size(); i++) {
            canvas.drawRoundRect(sliderBounds.get(i), 30, 30, paint);
        }
        //绘制频率
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(labelTextSize);
        paint.setColor(Color.parseColor("#667281"));
        paint.setStrokeWidth(padding);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;

        for (int i = 0; i < labelPositions.length; i++) {
            if (paramType == MODE_MIC) {
                // A quarter of the font height is added to the label baseline to lower the text
                // relative to its anchor.
                canvas.drawText(getContext().getResources().getString(micGainLabels[i]), labelPositions[i][0], labelPositions[i][1] + fontHeight / 4.0f, paint);
            } else {
                canvas.drawText(getContext().getResources().getString(speakerGainLabels[i]), labelPositions[i][0], labelPositions[i][1] + fontHeight / 4.0f, paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#667281"));
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);
        fontMetrics = paint.getFontMetrics();
        float TextHeight = fontMetrics.descent - fontMetrics.ascent;
        canvas.drawText("+12dB", plusLabelPos[0], plusLabelPos[1] + TextHeight / 2.0f, paint);
        // The 0dB label is placed midway between the +12 and -12 anchor heights and is not offset
        // by the text height.
        canvas.drawText("0dB", zeroLabelPos[0], (plusLabelPos[1] + minusLabelPos[1]) / 2.0f, paint);
        canvas.drawText("-12dB", minusLabelPos[0], minusLabelPos[1] - TextHeight / 2.0f, paint);
        //滑块
        paint.setColor(Color.parseColor("#FF000000"));
        paint.setStyle(Paint.Style.FILL);
        // Only slots 1..5 get a thumb bitmap, scaled into their rects.
        for (int i = 0; i < thumbRects.size(); i++) {
            RectF thumb = thumbRects.get(i);
            if (i != 0) {
                canvas.drawBitmap(sliderBitmap, null, thumb, paint);
            }
        }
    }

    public interface OnSeekListener {
        void onSeek(int[] progresses);
    }
}
