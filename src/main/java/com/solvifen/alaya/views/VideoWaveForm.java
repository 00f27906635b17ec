/*
 * Draws a two-channel level meter: a left and a right label with a switch icon between them, each
 * flanked by a strip of one-pixel bars built from the per-channel peaks that WaveFormData reports.
 * onLeftLevel and onRightLevel append each smoothed chunk maximum to leftSamples or rightSamples
 * under this object's lock. onDraw takes the same lock to trim each list to what its strip can
 * hold, then draws the newest samples nearest the labels. start sets running and lays out the
 * labels, and only then do labels and bars appear; reset stops drawing and empties both lists. A
 * touch released over the label area is reported to the ItemClickListener.
 */
package com.solvifen.alaya.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.torbelio.record.R;
import com.solvifen.alaya.util.DensityUtil;

import java.util.ArrayList;

/**
 * Registers itself as its own touch listener in initPaints, so callers only supply an
 * ItemClickListener.
 */
public class VideoWaveForm extends WaveFormData implements View.OnTouchListener {

    private int textSize = 16;
    /**
     * Sliding window of chunk maxima, newest last; each value is a 16-bit sample divided by
     * Short.MAX_VALUE in the base class.
     */
    private final ArrayList<Float> leftSamples = new ArrayList<>();
    private final ArrayList<Float> rightSamples = new ArrayList<>();
    /**
     * In the default rotation this lowers the bar scale by amplitudeScale * 4 pixels; for example,
     * a 100-pixel-high strip gives 50 - 4 = 46.
     */
    private float amplitudeScale = 1.0f;
    /**
     * Each bar is barGap pixels wide, and the pen moves centerGap + barGap = 2 pixels per sample,
     * which matches barStep, the per-sample width used when trimming.
     */
    private int centerGap = 1;
    private int barStep = 2;
    private int barGap = 1;
    /**
     * Padded content size, rewritten by drawGrid on each draw; initLayout and the bar drawers use
     * whatever the last draw left here.
     */
    private int height;
    private int width;
    private Paint linePaint;
    /**
     * Set by reset; cleared by start, or by drawGrid after it paints the background lines once.
     */
    private boolean gridDirty;
    private Paint leftTextPaint, rightTextPaint;
    private Paint barPaint;
    private Paint gridPaint;
    private Paint iconPaint;
    /**
     * True from start until reset; while true, each draw also paints labels and bars and schedules
     * another frame.
     */
    private boolean running;
    private RectF leftBgRect, rightBgRect;
    private Paint leftBgPaint, rightBgPaint;
    private float leftTextX, rightTextX;
    private float leftTextY, rightTextY;
    private float iconX, iconY;
    /**
     * X where the right label's text ends; the right strip starts 8 dp past it, and touchRight
     * equals it.
     */
    private float rightTextEnd;
    private Bitmap switchIcon;
    private float touchLeft, touchTop, touchRight, touchBottom;
    /**
     * True only while an ACTION_UP is handled, which is the one case in which setOnTouchInit may
     * fire the click.
     */
    private boolean touchReleased;
    /**
     * Read from resources during field initialization; setText may replace either string.
     */
    private String leftMic = getResources().getString(R.string.record_video_l_mic);
    private String rightMic = getResources().getString(R.string.record_video_r_mic);
    /**
     * A Surface rotation constant; for ROTATION_90 and ROTATION_270 the bars are centered on the
     * bottom edge, with the full height as scale.
     */
    private int rotation;

    private ItemClickListener clickListener;

    public VideoWaveForm(Context context) {
        super(context);
        initView(context);
    }

    public VideoWaveForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoWaveForm(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setItemOnClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Label positions are not recomputed here; the new strings are measured the next time
     * initLayout runs.
     */
    public void setText(String leftText, String rightText) {
        leftMic = leftText;
        rightMic = rightText;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    public void setDisplayRotation(int displayRotation) {
        this.rotation = displayRotation;
    }

    private void initView(Context context) {
        initPaints();
    }

    /**
     * Each paint starts from initLinePaint's fill style, waveform line color and anti-aliasing,
     * then overrides only what differs.
     */
    private void initPaints() {
        leftTextPaint = new Paint();
        initTextPaint(leftTextPaint);
        rightTextPaint = new Paint();
        initTextPaint(rightTextPaint);

        iconPaint = new Paint();
        initLinePaint(iconPaint);

        linePaint = new Paint();
        initLinePaint(linePaint);
        linePaint.setStrokeWidth(6);

        barPaint = new Paint();
        initLinePaint(barPaint);

        gridPaint = new Paint();
        initLinePaint(gridPaint);
        gridPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));

        setFocusable(true);
        setOnTouchListener(this);
    }

    private void initTextPaint(Paint paint) {
        initLinePaint(paint);
        // setFlags replaces every flag set by initLinePaint, leaving anti-aliasing as the only
        // flag.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.record_audio_connect_state_color));
        paint.setTextSize(DensityUtil.spToPx(textSize));
        paint.setStrokeWidth(4);
    }

    /**
     * Sizes the base-class buffers for this format, turns drawing on, skips the background lines,
     * lays out the labels and requests the first frame.
     */
    @Override
    public void start(int rate, int channels) {
        super.start(rate, channels);
        running = true;
        gridDirty = false;
        initLayout();
        invalidate();
    }

    /**
     * Centers the icon and places the labels around it; for example, with width 1000, a 40-pixel
     * icon, a 120-pixel left label and 10 dp = 30 px, iconX = 480 and leftTextX = 480 - 120 - 30 =
     * 330.
     */
    private void initLayout() {
        // The icon is decoded again on each start, so switchIcon is not null after the first
        // start.
        switchIcon = BitmapFactory.decodeResource(getResources(), R.drawable.record_video_switch_channel);
        int iconWidth = switchIcon.getWidth();
        int iconHeight = switchIcon.getHeight();

        Rect leftBounds = new Rect();
        leftTextPaint.getTextBounds(leftMic, 0, leftMic.length(), leftBounds);
        int leftTextLength = leftBounds.width();
        Rect rightBounds = new Rect();
        rightTextPaint.getTextBounds(rightMic, 0, rightMic.length(), rightBounds);
        int rightTextLength = rightBounds.width();

        float leftTextGap = DensityUtil.dpToPx(10);
        float rightTextGap = DensityUtil.dpToPx(8);
        iconX = width / 2f - iconWidth / 2f;
        leftTextX = iconX - leftTextLength - leftTextGap;
        rightTextX = width / 2f + iconWidth / 2f + rightTextGap;
        rightTextEnd = rightTextX + rightTextLength;

        Paint.FontMetricsInt leftFm = leftTextPaint.getFontMetricsInt();
        Paint.FontMetricsInt rightFm = rightTextPaint.getFontMetricsInt();
        iconY = (height / 2f) - (iconHeight / 2f);
        // Sets the baseline so the text's top-to-bottom box is centered; for example, a content
        // height of 100 with top -30 and bottom 8 gives (100 - 8 + 30) / 2 = 61, so the text spans
        // 31 to 69.
        leftTextY = (float) (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - leftFm.bottom - leftFm.top) / 2f;
        rightTextY = (float) (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - rightFm.bottom - rightFm.top) / 2f;

        // The touchable area spans from the left label to the end of the right label
        touchLeft = leftTextX;
        // The touch target covers the full padded height, using the height recorded by the last
        // drawGrid.
        touchTop = getPaddingTop();
        touchBottom = height - getPaddingBottom();
        touchRight = rightTextEnd;
    }

    private void initLeftBackground() {
        // Builds the paint and rect once, then keeps them.
        if (leftBgPaint != null && leftBgRect != null) return;

        leftBgPaint = new Paint();
        initLinePaint(leftBgPaint);
        leftBgPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));
        // The left strip ends 2 * centerGap pixels before the middle of the padded width, and the
        // right strip starts the same distance after it, which leaves a 4-pixel divider.
        float end = ((float) (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2f) - centerGap * 2;
        leftBgRect = new RectF(getPaddingLeft(), getPaddingTop(), end, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    }

    private void initRightBackground() {
        if (rightBgPaint != null && rightBgRect != null) return;

        rightBgPaint = new Paint();
        initLinePaint(rightBgPaint);
        rightBgPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));

        float start = ((float) (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2f) + centerGap * 2;
        rightBgRect = new RectF(start, getPaddingTop(), getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    }

    /**
     * Shared setup for every paint; callers change the color or stroke width afterwards.
     */
    private void initLinePaint(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.record_audio_waveform_line));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderContent(canvas);
    }

    /**
     * Calling invalidate from inside onDraw schedules the next frame, so new samples appear
     * without the audio path invalidating; after reset, only drawGrid runs.
     */
    private void renderContent(Canvas canvas) {
        drawGrid(canvas);
        if (running) {
            drawLabels(canvas);
            drawWaves(canvas);
            invalidate();
        }
    }

    private void drawBackgrounds(Canvas canvas) {
        if (leftBgPaint == null || leftBgRect == null) {
            initLeftBackground();
        }

        if (rightBgPaint == null || rightBgRect == null) {
            initRightBackground();
        }

        if (leftBgPaint != null && leftBgRect != null) {
            canvas.drawRect(leftBgRect, leftBgPaint);
        }

        if (rightBgPaint != null && rightBgRect != null) {
            canvas.drawRect(rightBgRect, rightBgPaint);
        }
    }

    private void drawWaves(Canvas canvas) {
        drawLeftBars(canvas);
        drawRightBars(canvas);
    }

    /**
     * Refreshes width and height before any other drawing, because the layout and bar code read
     * them; when gridDirty is set, it covers the strip with one-pixel vertical lines in the
     * background color.
     */
    private void drawGrid(Canvas canvas) {
        width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (gridDirty) {
            for (int i = 0; i < width; i++) {
                canvas.drawLine(i, getPaddingTop(), i, height, gridPaint);
            }
            gridDirty = false;
        }
    }

    /**
     * Bars run leftwards from 5 dp before the left label, one per sample, newest first.
     */
    private void drawLeftBars(Canvas canvas) {
        if (leftSamples == null || leftSamples.size() == 0) return;

        float end = leftTextX - DensityUtil.dpToPx(5);
        float center = height / 2f;
        float multiple = center - amplitudeScale * 4;
        // For the rotated layouts, bars are centered on the bottom edge, so only their upper half
        // shows inside the strip.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            center = height;
            multiple = center;
        }
        float x = end;
        // Lowers an odd position such as 315 to 314.
        if (x % 2 != 0) {
            x = x - 1;
        }
        // Drop the oldest samples that no longer fit left of the label
        synchronized (this) {
            // Capacity is x / barStep; for example, x = 314 gives 157, so at most 156 samples stay
            // after trimming.
            while (leftSamples.size() >= (x / barStep)) {
                leftSamples.remove(0);
            }
        }

        // Bars are drawn from the newest sample leftwards
        int index = leftSamples.size();
        // Stops once index falls below 5, so indices 0 to 3 are kept but never drawn, and nothing
        // is drawn until five samples exist.
        while (index >= 5 && running) {
            index--;
            if (index < 0) {
                break;
            }
            float level = leftSamples.get(index);
            float offsetY = level * multiple;
            // A level that maps to between 0 and 1 pixel is raised to 1, so silence still draws a
            // 2-pixel line; negative values pass through unchanged.
            if (offsetY < 1 && offsetY >= 0) {
                offsetY = 1;
            }
            float top = center - offsetY;
            float bottom = center + offsetY;

            // The bar occupies [x - centerGap - barGap, x - centerGap], so with x = 314 the first
            // bar spans 312 to 313 and the next one ends at 311.
            float right = x - centerGap;
            x = right - barGap;
            drawBar(canvas, barPaint, x, top, right, bottom);
        }
    }

    private synchronized void drawBar(Canvas canvas, Paint paint, float x, float top, float right, float bottom) {
        if (paint == null || canvas == null) {
            return;
        }
        canvas.drawRect(x, top, right, bottom, paint);
    }

    /**
     * Bars run rightwards from 8 dp past the right label, newest first; for example, width 1000
     * with rightTextEnd 664 and 8 dp = 24 px gives an offset of 688 and 312 pixels available.
     */
    private void drawRightBars(Canvas canvas) {
        if (rightSamples == null || rightSamples.size() == 0) return;
        float offset = rightTextEnd + DensityUtil.dpToPx(8);
        float available = width - offset;
        float center = height / 2f;
        float multiple = height / 2f - amplitudeScale * 4;
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            center = height;
            multiple = center;
        }

        if (available % 2 != 0) {
            available = available - 1;
        }

        // Drop the oldest samples that no longer fit right of the label
        synchronized (this) {
            // Capacity is available / barStep, so 312 pixels keep at most 155 samples.
            while (rightSamples.size() >= (available / barStep)) {
                rightSamples.remove(0);
            }
        }

        // Bars are drawn from the newest sample rightwards, starting after the label
        float x = offset;
        int index = rightSamples.size();
        // As on the left, the four oldest samples are kept but not drawn.
        while (index >= 5 && running) {
            index--;
            if (index < 0) {
                break;
            }
            float level = rightSamples.get(index);
            float offsetY = level * multiple;
            if (offsetY < 1 && offsetY >= 0) {
                offsetY = 1;
            }
            float top = center - offsetY;
            float bottom = center + offsetY;
            float right = (x + centerGap + barGap);
            // In the rotated layouts the top edge is raised by a further offsetY, so these bars
            // reach twice as high above the bottom edge as the left ones.
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                drawBar(canvas, barPaint, x + centerGap, top - offsetY, right, bottom);
            } else {
                drawBar(canvas, barPaint, x + centerGap, top, right, bottom);
            }
            // Moves the pen by centerGap + barGap, so bars sit 2 pixels apart: with an offset of
            // 688, the first bar spans 689 to 690.
            x += centerGap;
            x += barGap;
        }
    }

    /**
     * Redoes the layout when a label or the icon is null, then draws the texts at the baselines
     * from initLayout with the icon between them.
     */
    private void drawLabels(Canvas canvas) {
        if (linePaint == null) return;

        if (leftMic == null || switchIcon == null || rightMic == null) {
            initLayout();
        }
        if (leftMic != null && leftTextPaint != null) {
            canvas.drawText(leftMic, leftTextX, leftTextY, leftTextPaint);
        }
        if (switchIcon != null && iconPaint != null) {
            canvas.drawBitmap(switchIcon, iconX, iconY, iconPaint);
        }
        if (rightMic != null && rightTextPaint != null) {
            canvas.drawText(rightMic, rightTextX, rightTextY, rightTextPaint);
        }
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void setShowTimeProgress(boolean showTime) {

    }

    @Override
    public void setTimerListener(TimerListener l) {

    }

    /**
     * Runs once per processed chunk on the thread that calls feedData; only the smoothed maximum
     * is kept, and this lock matches the trimming in drawLeftBars.
     */
    @Override
    public synchronized void onLeftLevel(float max, float min) {
        super.onLeftLevel(max, min);
        if (leftSamples != null) {
            leftSamples.add(max);
        }
    }

    @Override
    public synchronized void onRightLevel(float max, float min) {
        super.onRightLevel(max, min);
        if (rightSamples != null) {
            rightSamples.add(max);
        }
    }

    /**
     * The base reset releases the audio buffers, so start must run again before feedData has any
     * effect; gridDirty makes the next draw repaint the background lines.
     */
    @Override
    public void reset() {
        super.reset();
        running = false;
        gridDirty = true;

        synchronized (this) {
            if (leftSamples != null) {
                leftSamples.clear();
            }
            if (rightSamples != null) {
                rightSamples.clear();
            }
        }
        invalidate();
    }

    /**
     * Returns true for every event so the gesture keeps arriving here; DOWN and MOVE clear
     * touchReleased, which makes their setOnTouchInit calls do nothing.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchReleased = false;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchReleased = false;
                setOnTouchInit(event);
                break;
            // A cancelled gesture is no release and does not fire the click.
            case MotionEvent.ACTION_CANCEL:
                touchReleased = false;
                break;
            case MotionEvent.ACTION_UP:
                touchReleased = true;
                setOnTouchInit(event);
                break;
        }
        return true;
    }

    /**
     * The click fires only on release inside the inclusive label bounds; for example, with
     * touchLeft 330 and touchRight 664, a release at x = 700 is ignored.
     */
    private void setOnTouchInit(MotionEvent event) {
        if (touchReleased) {
            if (clickListener == null) return;
            if (event.getX() >= touchLeft) {
                if (event.getY() >= touchTop) {
                    if (event.getX() <= touchRight) {
                        if (event.getY() <= touchBottom) {
                            clickListener.onClick();
                        }
                    }
                }
            }
        }
    }

    public interface ItemClickListener {
        void onClick();
    }

}
