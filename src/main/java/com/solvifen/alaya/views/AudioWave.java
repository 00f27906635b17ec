/*
 * Draws a recording visualizer: a stretched background bitmap, guide lines, a scrolling stereo
 * waveform built from levels pushed in through onLeftLevel and onRightLevel, a horizontal bar
 * meter per channel with a slowly falling peak marker, the elapsed time, and a numbered countdown
 * before recording. start() marks the view running and either starts a Timer that lowers index
 * every 800 ms until it hits 0, or sets index to 0 at once. Each draw checks index: at 0 it draws
 * the waveform and asks for another frame 30 ms later, above 0 it shows the countdown icon. The
 * level lists are shared between the level callbacks, trimming and reset, which lock on the view;
 * reset() stops drawing, clears them and puts index back to 4.
 */
package com.solvifen.alaya.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.torbelio.record.R;
import com.solvifen.alaya.util.BitmapUtil;
import com.solvifen.alaya.util.DateTimeUtils;
import com.solvifen.alaya.util.DensityUtil;
import com.solvifen.audio.core.SwissRecordDevice;
import com.solvifen.swiss.dsp.DeviceConnector;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @desc: 声音波动图
 */
public class AudioWave extends WaveFormData {


    @Override
    public void setTimerListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    /**
     * Inset taken twice off the waveform's height band, once for each side of the centre line.
     */
    private float padding = DensityUtil.dpToPx(2);
    private Paint waveLinePaint;
    private Paint centerLinePaint;
    /**
     * Added to sampleSpacing, so each waveform column sits sampleSpacing + lineGap pixels from its
     * neighbour.
     */
    private int lineGap = DensityUtil.dpToPx(1);
    private Paint barPaint;
    private Paint bgPaint;
    private Paint textPaint;
    private int sampleSpacing = DensityUtil.dpToPx(3);
    /**
     * Divides the half width to set how many samples each channel keeps; for example with a 540 px
     * half width and 9 px here, the lists are trimmed below 60 entries.
     */
    private int sampleStep = DensityUtil.dpToPx(3);
    private final ArrayList<Float> leftLevelsHigh = new ArrayList<>();
    private final ArrayList<Float> leftLevelsLow = new ArrayList<>();
    private final ArrayList<Float> rightLevelsHigh = new ArrayList<>();
    private final ArrayList<Float> rightLevelsLow = new ArrayList<>();
    /**
     * The countdown starts here because the Timer fires at once with delay 0: ticks at 0, 800,
     * 1600 and 2400 ms give 3, 2, 1, 0, so icons 3 to 1 show and recording begins after about 2.4
     * s.
     */
    private int initialIndex = 4;
    private int index = initialIndex;
    private int tickSize = DensityUtil.dpToPx(10);
    private int barWidth;
    private int barGap;
    private float scale;
    private int specWidth;
    /**
     * Multiplies the mapped level when turning it into a bar count, together with the width-based
     * scale.
     */
    private float amplitudeFactor = 7f / 9;
    private int frameCounter = 0;
    private TimerListener timerListener;
    private float leftPeak = 0;
    private float rightPeak = 0;
    /**
     * Bars per side at full scale; also the divisor for bar colour, so bar i is yellow from i = 30
     * (30/42 > 0.7) and red from i = 34 (34/42 > 0.8).
     */
    private static final int defaultBars = 42;
    private int maxBars = defaultBars;
    private Paint horLinePaint;
    private Timer countdownTimer;
    /**
     * true 倒计时中
     */
    public static boolean countingDown;

    private boolean showTimeProgress = true;
    private AudioType audioType = AudioType.AUDIO_RECORD;

    public enum AudioType {
        SCREEN_RECORD(1),
        AUDIO_RECORD(2);

        AudioType(int type) {
            this.type = type;
        }

        private int type;

        /**
         * Instance method; any code other than 1 or 2 falls back to AUDIO_RECORD.
         */
        public AudioType fromValue(int type) {
            switch (type) {
                case 1: {
                    return SCREEN_RECORD;
                }
                case 2: {
                    return AUDIO_RECORD;
                }
                default: {
                    return AUDIO_RECORD;
                }
            }
        }
    }

    private Bitmap bgBitmap;

    private int height;
    private int width;
    private int bottom;
    private int top;
    /**
     * Read with index - 1, so only index values 1 to 3 pick an icon.
     */
    private int[] timerIconIds = {
            R.drawable.icon_timer_index_1,
            R.drawable.icon_timer_index_2,
            R.drawable.icon_timer_index_3,
    };
    /**
     * Left edge of the time text, fixed on the first draw and kept afterwards.
     */
    private float textX = 0f;
    private Paint scalePaint;
    private Paint tipPaint;

    /**
     * Sets the inherited paused flag; pausing drops all buffered levels so the waveform starts
     * empty on return.
     */
    public void setBackground(boolean isBack) {
        paused = isBack;
        if (paused) {
            rightLevelsHigh.clear();
            rightLevelsLow.clear();
            leftLevelsLow.clear();
            leftLevelsHigh.clear();
        }
    }

    @Override
    public void setShowTimeProgress(boolean showTimeProgress) {
        this.showTimeProgress = showTimeProgress;
    }

    public void setAudioType(AudioType audioType) {
        this.audioType = audioType;
        postInvalidate();
    }

    public AudioWave(Context context) {
        this(context, null);
    }

    public AudioWave(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Clears the shared countdown flag, which belongs to the class rather than this view.
     */
    public AudioWave(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        countingDown = false;
        initPaints();
    }

    /**
     * The background bitmap is decoded once here and stretched to the content rectangle on every
     * draw.
     */
    private void initPaints() {
        waveLinePaint = createPaint(getResources().getColor(R.color.record_audio_waveform_line), DensityUtil.dpToPx(1));
        centerLinePaint = createPaint(getResources().getColor(R.color.record_audio_waveform_line), DensityUtil.dpToPx(2));
        barPaint = createPaint(getResources().getColor(R.color.white), DensityUtil.dpToPx(2));
        bgPaint = new Paint();
        textPaint = createPaint(getResources().getColor(R.color.white), 4f);
        textPaint.setTextSize(DensityUtil.dpToPx(30));
        textPaint.setTextAlign(Paint.Align.CENTER);
        scalePaint = createPaint(getResources().getColor(R.color.record_audio_waveform_text), DensityUtil.dpToPx(1));
        scalePaint.setTextSize(DensityUtil.dpToPx(10));
        scalePaint.setTextAlign(Paint.Align.CENTER);
        horLinePaint = createPaint(getResources().getColor(R.color.record_audio_hor_line), DensityUtil.dpToPx(1));
        horLinePaint.setTextSize(DensityUtil.dpToPx(10));
        horLinePaint.setTextAlign(Paint.Align.CENTER);
        tipPaint = createPaint(getResources().getColor(R.color.color_screen_record_text), DensityUtil.dpToPx(1));
        tipPaint.setTextSize(DensityUtil.dpToPx(12));
        tipPaint.setTextAlign(Paint.Align.CENTER);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = getHeight();
        options.outWidth = getWidth();
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_frequency, options);
    }

    /**
     * Without the time progress no countdown runs: index goes straight to 0 and the listener is
     * told at once, so drawContent goes directly to the waveform.
     */
    @Override
    public void start(int monoRate, int channel) {
        super.start(monoRate, channel);
        isRunning = true;
        initRect();
        if (showTimeProgress) {
            startCountdown();
        } else {
            index = 0;
            if (timerListener != null)
                timerListener.onTick();
        }
        postInvalidate();
    }

    /**
     * Any earlier timer is cancelled so two timers never lower index together.
     */
    private void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        final Timer timer = new Timer();
        countdownTimer = timer;
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                index--;
                postInvalidate();
                // At 0 the recording start time is stamped and handed to DeviceConnector before
                // the listener fires, then the timer cancels itself.
                if (index <= 0) {
                    SwissRecordDevice.startTime = SystemClock.elapsedRealtime();
                    DeviceConnector.getInstance().setPosition(SwissRecordDevice.startTime);
                    if (timerListener != null)
                        timerListener.onTick();
                    timer.cancel();
                    // countdownTimer is cleared only if it still points at this timer, so a newer
                    // countdown started meanwhile is not dropped.
                    if (countdownTimer == timer) {
                        countdownTimer = null;
                    }
                }
            }
        }, 0, 800);
    }

    private boolean isRunning;
    private RectF viewRect;

    private void initRect() {
        // Built once from the measured size; later calls keep the first rectangle.
        if (viewRect != null) return;
        float specWidth = getMeasuredWidth();
        float specHeight = getMeasuredHeight();
        viewRect = new RectF(0, 0, specWidth, specHeight);
    }

    private Paint createPaint(int color, float strokeWidth) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    /**
     * Layer order matters: background first, then guide lines, centre line, waveform or countdown,
     * time, and bars on top.
     */
    private void drawContent(Canvas canvas) {
        top = getPaddingTop();
        bottom = getMeasuredHeight() - getPaddingBottom();
        width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        initRect();
        RectF rectF = new RectF(0, 0, width, height);
        canvas.drawBitmap(bgBitmap, null, rectF, bgPaint);
        drawScale(canvas);
        drawCenterLine(canvas);
        if (isRunning && getIndex() == 0) {
            countingDown = false;
            drawLevels(canvas);
            // Keeps a redraw about every 30 ms while recording; the loop ends once isRunning is
            // false or index is above 0, because this call is then skipped.
            postDelayed(this::invalidateView, 30);
        }
        if (isRunning && getIndex() > 0) {
            countingDown = true;
            drawCountdownIcon(canvas);
        }
        drawTime(canvas);
        drawBars(canvas);
    }

    private void invalidateView() {
        postInvalidate();
    }

    /**
     * The icon is decoded and scaled on each frame, one fifth of the view width, centred in the
     * view.
     */
    private void drawCountdownIcon(Canvas canvas) {
        if (index > 0 && index < 4) {
            Bitmap countDown = BitmapFactory.decodeResource(getResources(), timerIconIds[index - 1]);
            Bitmap countDownB = BitmapUtil.scaleToWidth(countDown, getWidth() / 5);
            canvas.drawBitmap(countDownB, getWidth() / 2 - countDownB.getWidth() / 2, getHeight() / 2 - countDownB.getHeight() / 2, textPaint);
        }
    }

    /**
     * textX is pinned to the left edge of the first string. Drawing centred at textX plus the
     * current half width keeps that left edge in place, so the text does not shift as digit widths
     * change; it sits at 7/8 of the content height.
     */
    private void drawTime(Canvas canvas) {
        String strTime = DateTimeUtils.formatClockWithMillis((long) dataTime);
        float textLength = textPaint.measureText(strTime) / 2;
        if (textX == 0) {
            textX = getWidth() / 2f - textLength;
        }
        canvas.drawText(strTime, textX + textLength, height * 7 / 8f, textPaint);
    }

    /**
     * scale stays 1 unless half the width is under 126 px. For a 200 px width, scale = 100/126 ≈
     * 0.79, bars = 2 * 33 = 66, slot = 200/66 = 3, so barGap 1 and barWidth 2; for 1080 px, scale
     * 1, bars 84, slot 12, gap 6, width 6.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        scale = 1;
        if (126 > specWidth / 2) {
            scale = specWidth / 2f / 126;
        }
        // Only a zero width gives a zero scale; bar sizes then keep their old values.
        if (scale == 0) return;

        int bars = 2 * (int) (defaultBars * scale);
        int defaultBarWidth = specWidth / bars;
        barGap = defaultBarWidth / 2;
        barWidth = defaultBarWidth - barGap;
    }

    private void drawBars(Canvas canvas) {
        drawLeftBars(canvas);
        drawRightBars(canvas);
    }

    /**
     * Bars grow leftwards from 2 dp left of the centre, each slot barWidth + barGap wide.
     */
    private void drawLeftBars(Canvas canvas) {
        int stopX = specWidth / 2 - DensityUtil.dpToPx(2);
        int amplitude = channelLevels[0];
        // Levels below 45 are divided by 5; from 45 up, the excess is added in full, so 40 maps to
        // 8 but 60 maps to 12 + 15 = 27, which at scale 1 times 7/9 gives 21 bars, capped at
        // maxBars.
        if (amplitude < 45) {
            amplitude /= 5;
        } else {
            amplitude = amplitude / 5 + amplitude - 45;
        }
        int barsToDraw = (int) (amplitude * scale * amplitudeFactor);
        if (barsToDraw > maxBars) barsToDraw = maxBars;
        // The bars fill a 10 dp band that ends 4 dp above the guide line at one seventh of the
        // height.
        int top = getHeight() / 7 - DensityUtil.dpToPx(4);
        int bottom = top - DensityUtil.dpToPx(10);
        for (int i = 0; i < barsToDraw; i++) {
            double v = (i / (defaultBars * 1f));
            if (v > 0.8) {
                barPaint.setColor(Color.parseColor("#FFFF0042"));
            } else if (v > 0.7) {
                barPaint.setColor(Color.parseColor("#FFFFD300"));
            } else {
                barPaint.setColor(getResources().getColor(R.color.white));
            }
            canvas.drawRect(
                    stopX - (barWidth + barGap) * i - barWidth,
                    bottom,
                    stopX - (barWidth + barGap) * i,
                    top, barPaint
            );
        }
        // The peak jumps up to a higher bar count at once but falls by only 0.3 bars per frame, so
        // it trails behind a drop in level.
        if (barsToDraw >= leftPeak) {
            leftPeak = barsToDraw;
        } else {
            leftPeak -= 0.3f;
        }
        // The peak marker is one barGap wide, 16 dp tall, and placed at the fractional bar
        // position of the peak.
        if (leftPeak != 0) {
            int top0 = getHeight() / 7 - DensityUtil.dpToPx(2);
            int bottom0 = top0 - DensityUtil.dpToPx(16);
            barPaint.setColor(Color.parseColor("#66FC0B4B"));
            canvas.drawRect(
                    stopX - (barWidth + barGap) * leftPeak,
                    bottom0,
                    stopX - (barWidth + barGap) * leftPeak + barGap,
                    top0,
                    barPaint
            );
        }
    }

    /**
     * Mirror of drawLeftBars for channel 1, growing rightwards from 2 dp right of the centre with
     * the same mapping, colours and peak decay.
     */
    private void drawRightBars(Canvas canvas) {
        int startX = specWidth / 2 + DensityUtil.dpToPx(2);
        int amplitude = channelLevels[1];
        int barsToDraw;
        if (amplitude < 45) {
            barsToDraw = amplitude / 5;
        } else {
            barsToDraw = amplitude / 5 + amplitude - 45;
        }
        barsToDraw = (int) (barsToDraw * scale * amplitudeFactor);
        if (barsToDraw > maxBars) barsToDraw = maxBars;
        int top = getHeight() / 7 - DensityUtil.dpToPx(4);
        int bottom = top - DensityUtil.dpToPx(10);
        for (int i = 0; i < barsToDraw; i++) {
            double v = (i / (defaultBars * 1f));
            if (v > 0.8) {
                barPaint.setColor(Color.parseColor("#FFFF0042"));
            } else if (v > 0.7) {
                barPaint.setColor(Color.parseColor("#FFFFD300"));
            } else {
                barPaint.setColor(getResources().getColor(R.color.white));
            }
            canvas.drawRect(
                    startX + (barWidth + barGap) * i,
                    bottom,
                    startX + (barWidth + barGap) * i + barWidth,
                    top,
                    barPaint
            );
        }
        if (barsToDraw >= rightPeak) {
            rightPeak = barsToDraw;
        } else {
            rightPeak -= 0.3f;
        }
        if (rightPeak != 0) {
            int top0 = getHeight() / 7 - DensityUtil.dpToPx(2);
            int bottom0 = top0 - DensityUtil.dpToPx(16);
            barPaint.setColor(Color.parseColor("#66FC0B4B"));
            // The marker spans barGap to the left of the peak position, mirroring the left marker.
            canvas.drawRect(
                    startX + (barWidth + barGap) * rightPeak - barGap,
                    bottom0,
                    startX + (barWidth + barGap) * rightPeak,
                    top0,
                    barPaint
            );
        }
    }


    /**
     * Screen recording shows only the bar meters, not the waveform.
     */
    private void drawLevels(Canvas canvas) {
        //屏幕录制只显示音量，不显示曲线
        if (audioType == AudioType.SCREEN_RECORD) return;
        drawLeftLines(canvas);
        drawRightLines(canvas);
    }

    /**
     * Nothing is drawn until both lists hold data; they are read up to the shorter length, so an
     * unpaired newest entry waits for its partner.
     */
    private void drawLeftLines(Canvas canvas) {
        if (leftLevelsHigh == null
                || leftLevelsHigh.size() == 0
                || leftLevelsLow == null
                || leftLevelsLow.size() == 0) {
            return;
        }
        float totalWidth = this.width / 2f;
        // Integer arithmetic places the centre line at 3/7 of the content height; samples are
        // scaled by a band of 2/7 of the height less both paddings.
        float centerline = height * 3 / 7;
        final float totalHeight = height * 2f / 7 - padding * 2;
        float teWidth = totalWidth;
        // An odd half width, such as 540.5, is cut by one to 539.5 before trimming and placing
        // columns.
        if (teWidth % 2 != 0) {
            totalWidth = teWidth - 1;
        }
        //画笔数量得按照要画的宽度重新定义一下，免得超出显示范围
        trimLeftLevels(totalWidth);
        //设置从第几个点开始画,index表示波动最前的线是从第几个点开始的
        int index = Math.min(leftLevelsHigh.size(), leftLevelsLow.size());
        // The loop walks from newest to oldest, starting at the centre and stepping left; with
        // index >= 5 as the test, entries 0 to 3 are never drawn, and clearing isRunning stops it
        // mid-frame.
        while (index >= 5 && isRunning) {
            if (--index < 0) {
                return;
            }
            float vHigh = (leftLevelsHigh.get(index)) * totalHeight;
            float vLow = (leftLevelsLow.get(index)) * totalHeight;
            // Values between -1 and 1 are pushed out to ±1 so a quiet sample still draws a visible
            // 2 px column; the high value is capped at the band height and the low one at its
            // negative.
            if (vHigh >= 0 && vHigh < 1) {
                vHigh = 1;
            } else if (vHigh > -1 && vHigh < 0) {
                vHigh = -1;
            } else if (vHigh > totalHeight) {
                vHigh = totalHeight;
            }
            if (vLow >= 0 && vLow < 1) {
                vLow = 1;
            } else if (vLow > -1 && vLow < 0) {
                vLow = -1;
            } else if (vLow < -totalHeight) {
                vLow = -totalHeight;
            }
            float top = centerline - vHigh;
            float bottom = centerline - vLow;
            // With sampleSpacing 9 and lineGap 3, a 540 centre puts the newest column at 531 and
            // the next at 519.
            totalWidth -= sampleSpacing;
            float x = totalWidth;
            totalWidth -= lineGap;
            drawSegment(canvas, waveLinePaint, x, top, x, bottom);
        }
    }

    /**
     * Removes from the front, so the oldest samples go first until the count is below totalWidth /
     * sampleStep; locked so it cannot run while a callback is appending.
     */
    private synchronized void trimLeftLevels(float totalWidth) {
        while (leftLevelsHigh.size() >= (totalWidth / sampleStep)) {
            leftLevelsHigh.remove(0);
        }
        while (leftLevelsLow.size() >= (totalWidth / sampleStep)) {
            leftLevelsLow.remove(0);
        }
    }

    /**
     * Same steps as drawLeftLines for the right channel, except columns step rightwards from the
     * centre.
     */
    private void drawRightLines(Canvas canvas) {
        if (rightLevelsHigh == null
                || rightLevelsHigh.size() == 0
                || rightLevelsLow == null
                || rightLevelsLow.size() == 0) {
            return;
        }
        float totalWidth = this.width / 2f;
        float centerline = height * 3 / 7;
        final float totalHeight = height * 2f / 7 - padding * 2;
        float teWidth = totalWidth;
        if (teWidth % 2 != 0) {
            totalWidth = teWidth - 1;
        }
        trimRightLevels(totalWidth);
        int index = Math.min(rightLevelsHigh.size(), rightLevelsLow.size());
        while (index >= 5 && isRunning) {
            if (--index < 0) {
                return;
            }
            float vHigh = (rightLevelsHigh.get(index)) * totalHeight;
            float vLow = (rightLevelsLow.get(index)) * totalHeight;
            if (vHigh >= 0 && vHigh < 1) {
                vHigh = 1;
            } else if (vHigh > -1 && vHigh < 0) {
                vHigh = -1;
            } else if (vHigh > totalHeight) {
                vHigh = totalHeight;
            }
            if (vLow >= 0 && vLow < 1) {
                vLow = 1;
            } else if (vLow > -1 && vLow < 0) {
                vLow = -1;
            } else if (vLow < -totalHeight) {
                vLow = -totalHeight;
            }
            float top = centerline - vHigh;
            float bottom = centerline - vLow;
            // Spacing and gap are added before drawing, so the newest right column sits one full
            // step right of the centre.
            totalWidth = totalWidth + sampleSpacing + lineGap;
            float x = totalWidth;
            drawSegment(canvas, waveLinePaint, x, top, x, bottom);
        }
    }

    private synchronized void trimRightLevels(float totalWidth) {
        while (rightLevelsHigh.size() >= (totalWidth / sampleStep)) {
            rightLevelsHigh.remove(0);
        }
        while (rightLevelsLow.size() >= (totalWidth / sampleStep)) {
            rightLevelsLow.remove(0);
        }
    }

    /**
     * Skips drawing when the paint or canvas is null.
     */
    private synchronized void drawSegment(Canvas canvas, Paint paint, float x0, float y0, float x1, float y1) {
        if (paint == null || canvas == null) {
            return;
        }
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    /**
     * Guide lines run at 1/7 and 5/7 of the height. Screen recording draws them full width with a
     * centred tip text; audio recording insets them 10 px and adds a line at 3/7, the waveform's
     * centre line.
     */
    private void drawScale(Canvas canvas) {
        if (scalePaint == null) return;
        int w = getWidth();
        int h = getHeight();
        float[] pts = null;
        if (audioType == AudioType.SCREEN_RECORD) {
            pts = new float[]{0, h / 7, w, h / 7, 0, h * 5 / 7, w, h * 5 / 7};
            canvas.drawText(getResources().getString(R.string.str_screen_record_tip), w / 2, h / 2, tipPaint);
        } else {
            pts = new float[]{10, h / 7, w - 10, h / 7, 10, h * 5 / 7, w - 10, h * 5 / 7};
            float[] pts0 = new float[]{10, h * 3 / 7, w - 10, h * 3 / 7};
            canvas.drawLines(pts0, horLinePaint);
        }
        canvas.drawLines(pts, scalePaint);
    }

    /**
     * A vertical line at the content centre running from 42 dp above the upper guide to the lower
     * guide; not drawn for screen recording.
     */
    private void drawCenterLine(Canvas canvas) {
        if (centerLinePaint == null) return;
        if (audioType == AudioType.SCREEN_RECORD) return;
        float centerX = width / 2;
        canvas.drawLine(centerX, height / 7 - DensityUtil.dpToPx(42), centerX, height * 5 / 7, centerLinePaint);
    }


    /**
     * The high and low lists are appended together under the view's lock so they stay paired; the
     * draw loop only reads up to the shorter one.
     */
    @Override
    public synchronized void onLeftLevel(float peakTovalley, float valleyToPeak) {
        leftLevelsHigh.add(peakTovalley);
        leftLevelsLow.add(valleyToPeak);
    }

    @Override
    public synchronized void onRightLevel(float peakTovalley, float valleyToPeak) {
        rightLevelsHigh.add(peakTovalley);
        rightLevelsLow.add(valleyToPeak);
    }

    /**
     * 重置AudioWave
     */
    @Override
    public void reset() {
        super.reset();
        isRunning = false;
        synchronized (this) {
            leftLevelsHigh.clear();
            leftLevelsLow.clear();
            rightLevelsHigh.clear();
            rightLevelsLow.clear();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (channelLevels != null) {
            channelLevels[1] = 0;
            channelLevels[0] = 0;
            rightPeak = 0;
            leftPeak = 0;
        }
        setIndex(initialIndex);
        countingDown = false;
        postInvalidate();
    }

    @Override
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
