/*
 * Draws a recording panel: a header row of two bitmaps around a title that acts as a tap target,
 * then either a countdown ring or a live two-sided bar waveform, with edge gradients that fade the
 * bars out. start() lays out the header and builds the gradients. When time progress is shown, it
 * also starts a Timer thread that advances progress and the countdown index; at index 0 the
 * listener's onTick fires and drawContent switches to the waveform. Level callbacks append samples
 * that the draw pass trims and renders newest-first from the center outward. reset() stops all of
 * this and returns to the idle index.
 */
package com.solvifen.alaya.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbelio.record.R;
import com.solvifen.alaya.util.DensityUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AudioWaveForm extends WaveFormData implements View.OnTouchListener {

    private int width;
    private int height;
    private Paint textPaint;
    private Paint bitmapPaint;
    private Paint centerLinePaint;
    private Paint barPaint;

    private Bitmap lightBitmap;
    private Bitmap moreBitmap;

    /**
     * Radius of the center line's end dots and their inset from the top and bottom; four times it
     * is also subtracted from the bar amplitude scale.
     */
    private float barMaxLength = 14.0F;
    /**
     * Bars are barGap px wide and placed every barInset + barGap = 2 px, which matches barStep
     * used by the trim methods.
     */
    private int barGap = 1;
    private int barInset = 1;
    private int barStep = 2;

    /**
     * Newest sample is last; onLeftLevel/onRightLevel append under this object's lock, and the
     * draw pass removes from the front.
     */
    private final ArrayList<Float> leftLevels = new ArrayList<>();
    private final ArrayList<Float> rightLevels = new ArrayList<>();

    private float lightX;
    private float lightY;
    private String text = "";
    private float textX;
    private float textY;
    private float moreX;
    private float moreY;
    private int textSize = 15;
    private ClickListener itemOnClickListener;
    /**
     * Tap area of the header, filled in by computeLayout; its bottom edge is headerHeight.
     */
    private float clickLeft;
    private float clickRight;
    private float clickTop;
    private boolean running;
    private Paint backgroundPaint;
    private float headerHeight;
    private Paint progressPaint;
    /**
     * Percent of the current countdown step, 0 to 100, advanced by the timer thread.
     */
    private float progress = 0;
    private RectF progressRect;
    private Timer timer;
    private Paint timerPaint;
    /**
     * Index 4 is idle and shows the center line, 3 to 1 show the countdown ring, and 0 shows the
     * waveform with the center line.
     */
    private int defaultIndex = 4;
    private int index = defaultIndex;
    private TimerListener timerListener;
    private boolean stopped;
    private boolean showTimeProgress = true;

    public interface ClickListener {
        void onClick();
    }

    public AudioWaveForm(final Context context) {
        super(context);
        init(context);
    }

    public AudioWaveForm(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioWaveForm(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * A null title makes computeLayout return early and keep the old positions, and drawHeader
     * then skips the text.
     */
    public void setTitle(String text) {
        this.text = text;

        computeLayout();
        postInvalidate();
    }

    @Override
    public void setTimerListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    public void setItemOnClickListener(ClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }

    private void init(final Context context) {
        initPaints();
    }

    private void initPaints() {
        textPaint = new Paint();
        setupTextPaint(textPaint);

        bitmapPaint = new Paint();
        setupPaint(bitmapPaint);

        {
            centerLinePaint = new Paint();
            setupPaint(centerLinePaint);
            centerLinePaint.setStrokeWidth(6);
        }

        barPaint = new Paint();
        setupPaint(barPaint);

        backgroundPaint = new Paint();
        setupPaint(backgroundPaint);
        backgroundPaint.setColor(getResources().getColor(R.color.record_audio_waveform_bg));

        progressPaint = new Paint();
        setupPaint(progressPaint);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(DensityUtil.dpToPx(2));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        timerPaint = new Paint();
        setupPaint(timerPaint);
        timerPaint.setStyle(Paint.Style.FILL);
        timerPaint.setAntiAlias(true);
        timerPaint.setTextSize(DensityUtil.dpToPx(80));
        timerPaint.setTextAlign(Paint.Align.CENTER);


        setOnTouchListener(this);
    }

    private void setupTextPaint(final Paint paint) {
        setupPaint(paint);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.record_audio_connect_state_color));
        paint.setTextSize(DensityUtil.spToPx(textSize));
    }

    @Override
    public void start(int sampleRate, int frameSize) {
        super.start(sampleRate, frameSize);

        running = true;
        stopped = false;

        computeLayout();

        prepareLeftGradient();
        prepareRightGradient();

        if (showTimeProgress) {
            startTimer();
        } else {
            index = 0;
            if (timerListener != null) {
                timerListener.onTick();
            }
        }

        postInvalidate();
    }

    /**
     * Drops the index by one before the first tick, so from 4 the ring shows 3, 2, 1; called again
     * without reset() it continues from the current index. The task runs every 9 ms, so 100 ticks
     * (about 900 ms) fill one ring and lower the index once more. An earlier timer is cancelled
     * first so only the new one keeps ticking.
     */
    private void startTimer() {
        index -= 1;
        if (progressRect == null) {
            progressRect = new RectF();
        }
        if (timer != null) {
            timer.cancel();
        }
        final Timer countdownTimer = new Timer();
        timer = countdownTimer;
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                progress += 1;

                postInvalidate();

                if (progress >= 100) {
                    progress = 0;
                    index -= 1;
                    if (index <= 0) {
                        if (timerListener != null) {
                            timerListener.onTick();
                        }
                        // Cancels the captured timer rather than the field, which a later start()
                        // may have replaced; the field is cleared only if it still refers to this
                        // timer.
                        countdownTimer.cancel();
                        if (timer == countdownTimer) {
                            timer = null;
                        }
                    }
                    setIndex(index);
                }
            }
        }, 0, 9);
    }

    @Override
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void setShowTimeProgress(boolean show) {
        showTimeProgress = show;
    }

    /**
     * Centers the icon–title–icon group within width. allWith adds both bitmap widths, the text
     * width and two 10 dp gaps. Example: width 1000, bitmaps 40 px wide, text 200 px, 10 dp = 30
     * px: allWith 340, lightX 330, textX 400, moreX 630, and the group ends at 670. Bitmaps are
     * decoded again on every call.
     */
    private void computeLayout() {
        if (text == null) {
            return;
        }
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        int wordWidth = rect.width();
        lightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.record_audio_light_bt);
        moreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.record_audio_more_bt);
        int bitmapWidth = lightBitmap.getWidth();
        int bitmapHeight = lightBitmap.getHeight();
        int bitmapWidth2 = moreBitmap.getWidth();
        int bitmapHeight2 = moreBitmap.getHeight();
        float maginLeftAndRight = DensityUtil.dpToPx(20);
        float allWith = bitmapWidth + wordWidth + bitmapWidth2 + maginLeftAndRight;
        lightX = width / 2.0F - allWith / 2;
        textX = lightX + bitmapWidth + DensityUtil.dpToPx(10);
        moreX = textX + wordWidth + DensityUtil.dpToPx(10);

        clickLeft = lightX;
        clickRight = lightX + allWith;
        clickTop = getPaddingTop();

        headerHeight = DensityUtil.dpToPx(30);
        float header2 = headerHeight / 2;
        Paint.FontMetricsInt fontMetrictsInt = textPaint.getFontMetricsInt();
        lightY = header2 - bitmapHeight / 2.0F;
        // Baseline that centers the glyph box between clickTop and headerHeight: the box midpoint
        // is baseline + (top + bottom) / 2, so solving for the baseline subtracts both metrics.
        textY = (clickTop + headerHeight - fontMetrictsInt.bottom - fontMetrictsInt.top) / 2;
        moreY = header2 - bitmapHeight2 / 2.0F;
    }

    private Paint leftBgPaint2;
    private RectF leftBgRect2;

    /**
     * Returns early once built, so later size changes keep the first geometry. The shader goes
     * from opaque background color at the left padding to transparent just left of the center, so
     * the oldest bars, which lie farthest out, fade into the background.
     */
    private void prepareLeftGradient() {
        if (leftBgPaint2 != null && leftBgRect2 != null) {
            return;
        }
        leftBgPaint2 = new Paint();
        setupPaint(leftBgPaint2);
        leftBgPaint2.setColor(getResources().getColor(R.color.record_audio_waveform_bg));
        float x0 = getPaddingLeft();
        float y0 = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / 2.0F;
        float x1 = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2.0F - barInset * 2.0F;
        float y1 = y0;
        int color0 = getResources().getColor(R.color.record_audio_waveform_bg);
        int color1 = getResources().getColor(R.color.transparent);
        LinearGradient linearGradient0 = new LinearGradient(x0, y0, x1, y1, color0, color1, Shader.TileMode.MIRROR);
        leftBgPaint2.setShader(linearGradient0);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = x1;
        float bottom = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        leftBgRect2 = new RectF(left, top, right, bottom);
    }

    private Paint rightBgPaint2;
    private RectF rightBgRect2;

    /**
     * Mirror of the left gradient: opaque at the right content edge, transparent just right of the
     * center.
     */
    private void prepareRightGradient() {
        if (rightBgPaint2 != null && rightBgRect2 != null) {
            return;
        }
        rightBgPaint2 = new Paint();
        setupPaint(rightBgPaint2);
        rightBgPaint2.setColor(getResources().getColor(R.color.record_audio_waveform_bg));
        float x0 = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        float y0 = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / 2.0F;
        float x1 = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / 2.0F + barInset * 2.0F;
        float y1 = y0;
        int color0 = getResources().getColor(R.color.record_audio_waveform_bg);
        int color1 = getResources().getColor(R.color.transparent);
        LinearGradient linearGradient0 = new LinearGradient(x0, y0, x1, y1, color0, color1, Shader.TileMode.MIRROR);
        rightBgPaint2.setShader(linearGradient0);
        float left = x1;
        float top = getPaddingTop();
        float right = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        float bottom = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        rightBgRect2 = new RectF(left, top, right, bottom);
    }


    /**
     * Shared defaults of fill style, waveform color, anti-aliasing and a 4 px stroke; callers
     * override color, style or stroke afterwards.
     */
    private void setupPaint(final Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.record_audio_waveform_line));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        drawContent(canvas);
    }

    /**
     * Bars are drawn before the edge gradients so the gradients cover and fade them, and the ring
     * is drawn last, on top. While recording, the 20 ms re-post keeps the bars animating at up to
     * 50 frames a second until running is false or the index leaves 0.
     */
    private void drawContent(final Canvas canvas) {
        drawHeader(canvas);

        if (getIndex() == 4 || getIndex() == 0) {
            drawCenterLine(canvas);
        }

        if (running && getIndex() == 0) {
            drawWaveforms(canvas);
            this.postInvalidateDelayed(20);
        }

        drawBackground(canvas);

        if (running && getIndex() > 0) {
            drawTimerRing(canvas);
        }

    }

    /**
     * The ring fills the height from 25 dp below the header to 25 dp above the bottom and is
     * centered horizontally. The arc starts at 3 o'clock and sweeps progress × 3.6 degrees, so
     * progress 25 gives 90°. The digit's baseline is moved by half of ascent + descent so the
     * glyphs sit on the ring's vertical center.
     */
    private void drawTimerRing(final Canvas canvas) {
        float y0 = headerHeight + DensityUtil.dpToPx(25);
        float y1 = height - DensityUtil.dpToPx(25);
        float x0 = width / 2.0F;
        float r = (y1 - y0) / 2;
        float x1 = width / 2.0F + r;
        progressRect.set(x0 - r, y0, x1, y1);
        canvas.drawArc(progressRect, 0, progress * 360 / 100, false, progressPaint);
        float h = (y1 + y0) / 2 - (timerPaint.descent() + timerPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(getIndex()), width / 2.0F, h, timerPaint);
    }

    /**
     * Refreshes the content size, without padding, on every draw. The first draw with a nonzero
     * content width counts as a change from the initial 0 and triggers the layout.
     */
    private void drawHeader(final Canvas canvas) {
        int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        boolean widthChanged = contentWidth != width;
        width = contentWidth;
        height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        if (widthChanged || lightBitmap == null || text == null || moreBitmap == null) {
            computeLayout();
        }
        if (lightBitmap != null && bitmapPaint != null) {
            canvas.drawBitmap(lightBitmap, lightX, lightY, bitmapPaint);
        }
        if (text != null && textPaint != null) {
            canvas.drawText(text, textX, textY, textPaint);
        }
        if (moreBitmap != null && bitmapPaint != null) {
            canvas.drawBitmap(moreBitmap, moreX, moreY, bitmapPaint);
        }
    }

    /**
     * Builds the gradients lazily in case the view is drawn before start().
     */
    private void drawBackground(final Canvas canvas) {
        if (leftBgPaint2 == null || leftBgRect2 == null) {
            prepareLeftGradient();
        }

        if (rightBgPaint2 == null || rightBgRect2 == null) {
            prepareRightGradient();
        }

        if (leftBgPaint2 != null && leftBgRect2 != null) {
            canvas.drawRect(leftBgRect2, leftBgPaint2);
        }

        if (rightBgPaint2 != null && rightBgRect2 != null) {
            canvas.drawRect(rightBgRect2, rightBgPaint2);
        }
    }

    private void drawWaveforms(final Canvas canvas) {
        drawLeftBars(canvas);
        drawRightBars(canvas);
    }

    /**
     * Bars run leftward from the center, newest first, on a 2 px pitch. Height is the sample times
     * half the area below the header minus 4 × barMaxLength, centered between the header and the
     * bottom. The loop ends after drawing entry 4, so entries 0 to 3 are kept but never drawn.
     */
    private void drawLeftBars(final Canvas canvas) {
        if (leftLevels == null || leftLevels.size() == 0) {
            return;
        }

        float centerX0 = width / 2.0F;
        float centerY0 = (height + headerHeight) / 2;
        float start = (height - headerHeight) / 2 - barMaxLength * 4;
        // Odd center values shift one pixel left, e.g. width 722 gives 361 → 360.
        if (centerX0 % 2 != 0) {
            centerX0 -= 1;
        }
        // With the center at 360 and barStep 2, fewer than 180 samples remain, one per 2 px slot
        // between the center and the left edge.
        trimLeftLevels(centerX0);

        int index = leftLevels.size();

        while (index >= 5 && running) {
            --index;
            if (index < 0) {
                return;
            }
            float mag = leftLevels.get(index) * start;
            // Near-silent non-negative samples still draw a 2 px-tall bar; negative values pass
            // through unchanged.
            if (mag >= 0 && mag < 1) {
                mag = 1;
            }
            drawBar(canvas, barPaint, centerX0 - barInset - barGap, centerY0 - mag,
                    centerX0 - barInset, centerY0 + mag);
            centerX0 -= barInset + barGap;

        }
    }

    /**
     * Synchronized on this object like onLeftLevel, so removals from the front and appends do not
     * interleave; the oldest samples go first.
     */
    private synchronized void trimLeftLevels(final float d) {
        while (leftLevels.size() >= d / barStep) {
            leftLevels.remove(0);
        }
    }

    private synchronized void drawBar(final Canvas canvas, final Paint paint, final float left, final float top,
                                      final float right, final float bottom) {
        if (paint == null || canvas == null) {
            return;
        }

        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Mirrors drawLeftBars toward the right edge. The odd-value adjustment is applied only to the
     * trim limit, not to the drawing start at centerX0.
     */
    private void drawRightBars(final Canvas canvas) {
        if (rightLevels == null || rightLevels.size() == 0) {
            return;
        }
        float centerX0 = width / 2.0F;
        float centerX1 = width - centerX0;
        float centerY0 = (height + headerHeight) / 2;
        float start = (height - headerHeight) / 2 - barMaxLength * 4;
        centerX1 = centerX1 % 2 != 0 ? centerX1 - 1 : centerX1;
        trimRightLevels(centerX1);
        int index = rightLevels.size();

        while (index >= 5 && running) {
            --index;
            if (index < 0) {
                return;
            }
            float mag = rightLevels.get(index) * start;
            if (mag >= 0 && mag < 1) {
                mag = 1;
            }
            drawBar(canvas, barPaint, centerX0 + barInset, centerY0 - mag,
                    centerX0 + barInset + barGap, centerY0 + mag);
            centerX0 = centerX0 + barInset + barGap;
        }
    }

    private synchronized void trimRightLevels(float d) {
        while (rightLevels.size() >= d / barStep) {
            rightLevels.remove(0);
        }
    }

    /**
     * width / 2 is integer division before the float assignment, so width 721 gives 360. Each end
     * dot is centered 2 × barMaxLength from the end and has radius barMaxLength, so its inner edge
     * meets the end of the line.
     */
    private void drawCenterLine(final Canvas canvas) {
        if (centerLinePaint == null) {
            return;
        }

        float center = width / 2;
        canvas.drawLine(center, barMaxLength + headerHeight, center, height - barMaxLength, centerLinePaint);
        canvas.drawCircle(center, barMaxLength * 2 + headerHeight, barMaxLength, centerLinePaint);
        canvas.drawCircle(center, height - (barMaxLength * 2), barMaxLength, centerLinePaint);
    }


    @Override
    public synchronized void onLeftLevel(final float max, final float min) {
        super.onLeftLevel(max, min);

        if (leftLevels != null) {
            leftLevels.add(max);
        }
    }

    @Override
    public synchronized void onRightLevel(final float max, final float min) {
        super.onRightLevel(max, min);

        if (rightLevels != null) {
            rightLevels.add(max);
        }
    }

    @Override
    public void reset() {
        super.reset();
        running = false;
        stopped = true;
        if (leftLevels != null) {
            leftLevels.clear();
        }
        if (rightLevels != null) {
            rightLevels.clear();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        progress = 0;
        setIndex(defaultIndex);
        postInvalidate();
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * True only while ACTION_UP is being handled; setOnTouchInit ignores every other event.
     */
    private boolean touchReleased;

    /**
     * Consumes every event. A click fires only on ACTION_UP, not on down, move or cancel.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchReleased = false;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchReleased = false;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_UP:
                touchReleased = true;
                setOnTouchInit(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                touchReleased = false;
                setOnTouchInit(event);
                break;
        }

        return true;
    }

    /**
     * Hit test in view coordinates: x from clickLeft to clickRight, y from clickTop to
     * headerHeight. All of these are 0 until computeLayout has run.
     */
    private void setOnTouchInit(MotionEvent event) {
        if (!touchReleased) {
            return;
        }
        if (itemOnClickListener == null) {
            return;
        }

        if (event.getX() >= clickLeft && event.getY() >= clickTop && event.getX() <= clickRight && event.getY() <= headerHeight) {
            itemOnClickListener.onClick();
        }
    }


}
