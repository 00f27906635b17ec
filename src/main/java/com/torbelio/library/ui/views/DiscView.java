/*
 * Draws a four-position rotary selector: a fixed knob bitmap, a highlight bitmap rotated to the
 * current angle clockwise from twelve o'clock, a tick and a label 0 to 3 at 0, 45, 90 and 135
 * degrees, and an optional title below. selectedAngle holds the committed stop and dragAngle the
 * live offset of a drag; drawKnob snaps their sum and hands it to setSelectedPos, which updates
 * selectedIndex and, when no drag is in progress, vibrates and reports a changed index to the
 * listener. onTouchEvent turns a drag into a signed angle through calculateAngle and rounds to the
 * nearest stop on release, while a tap selects the stop nearest the tap's direction. setSelected
 * changes the stop without vibration or callback.
 */
package com.torbelio.library.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.solvifen.alaya.util.DensityUtil;
import com.solvifen.audiowow.R;

import java.io.InputStream;

public class DiscView extends View {
    public static final String TAG = "DiscView";
    private Bitmap knobBitmap;
    private Bitmap highlightKnobBitmap;
    private Paint linePaint;
    private Paint titlePaint;
    private int tickLength = DensityUtil.dpToPx(4);
    private Paint textPaint;
    private Paint selectedTextPaint;
    private Paint bitmapPaint;
    /**
     * Committed stop angle; after a touch ends, or setSelected with index 0 to 3, it is one of 0,
     * 45, 90 or 135.
     */
    private int selectedAngle;
    /**
     * Signed degrees from the DOWN point to the latest MOVE point around the center, reset to 0 on
     * DOWN and on release.
     */
    private int dragAngle;
    /**
     * Set on DOWN and cleared on UP or CANCEL; while set, setSelectedPos holds back vibration and
     * callbacks.
     */
    private boolean isDragging;
    /**
     * Set once a MOVE strays more than 10 px from the DOWN point on either axis; it decides drag
     * versus tap on release.
     */
    private boolean hasMoved;
    private PaintFlagsDrawFilter drawFilter;
    private int width;
    private int height;
    /**
     * Index drawn highlighted; lastIndex is the index last reported, so any difference triggers
     * the next report.
     */
    private int selectedIndex;
    private int lastIndex;
    private boolean pendingCalibration = false;
    /**
     * Cleared on DOWN and before each move, then set by the next calculateAngle call. 1 is
     * clockwise on screen and -1 is counterclockwise.
     */
    private int rotationDirection = 0;//顺时针或逆时针
    private OnCalibrationListener calibrationListener;
    private String title;
    private Vibrator vibrator;
    private int radius;
    private int innerRadius;

    public DiscView(Context context) {
        this(context, null);
    }

    public DiscView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        initPaints();
    }

    /**
     * Reads the title from index 0 of the DiscView styleable; a missing attribute leaves it null,
     * which drawTitle skips.
     */
    public DiscView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DiscView, defStyleAttr, 0);
        title = typedArray.getString(0);
        typedArray.recycle();
        initPaints();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drawing treats the view as a square of the shorter side anchored at the top-left, with
        // every center at width / 2 and height / 2 of that square.
        width = height = Math.min(h, w);
        radius = width / 2 - DensityUtil.dpToPx(7);
        innerRadius = radius - DensityUtil.dpToPx(5);
    }

    public void initPaints() {
        linePaint = new Paint();
        linePaint.setStrokeWidth(DensityUtil.dpToPx(1));
        linePaint.setColor(Color.parseColor("#FF667281"));
        titlePaint = new Paint();
        titlePaint.setTextSize(DensityUtil.dpToPx(11));
        titlePaint.setColor(Color.parseColor("#FF667281"));
        textPaint = new Paint();
        textPaint.setTextSize(DensityUtil.dpToPx(9));
        textPaint.setColor(Color.parseColor("#FF667281"));
        selectedTextPaint = new Paint();
        selectedTextPaint.setTextSize(DensityUtil.dpToPx(9));
        selectedTextPaint.setColor(Color.parseColor("#FF20D9FA"));
        // Selected labels get a glow: a blurred shadow in the text's own color with no offset.
        selectedTextPaint.setShadowLayer(12f, 0, 0, Color.parseColor("#FF20D9FA"));
        bitmapPaint = new Paint();
        drawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Both knob bitmaps are decoded once here; drawing uses their sizes to place ticks and the
        // rotation pivot.
        knobBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.btn_knob);
        highlightKnobBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.btn_knob1);
    }

    /**
     * Maps a snapped angle to its index; any angle between stops leaves selectedIndex unchanged,
     * so 60 keeps the previous index. Because drawKnob calls this on every frame, the vibration
     * and callback for a drag come on the first draw after release, when isDragging is false.
     */
    void setSelectedPos(int angle) {
        switch (angle) {
            case 45:
                selectedIndex = 1;
                break;
            case 90:
                selectedIndex = 2;
                break;
            case 135:
                selectedIndex = 3;
                break;
            case 0:
                selectedIndex = 0;
                break;
            default:
                break;
        }
        if (lastIndex != selectedIndex && !isDragging) {
            vibrator.vibrate(30);
            lastIndex = selectedIndex;
            if (calibrationListener != null) {
                calibrationListener.onIndexSelected(getId(), selectedIndex);
            }
        }
    }

    /**
     * lastIndex is set to match so the next draw neither vibrates nor calls the listener; an index
     * outside 0..3 changes selectedIndex but leaves selectedAngle. postInvalidate lets this be
     * called off the UI thread.
     */
    public void setSelected(int index) {
        selectedIndex = index;
        lastIndex = selectedIndex;
        switch (selectedIndex) {
            case 0:
                selectedAngle = 0;
                break;
            case 1:
                selectedAngle = 45;
                break;
            case 2:
                selectedAngle = 90;
                break;
            case 3:
                selectedAngle = 135;
                break;
            default:
                break;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The knob is drawn first so ticks and labels sit over it; drawKnob also updates
        // selectedIndex, which the label paints read right after.
        drawKnob(canvas);
        drawTicksAndLabels(canvas);
        drawTitle(canvas);
    }

    private void drawTicksAndLabels(Canvas canvas) {
        canvas.save();
        // Ticks start 1 dp above the top of the vertically centered knob bitmap and run tickLength
        // upward; four 45-degree turns place them at 0, 45, 90 and 135 degrees clockwise from
        // twelve o'clock, and save/restore undoes the turns.
        int bitmapHeight = knobBitmap.getHeight();
        int startY = (height - bitmapHeight) / 2 - DensityUtil.dpToPx(1);
        for (int i = 0; i < 4; i++) {
            canvas.drawLine(width / 2f, startY, width / 2f, startY - tickLength, linePaint);
            canvas.rotate(45, width / 2f, height / 2f);
        }
        canvas.restore();
        String sampleLabel = String.valueOf(0);
        int textWidth = (int) titlePaint.measureText(sampleLabel);
        // commonValue is the distance from the center to the label baseline above the top tick;
        // dividing by 1.41 approximates multiplying by cos 45 to put labels 1 and 3 on the
        // diagonals. Example: width 200, knob 160 high, density 1: startY 19, baseline 13,
        // commonValue 87, so label 1 lands near (161.7, 38.3) before the textWidth / 2.5 nudge.
        float commonValue = width / 2f - (startY - tickLength - DensityUtil.dpToPx(2));
        canvas.drawText(String.valueOf(0), width / 2f - textWidth / 2.5f, startY - tickLength - DensityUtil.dpToPx(2), selectedIndex == 0 ? selectedTextPaint : textPaint);
        canvas.drawText(String.valueOf(1), width / 2f + commonValue / 1.41f, width / 2f - commonValue / 1.41f + textWidth / 2.5f, selectedIndex == 1 ? selectedTextPaint : textPaint);
        canvas.drawText(String.valueOf(2), width / 2f + commonValue, width / 2f + textWidth / 2.5f, selectedIndex == 2 ? selectedTextPaint : textPaint);
        canvas.drawText(String.valueOf(3), width / 2f + commonValue / 1.4f, width / 2f + commonValue / 1.4f + textWidth / 2.5f, selectedIndex == 3 ? selectedTextPaint : textPaint);
    }

    private void drawTitle(Canvas canvas) {
        if (title == null) {
            return;
        }
        // Centered horizontally with its baseline 2 dp above the bottom edge.
        float titleWidth = titlePaint.measureText(title);
        canvas.drawText(title, (width - titleWidth) / 2 + 1, height - DensityUtil.dpToPx(2), titlePaint);
    }

    private void drawKnob(Canvas canvas) {
        // Both bitmaps are positioned with the highlight bitmap's size, centering them in the
        // square.
        int bitmapWidth = highlightKnobBitmap.getWidth();
        int bitmapHeight = highlightKnobBitmap.getHeight();
        canvas.setDrawFilter(drawFilter);
        Matrix m = new Matrix();//canvas里图像处理
        m.setTranslate(width / 2 - bitmapWidth / 2, height / 2 - bitmapHeight / 2);//坐标中心点
        canvas.drawBitmap(knobBitmap, m, bitmapPaint);
        // The live angle is snapped before use, so the highlight sticks to a stop within 5 degrees
        // of it and stays within 0..135.
        setSelectedPos(snapToIndexAngle(selectedAngle + dragAngle));
        // preRotate applies the rotation in bitmap coordinates before the translation, so the
        // pivot is the bitmap's own center.
        m.preRotate(snapToIndexAngle(selectedAngle + dragAngle), bitmapWidth / 2, bitmapHeight / 2);
        canvas.drawBitmap(highlightKnobBitmap, m, bitmapPaint);
    }

    private float downX = 0;
    private float downY = 0;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // DOWN starts a new gesture: its point is the reference for every later angle, and the
            // drag offset and direction are cleared.
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                downX = event.getX();
                downY = event.getY();
                dragAngle = 0;
                rotationDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // The 10 px dead zone keeps small jitter from counting as a drag.
                if (Math.abs(moveX - downX) > 10f
                        || Math.abs(downY - moveY) > 10f) {
                    hasMoved = true;
                    //计算位移角度
                    rotationDirection = 0;
                    // Clearing the direction lets calculateAngle pick it afresh from this point,
                    // so a drag can swing back past the DOWN direction; the angle is measured from
                    // the DOWN point each time, not accumulated.
                    dragAngle = (int) calculateAngle(new Point(width / 2, height / 2),
                            new Point((int) downX, (int) downY),
                            new Point((int) moveX, (int) moveY));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A real drag commits the sum and rounds it to the nearest stop: 45 plus a drag of
                // 60 gives 105, which becomes 90.
                if (isDragging && hasMoved) {
                    isDragging = false;
                    hasMoved = false;
                    selectedAngle = selectedAngle + dragAngle;
                    selectedAngle = angleToIndexAngle(selectedAngle);
                    dragAngle = 0;
                    invalidate();
                } else {
                    if (isDragging) {
                        isDragging = false;
                        hasMoved = false;
                        // A tap measures from a point just above the center, twelve o'clock, to
                        // the DOWN point: a tap right of center gives +90 and selects 90, one left
                        // of center gives −90, which rounds to 0.
                        float tapAngle = calculateAngle(new Point(width / 2, height / 2),
                                new Point(width / 2, height / 2 - 1),
                                new Point((int) downX, (int) downY));
                        selectedAngle = angleToIndexAngle((int) tapAngle);
                        Log.e(TAG, "onTouchEvent: lastAngle === " + selectedAngle);
                        dragAngle = 0;
                        invalidate();
                    }
                }
                break;
        }
        // Every event is consumed, so the view receives the whole gesture.
        return true;
    }

    //以圆心为基准计算角度
    public float calculateAngle(Point centerPoint, Point startPoint, Point endPoint) {
        // The law of cosines gives the unsigned angle at the center between center→start and
        // center→end: cos = (ac² + bc² − ab²) / (2·ac·bc).
        float distanceX_A_C = startPoint.x - centerPoint.x;
        float distanceY_A_C = startPoint.y - centerPoint.y;
        float distanceX_B_C = endPoint.x - centerPoint.x;
        float distanceY_B_C = endPoint.y - centerPoint.y;
        float distanceX_A_B = endPoint.x - startPoint.x;
        float distanceY_A_B = endPoint.y - startPoint.y;
        float dis_a_b_2 = distanceX_A_B * distanceX_A_B + distanceY_A_B * distanceY_A_B;
        float dis_a_c_2 = distanceX_A_C * distanceX_A_C + distanceY_A_C * distanceY_A_C;
        float dis_b_c_2 = distanceX_B_C * distanceX_B_C + distanceY_B_C * distanceY_B_C;
        // The sign of the 2D cross product sets the direction; with y pointing down, positive is
        // clockwise on screen. Example: center (100,100), start (100,50), end (150,100): cross
        // 2500, so clockwise; squared lengths 2500, 2500 and 5000 give cos 0 and +90 degrees.
        if (rotationDirection == 0) {
            rotationDirection = (startPoint.x - centerPoint.x) * (endPoint.y - centerPoint.y)
                    - (startPoint.y - centerPoint.y) * (endPoint.x - centerPoint.x) > 0 ? 1 : -1;
        }
        double cosValue = (dis_a_c_2 + dis_b_c_2 - dis_a_b_2) / (2 * Math.sqrt(dis_a_c_2) * Math.sqrt(dis_b_c_2));
        // Clamping keeps float rounding from pushing cos outside acos's domain. If either point is
        // the center the denominator is zero and the result is NaN, which the callers' int cast
        // turns into 0.
        if (cosValue > 1) {
            cosValue = 1;
        } else if (cosValue < -1) {
            cosValue = -1;
        }
        double arcDue = Math.acos(cosValue);
        // acos yields 0 to 180, so results lie between −180 and 180.
        return (float) (rotationDirection == 1 ? Math.toDegrees(arcDue) : -Math.toDegrees(arcDue));
    }

    public void setOnCalibrationListener(OnCalibrationListener l) {
        calibrationListener = l;
    }

    /**
     * Receives the view id and the new index 0 to 3 when a changed index reaches a draw while no
     * drag is in progress.
     */
    public interface OnCalibrationListener {
        void onIndexSelected(int viewId, int index);
    }

    private Bitmap loadBitmap(int drawableResId) {
        InputStream is = getResources().openRawResource(drawableResId);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeStream(is, null, opt);
    }

    /**
     * Clamps to 0..135, then snaps to a stop when near one (below 5, 41 to 49, 86 to 94, above
     * 130); other angles pass through, so 47 becomes 45 and 60 stays 60.
     */
    private int snapToIndexAngle(int angle) {
        if (angle < 0) {
            angle = 0;
        } else if (angle > 135) {
            angle = 135;
        }
        if (angle < 5) {
            angle = 0;
        } else if (angle > 40 && angle < 50) {
            angle = 45;
        } else if (angle > 85 && angle < 95) {
            angle = 90;
        } else if (angle > 130) {
            angle = 135;
        }
        return angle;
    }

    /**
     * Rounds to the nearest stop with cuts at 25, 70 and 115; anything below 25, negatives
     * included, becomes 0 and anything from 115 up becomes 135, so −30 gives 0 and 200 gives 135.
     */
    private int angleToIndexAngle(int angle) {
        if (angle < 25) {
            angle = 0;
        } else if (angle < 70) {
            angle = 45;
        } else if (angle < 115) {
            angle = 90;
        } else {
            angle = 135;
        }
        return angle;
    }
}
