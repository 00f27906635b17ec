/*
 * Overlays the camera preview with a tap-to-focus indicator, an exposure slider and pinch zoom,
 * for one camera or a dual-camera preview with two focus slots chosen by the engine's focused
 * position (0 primary, 1 secondary). onTouchEvent records taps, locks or unlocks focus and
 * auto-exposure through the Camera2Engine and Camera2Settings, and reports zoom and exposure
 * changes through FocusListener. onDraw then places the indicator and refreshes the hit boxes that
 * the next touch is tested against. A handler message 1, posted 3 seconds after a gesture, hides
 * indicators whose auto-exposure is running. setCameraView and refreshCameraOptions must run
 * before touches or drawing, since those paths dereference the view and engine and need the zoom
 * and exposure ranges.
 */
package com.torbelio.cameraview.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.solvifen.alaya.util.DensityUtil;
import com.torbelio.cameraview.CameraOptions;
import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.R;
import com.torbelio.cameraview.Camera2Settings;
import com.torbelio.cameraview.engine.Camera2Engine;
import com.torbelio.cameraview.preview.CameraPreview;
import com.torbelio.library.utils.TrackingReporter;

public class FocusLayout extends View {
    public static final String TAG = "FocusLayout";

    private Paint squarePaint;

    private Paint linePaint;

    private Paint iconPaint;

    /**
     * Decoded from resources on the first draw that needs it and reused afterwards, as is
     * exposureBitmap.
     */
    private Bitmap focusBitmap;

    private Bitmap exposureBitmap;

    /**
     * Receives zoom values clamped to 0..maxZoom from pinches and exposure corrections clamped to
     * the camera's bounds; the bounds and finger arrays passed by this class are always freshly
     * allocated and left empty.
     */
    public interface FocusListener {
        void onZoomChanged(float newValue, PointF[] fingers);

        void onExposureChanged(float newValue, float[] bounds, PointF[] fingers);
    }

    private FocusListener focusListener;

    private CameraView cameraView;

    private Camera2Engine cameraEngine;

    /**
     * Half the length of the exposure slider track, 48dp, set by refreshCameraOptions; the icon
     * moves between centerY minus and plus this value.
     */
    private float focusRadius;

    private float exposureIconX; //点击后曝光图标初始x坐标

    private float exposureIconY; //点击后曝光图标初始y坐标

    private float primaryLeft; //第一个Focus外框矩形左边界

    private float primaryRight; //第一个Focus外框矩形右边界

    private float primaryTop; //第一个Focus外框矩形上边界

    private float primaryBottom; //第一个Focus外框矩形下边界

    private float secondaryLeft; //第二个Focus外框矩形左边界

    private float secondaryRight; //第二个Focus外框矩形右边界

    private float secondaryTop; //第二个Focus外框矩形上边界

    private float secondaryBottom; //第二个Focus外框矩形下边界

    private float exposureLeft; //曝光图标触摸区域左边界

    private float exposureRight; //曝光图标触摸区域右边界

    private float exposureTop; //曝光图标触摸区域上边界

    private float exposureBottom; //曝光图标触摸区域下边界

    private float dragMinY; //曝光拖动范围的最小y坐标

    private float dragMaxY; //曝光拖动范围的最大y坐标

    /**
     * Base that a pinch adds its delta to: read from the camera when the second finger lands and
     * set to the last pinched value when a finger lifts.
     */
    private float zoomBase = 0.0F;

    private float currentZoom = 0.0F;

    private float minZoom = 0.0F;

    private float maxZoom = 0.0F;

    /**
     * Zoom read in refreshCameraOptions; the hide timeout copies it back into zoomBase.
     */
    private float startZoom;

    /**
     * Set by updateFocusPosition when the slots swap and cleared at the end of the next onDraw, so
     * that draw does not overwrite the swapped coordinates with the last touch-down point.
     */
    private boolean swapPending;

    private boolean touchOnExposure; //点击是否落在了曝光图标上

    private float primaryFocusX; //第一个聚焦的图标位置x坐标

    private float primaryFocusY; //第一个聚焦的图标位置y坐标

    private float secondaryFocusX; //第二个聚焦的图标位置x坐标

    private float secondaryFocusY; //第二个聚焦的图标位置y坐标

    private float downX; //按下x坐标

    private float downY; //按下y坐标

    private float exposureDragScale; //曝光滚动的长度(最小值到最大值)

    /**
     * Distance from the touch-down y to the icon's y, kept during a drag so the icon keeps its
     * distance from the finger instead of jumping its centre to it.
     */
    private float exposureTouchOffset;

    private float exposureCorrection = 0.0F; //手动调节的曝光值

    /**
     * Correction read in refreshCameraOptions, restored by the hide timeout and zeroed by
     * resetExposure.
     */
    private float startExposure;

    private float minExposure = 0.0F;

    private float maxExposure = 0.0F;

    private float exposureRange = 0.0F; //曝光上下限差值

    private float initialPinchSpan; //双指缩放的初始两点间距

    private int lineGap;

    int downIntX = 0; //点击x坐标

    /**
     * While true and auto-exposure runs at its point, the primary indicator is not drawn; a tap-up
     * sets it false to show the indicator, and the timeout or resetFocus sets it back to true.
     */
    private boolean primaryAvailable = true; //第一个聚焦是否可用

    private boolean secondaryAvailable = true; //第二个聚焦是否可用

    private boolean pendingHide; //是否隐藏

    /**
     * Master switch for onDraw: set on a tap-up and cleared when a second finger lands, so no
     * indicator is drawn during a pinch.
     */
    private boolean focusVisible;

    /**
     * Set when a move strays 10px or more horizontally from the down point; a moved gesture places
     * no indicator on lift.
     */
    private boolean moved; //是否有滑动

    /**
     * 2 while a second pointer is down, which enables pinch zoom in handleZoomDrag; 0 after a
     * finger lifts.
     */
    private int mode = 0;

    private boolean zoomGesture = false;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each slot whose point has auto-exposure running is marked available, which hides its
            // indicator on the next draw, while slots with auto-exposure locked keep their red
            // square; zoom base and exposure slider return to the values read by
            // refreshCameraOptions.
            if (msg.what == 1) {
                if (cameraView.isDualCamera()) {
                    if (cameraEngine.isAutoExposureEnabledAt(cameraEngine.getPositionAt(new PointF(primaryFocusX, primaryFocusY)))) {
                        setFocusReady(0);
                    }
                    if (cameraEngine.isAutoExposureEnabledAt(cameraEngine.getPositionAt(new PointF(secondaryFocusX, secondaryFocusY)))) {
                        setFocusReady(1);
                    }
                } else if (cameraEngine.isAutoExposureEnabled()) {
                    setFocusReady(0);
                }
                zoomBase = startZoom;
                exposureCorrection = startExposure;
                postInvalidate();
            }
        }
    };


    public FocusLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public FocusLayout(Context context) {
        this(context, null);
    }

    public FocusLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
        // The engine is cast to Camera2Engine, so the camera view must be running that engine or
        // this throws ClassCastException; touch and draw paths use this cached reference.
        cameraEngine = (Camera2Engine) this.cameraView.getCameraEngine();
    }

    /**
     * Sets a {@link FocusListener} to be notified when a
     * gesture that should trigger actions is performed.
     *
     * @param listener the listener
     */
    public void setOnFocusListener(FocusListener listener) {
        focusListener = listener;
    }

    private void initPaints() {
        squarePaint = new Paint();
        configurePaint(squarePaint);
        squarePaint.setStyle(Paint.Style.STROKE);
        squarePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint = new Paint();
        configurePaint(linePaint);
        iconPaint = new Paint();
        configurePaint(iconPaint);
    }

    /**
     * All three paints start white, filled and anti-aliased with a 4px stroke; squarePaint is then
     * switched to a round-capped stroke.
     */
    private void configurePaint(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4.0F);
    }

    public void refreshCameraOptions() {
        // Returns without change while no camera view or options exist. Zoom is treated as a 0 to
        // 1 range here, exposure bounds come from the options, and exposureRange feeds the
        // drag-to-correction mapping in handleExposureDrag.
        if (cameraView == null) {
            return;
        }
        CameraOptions options = cameraView.getCameraOptions();
        if (options == null) {
            return;
        }
        minZoom = 0.0F;
        maxZoom = 1.0F;
        zoomBase = cameraView.getZoom();
        startZoom = zoomBase;
        focusRadius = DensityUtil.dpToPx(48);
        lineGap = DensityUtil.dpToPx(3);
        minExposure = options.getExposureCorrectionMinValue();
        maxExposure = options.getExposureCorrectionMaxValue();
        exposureCorrection = cameraView.getExposureCorrection();
        startExposure = exposureCorrection;
        exposureRange = maxExposure - minExposure;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a tap-up sets focusVisible.
        if (focusVisible) {
            // While auto-exposure runs at the focused slot, that slot's point follows the last
            // touch-down; a touch on the exposure icon and the first draw after a swap keep the
            // old point.
            if (!touchOnExposure && !swapPending && cameraEngine.isAutoExposureEnabledAt(cameraEngine.getFocusedPosition())) {
                if (cameraView.isDualCamera() && cameraEngine.getFocusedPosition() == 1) {
                    secondaryFocusX = this.downX;
                    secondaryFocusY = this.downY;
                } else {
                    primaryFocusX = this.downX;
                    primaryFocusY = this.downY;
                }
            }
            // In dual mode each slot is drawn when its point is set (the origin means unset) and
            // either its flag is down while it is the focused slot or auto-exposure is locked at
            // its point, so a locked point stays after the timeout; an undrawn slot gets a zero
            // hit box that only the origin can hit.
            if (cameraView.isDualCamera()) {
                if ((primaryFocusX != 0.0F || primaryFocusY != 0.0F) && ((!primaryAvailable && cameraEngine.getFocusedPosition() == 0) || !cameraEngine.isAutoExposureEnabledAt(cameraEngine.getPositionAt(new PointF(primaryFocusX, primaryFocusY))))) {
                    drawFocusIndicator(canvas, primaryFocusX, primaryFocusY, cameraEngine.isAutoExposureEnabledAt(cameraEngine.getPositionAt(new PointF(primaryFocusX, primaryFocusY))));
                } else {
                    primaryBottom = primaryTop = 0.0F;
                    primaryRight = primaryLeft = 0.0F;
                }
                if ((secondaryFocusX != 0.0F || secondaryFocusY != 0.0F) && ((!secondaryAvailable && cameraEngine.getFocusedPosition() == 1) || !cameraEngine.isAutoExposureEnabledAt(cameraEngine.getPositionAt(new PointF(secondaryFocusX, secondaryFocusY))))) {
                    drawFocusIndicator(canvas, secondaryFocusX, secondaryFocusY, cameraEngine.isAutoExposureEnabledAt(cameraEngine.getPositionAt(new PointF(secondaryFocusX, secondaryFocusY))));
                } else {
                    secondaryRight = 0.0F;
                    secondaryLeft = 0.0F;
                    secondaryBottom = 0.0F;
                    secondaryTop = 0.0F;
                }
            } else if (!isFocusEnabled()) {
                drawFocusIndicator(canvas, primaryFocusX, primaryFocusY, cameraEngine.isAutoExposureEnabled());
            }
            if (swapPending) {
                swapPending = false;
            }
        }
    }

    /**
     * Draws a 64dp square centred on the point, shifted rather than shrunk to stay inside the
     * view: if 32dp were 96px and centerX were 10, frameLeft would be -86, so the frame becomes 0
     * to 192. touchFocus true means auto-exposure runs there, so the square stays white and the
     * slider is drawn; false tints it red and stops.
     */
    private void drawFocusIndicator(Canvas canvas, float centerX, float centerY, boolean touchFocus) {
        float focusSize = DensityUtil.dpToPx(32);
        float frameLeft = centerX - focusSize;
        float frameRight = centerX + focusSize;
        float frameTop = centerY - focusSize;
        float frameBottom = centerY + focusSize;
        if (frameLeft < 0.0F) {
            frameRight = focusSize * 2.0f + 0.0f;
            frameLeft = 0.0F;
        }
        if (frameRight > this.getWidth()) {
            frameRight = this.getWidth();
            frameLeft = frameRight - focusSize * 2.0f;
        }
        if (frameTop < 0.0F) {
            frameBottom = focusSize * 2.0f + 0.0f;
            frameTop = 0.0f;
        }
        if (frameBottom > this.getHeight()) {
            frameBottom = this.getHeight();
            frameTop = frameBottom - focusSize * 2.0f;
        }

        if (focusBitmap == null) {
            focusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_square);
        }
        int bw = focusBitmap.getWidth();
        int br = focusBitmap.getHeight();
        // cx and cy are the centre of the clamped frame, so left through bottom repeat the clamped
        // frame.
        float cx = (frameLeft + frameRight) / 2.0F;
        float left = cx - focusSize;
        float right = cx + focusSize;
        float cy = (frameTop + frameBottom) / 2.0F;
        float top = cy - focusSize;
        float bottom = cy + focusSize;
        // Every single-camera point, and any dual point outside position 1, updates the primary
        // hit box that isTouchOnFocus tests.
        if (!cameraView.isDualCamera() || cameraEngine.getPositionAt(new PointF(centerX, centerY)) != 1) {
            primaryLeft = left;
            primaryRight = right;
            primaryTop = top;
            primaryBottom = bottom;
        } else {
            secondaryLeft = left;
            secondaryRight = right;
            secondaryTop = top;
            secondaryBottom = bottom;
        }
        if (!touchFocus) {
            // 触摸手动对焦
            squarePaint.setColorFilter(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN));
        } else {
            // 自动曝光
            squarePaint.setColorFilter(null);
        }
        canvas.drawBitmap(this.focusBitmap, null, new Rect((int) left, (int) top, (int) right, (int) bottom), squarePaint);
        if (!touchFocus) {
            return;
        }
        if (exposureBitmap == null) {
            exposureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_btn_exposure);
        }
        // The track is 2*focusRadius long, the same as dragMaxY - dragMinY, so the drag mapping
        // spans the full exposure range.
        exposureDragScale = focusRadius * 2.0F;
        // The icon sits 5dp right of the frame, or 5dp left of it when it would pass the view's
        // right edge.
        exposureIconX = frameRight + DensityUtil.dpToPx(5);
        if (exposureIconX + exposureBitmap.getWidth() > getWidth()) {
            // 防止曝光图标绘制在PreviewView外面
            exposureIconX = frameLeft - DensityUtil.dpToPx(5) - exposureBitmap.getWidth();
        }
        // With bounds -4 to 4 and radius r, a correction of 4 puts the icon at centerY - r (top of
        // the track), 0 at centerY and -4 at centerY + r; equal bounds leave it centred and avoid
        // dividing by zero.
        exposureIconY = maxExposure > minExposure ? centerY - exposureCorrection / (maxExposure - minExposure) * 2.0F * focusRadius : centerY;
        float bitmapX = exposureIconX;
        float bitmapY = exposureIconY - exposureBitmap.getHeight() / 2;
        // Touch box is the icon bitmap padded by 6dp on every side; handleTouchDown tests the next
        // touch against it.
        exposureLeft = bitmapX - DensityUtil.dpToPx(6);
        exposureTop = bitmapY - DensityUtil.dpToPx(6);
        exposureRight = bitmapX + exposureBitmap.getWidth() + DensityUtil.dpToPx(6);
        exposureBottom = bitmapY + exposureBitmap.getHeight() + DensityUtil.dpToPx(6);
        float lineCenterX = exposureIconX + exposureBitmap.getWidth() / 2.0F - DensityUtil.dpToPx(1);
        float lineStartY = bitmapY - lineGap;
        dragMinY = centerY - focusRadius;
        float lineEndY = bitmapY + exposureBitmap.getHeight() + DensityUtil.dpToPx(2);
        dragMaxY = centerY + focusRadius;

        // Lines run from just outside the icon to the track ends; when the icon is within lineGap
        // of an end, that line's start snaps to the end so it has zero length instead of running
        // backward.
        if (bitmapY <= dragMinY + lineGap) {
            lineStartY = dragMinY;
        }
        if (bitmapY + exposureBitmap.getHeight() + lineGap >= dragMaxY) {
            lineEndY = dragMaxY;
        }
        canvas.drawLine(lineCenterX, lineStartY, lineCenterX, dragMinY, linePaint);
        canvas.drawLine(lineCenterX, lineEndY, lineCenterX, dragMaxY, linePaint);
        canvas.drawBitmap(exposureBitmap, bitmapX, bitmapY, iconPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The action is compared without masking, so the pointer cases match only pointer index 0
        // (ACTION_POINTER_DOWN/UP) or index 1 (the _2_ variants); a third finger matches no case.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cameraView.setTouchPoint(new PointF(ev.getX(), ev.getY()));
                exposureCorrection = cameraView.getExposureCorrection();
                // Tap on the shown square while auto-exposure runs: lock focus for the focused
                // slot, lock exposure and run an autofocus pass. Returning false from ACTION_DOWN
                // drops the rest of the gesture, so nothing is placed on lift and the next draw
                // shows the square red.
                if (!isFocusEnabled() && cameraEngine.isAutoExposureEnabled() && isTouchOnFocus(ev)) {
                    // 打点手动对焦
                    if (cameraEngine.getFocusedPosition() == 1) {
                        Camera2Settings.getInstance(cameraView.getContext()).lockSecondaryFocus();
                    }
                    if (cameraEngine.getFocusedPosition() == 0) {
                        Camera2Settings.getInstance(cameraView.getContext()).lockPrimaryFocus();
                    }
                    cameraEngine.lockAutoExposure();
                    cameraEngine.runAutoFocusSequence();
                    if (focusListener != null) {
                        focusListener.onExposureChanged(exposureCorrection, new float[4], new PointF[1]);
                    }
                    postInvalidate();
                    TrackingReporter.trackLockFocus(cameraView.getContext());
                    downX = ev.getX();
                    downY = ev.getY();
                    return false;
                } else if (!isFocusEnabled() && !cameraEngine.isAutoExposureEnabled() && isTouchOnFocus(ev)) {
                    if (cameraEngine.getFocusedPosition() == 1) {
                        Camera2Settings.getInstance(cameraView.getContext()).unlockSecondaryFocus();
                    }
                    if (cameraEngine.getFocusedPosition() == 0) {
                        Camera2Settings.getInstance(cameraView.getContext()).unlockPrimaryFocus();
                    }
                    setFocusEnabled(true, false);
                    cameraEngine.unlockAutoExposure();
                    cameraEngine.cancelAutoFocusTrigger();
                } else {
                    // A tap away from the locked square records its position and drops the
                    // gesture, leaving the lock and its indicator in place.
                    if (!isFocusEnabled() && !cameraEngine.isAutoExposureEnabled()) {
                        downX = ev.getX();
                        downY = ev.getY();
                        return false;
                    }
                }
                // downIntX anchors the 10px horizontal move threshold checked in ACTION_MOVE.
                downIntX = (int) ev.getX();
                moved = false;
                handleTouchDown(ev);
                break;
            case MotionEvent.ACTION_UP:
                // If the focused slot is showing and locked, the lift does nothing.
                if (!isFocusEnabled() && !cameraEngine.isAutoExposureEnabled()) {
                    return false;
                }
                if (moved) {
                    break;
                }
                // A lift without horizontal movement shows the focused slot's indicator at the
                // down point and restarts the 3 second hide timeout.
                focusVisible = true;
                zoomGesture = false;
                setFocusEnabled(false, false);
                handler.removeMessages(1);
                postInvalidate();
                handler.sendEmptyMessageDelayed(1, 3000L);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                // Lifting a finger or cancelling ends a pinch: the last pinched zoom becomes the
                // base for the next one and pinch mode is cleared.
                zoomBase = currentZoom;
                if (pendingHide) {
                    focusVisible = false;
                }
                pendingHide = false;
                mode = 0;
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 3000L);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // A second finger starts a pinch: hide the focused slot's indicator, take the
                // camera's current zoom as base and record the initial finger span; the hide
                // timeout stays cancelled until a finger lifts.
                cameraView.setTouchPoint(new PointF(ev.getX(), ev.getY()));
                setFocusEnabled(true, false);
                focusVisible = false;
                mode = 2;
                zoomGesture = true;
                zoomBase = cameraView.getZoom();
                initialPinchSpan = pinchSpan(ev);
                handler.removeMessages(1);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downIntX) >= 10.0F) {
                    moved = true;
                }
                handleZoomDrag(ev);
                handleExposureDrag(ev);
                // Dragging the exposure icon keeps pushing the hide timeout back.
                if (touchOnExposure) {
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 3000L);
                }
        }
        return true;
    }


    protected void setFocusReady(int slot) {
        // Slot 1 is the secondary slot; any other value marks the primary slot.
        if (slot == 1) {
            secondaryAvailable = true;
        } else {
            primaryAvailable = true;
        }
    }

    private void handleTouchDown(MotionEvent ev) {
        this.downX = ev.getX();
        this.downY = ev.getY();
        // Records where the gesture began and whether it hit the icon's padded box from the last
        // draw; the offset lets a drag keep the icon's distance from the finger.
        touchOnExposure = isInsideBounds(ev, exposureLeft, exposureRight, exposureTop, exposureBottom);
        exposureTouchOffset = exposureIconY - ev.getY();
    }

    private synchronized boolean isInsideBounds(MotionEvent ev, float left, float right, float top, float bottom) {
        float x = ev.getX();
        float y = ev.getY();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    private synchronized boolean isTouchOnFocus(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // Tests only the hit box of the engine's focused slot, with inclusive bounds; the other
        // slot's box is ignored.
        if (cameraEngine.getFocusedPosition() == 1) {
            if (x < secondaryLeft || x > secondaryRight || y < secondaryTop || y > secondaryBottom) {
                return false;
            }
        } else if (x < primaryLeft || x > primaryRight || y < primaryTop || y > primaryBottom) {
            return false;
        }
        return true;
    }

    private void handleExposureDrag(MotionEvent ev) {
        if (touchOnExposure) {
            // Drags on the icon move it only while the focused slot's indicator shows and
            // auto-exposure runs; a locked slot ignores them.
            if (!isFocusEnabled() && cameraEngine.isAutoExposureEnabled()) {
                float y = ev.getY() + exposureTouchOffset;
                exposureIconY = y;
                if (exposureIconY < dragMinY) {
                    exposureIconY = dragMinY;
                }
                if (exposureIconY > dragMaxY) {
                    exposureIconY = dragMaxY;
                }
                // Inverts the drawing mapping: with bounds -4 to 4 (range 8) and scale 2r, the
                // icon at dragMinY gives -(0 - 4) = 4, at the middle -(4 - 4) = 0 and at dragMaxY
                // -(8 - 4) = -4, so dragging up raises the correction.
                exposureCorrection = (-((exposureIconY - dragMinY) * exposureRange / exposureDragScale + minExposure));
                if (exposureCorrection > maxExposure) {
                    exposureCorrection = maxExposure;
                }
                if (exposureCorrection < minExposure) {
                    exposureCorrection = minExposure;
                }
                if (focusListener != null) {
                    focusListener.onExposureChanged(exposureCorrection, new float[4], new PointF[1]);
                }
                postInvalidate();
            } else {
                return;
            }
        }
    }

    private void handleZoomDrag(MotionEvent ev) {
        if (this.mode == 2) {
            // Each 1350px change in finger distance moves zoom by 1, so spreading the fingers by
            // 270px adds 0.2 to zoomBase; the result is clamped to 0..maxZoom, and while maxZoom
            // is still 0 from before refreshCameraOptions every pinch yields 0.
            float zoomRatio = (this.pinchSpan(ev) - this.initialPinchSpan) / 15.0F / 90.0F;
            currentZoom = zoomRatio + zoomBase;
            if (currentZoom >= maxZoom) {
                currentZoom = maxZoom;
            } else {
                if (currentZoom <= 0.0F) {
                    currentZoom = 0.0F;
                }
            }

            if (focusListener != null) {
                focusListener.onZoomChanged(currentZoom, new PointF[2]);
            }
            postInvalidate();
        }
    }

    private float pinchSpan(MotionEvent ev) {
        // Distance between the first two pointers, or 0 with fewer than two; the pointer-down
        // event already includes the new finger, so the initial span is measured between both.
        if (ev.getPointerCount() >= 2) {
            float dx = ev.getX(1) - ev.getX(0);
            float dy = ev.getY(1) - ev.getY(0);
            return (float) Math.sqrt(dx * dx + dy * dy);
        }
        return 0.0F;
    }

    /**
     * If orientation is 2, both X coordinates are scaled by scale; otherwise both Y
     * coordinates are.
     */
    public void scaleFocusPoints(int orientation, float scale) {
        if (orientation == 2) {
            primaryFocusX *= scale;
            secondaryFocusX *= scale;
        } else {
            primaryFocusY *= scale;
            secondaryFocusY *= scale;
        }
        // In dual mode the engine's exposure lock and autofocus trigger are released, and each
        // slot's stored correction is re-applied at its rescaled point, using the option bounds
        // and the position looked up from that point.
        if (cameraView.isDualCamera()) {
            cameraEngine.unlockAutoExposure();
            cameraEngine.cancelAutoFocusTrigger();
            if (cameraView.getCameraOptions() != null) {
                float bounds[] = new float[]{cameraView.getCameraOptions().getExposureCorrectionMinValue(), cameraView.getCameraOptions().getExposureCorrectionMaxValue()};
                cameraEngine.setExposureCorrectionAt(cameraEngine.getExposureCorrectionValueAt(0), bounds, new PointF[]{new PointF(primaryFocusX, primaryFocusY)}, false, cameraEngine.getPositionAt(new PointF(primaryFocusX, primaryFocusY)));
                cameraEngine.setExposureCorrectionAt(cameraEngine.getExposureCorrectionValueAt(1), bounds, new PointF[]{new PointF(secondaryFocusX, secondaryFocusY)}, false, cameraEngine.getPositionAt(new PointF(secondaryFocusX, secondaryFocusY)));
            }

        }
    }

    /**
     * Puts the exposure slider back to no correction, for when the camera's correction was reset.
     */
    public void resetExposure() {
        exposureCorrection = 0.0F;
        startExposure = 0.0F;
        postInvalidate();
    }

    public void resetFocus() {
        // Fetches the engine on demand, so only the camera view must be set. Both slots are
        // unlocked and marked available, and both points return to the origin, which onDraw treats
        // as unset.
        if (cameraEngine == null) {
            cameraEngine = (Camera2Engine) cameraView.getCameraEngine();
        }
        cameraEngine.triggerAutoFocus();
        Camera2Settings.getInstance(this.cameraView.getContext()).unlockPrimaryFocus();
        Camera2Settings.getInstance(this.cameraView.getContext()).unlockSecondaryFocus();
        this.setFocusEnabled(true, true);
        secondaryFocusY = 0.0F;
        secondaryFocusX = 0.0F;
        this.primaryFocusY = 0.0F;
        this.primaryFocusX = 0.0F;
        this.postInvalidate();
    }

    private boolean isFocusEnabled() {
        // Reads the focused slot's flag, where false means its indicator is showing; a single
        // camera always uses the primary flag.
        return this.cameraView.isDualCamera() && this.cameraEngine.getFocusedPosition() == 1 ? this.secondaryAvailable : this.primaryAvailable;
    }

    private void setFocusEnabled(boolean enabled, boolean both) {
        // both sets the two slots; otherwise only the focused slot is set, chosen as in
        // isFocusEnabled.
        if (both) {
            primaryAvailable = enabled;
            secondaryAvailable = enabled;
        } else if (this.cameraView.isDualCamera() && this.cameraEngine.getFocusedPosition() == 1) {
            secondaryAvailable = enabled;
        } else {
            primaryAvailable = enabled;
        }
    }

    public void updateFocusPosition(int orientation, boolean swap) {
        // Cancels the hide timeout and marks available every slot whose point has auto-exposure
        // running, so only locked slots keep indicators. With swap set, the two points trade
        // places between preview layouts and their flags trade too.
        this.handler.removeMessages(1);
        if (this.cameraEngine.isAutoExposureEnabledAt(this.cameraEngine.getPositionAt(new PointF(primaryFocusX, primaryFocusY)))) {
            primaryAvailable = true;
        }

        if (this.cameraEngine.isAutoExposureEnabledAt(this.cameraEngine.getPositionAt(new PointF(secondaryFocusX, secondaryFocusY)))) {
            secondaryAvailable = true;
        }

        this.swapPending = swap;
        if (swap) {
            float x = this.getWidth() / 2.0F;
            float y = this.getHeight() / 2.0F;
            float oldPrimaryX = this.primaryFocusX;
            float oldPrimaryY = this.primaryFocusY;
            if (this.cameraView.getDualInputTextureMode() == CameraPreview.DualInputMode.PIP_MODE) {
                // The PIP inset is a third of each dimension in the bottom-right corner, with a
                // margin of 2% of the width on both axes: for 1080x1920, pipLeft = 1080 - 360 -
                // 21.6 = 698.4 and pipTop = 1920 - 640 - 21.6 = 1258.4. The secondary point scales
                // up as (x - pipLeft) * 3, the primary down as x / 3 + pipLeft.
                float pipLeft = this.getWidth() - this.getWidth() / 3.0F - this.getWidth() * 0.02F;
                float pipTop = this.getHeight() - this.getHeight() / 3.0F - this.getWidth() * 0.02F;
                float newPrimaryX = (this.secondaryFocusX - pipLeft) * 3.0F;
                float newPrimaryY = (this.secondaryFocusY - pipTop) * 3.0F;
                this.secondaryFocusX = this.primaryFocusX / 3.0F + pipLeft;
                this.secondaryFocusY = this.primaryFocusY / 3.0F + pipTop;
                this.primaryFocusX = newPrimaryX;
                this.primaryFocusY = newPrimaryY;
                // A new primary point under the inset is moved left of it by 32dp plus the
                // exposure icon width, keeping its y.
                if (this.primaryFocusX > pipLeft && this.primaryFocusY > pipTop) {
                    this.primaryFocusX = pipLeft - DensityUtil.dpToPx(32) - exposureBitmap.getWidth();
                }
            } else if (orientation == 2) {
                this.primaryFocusX = this.secondaryFocusX > x ? this.secondaryFocusX - x : this.secondaryFocusX + x;
                this.primaryFocusY = this.secondaryFocusY;
                this.secondaryFocusX = oldPrimaryX > x ? oldPrimaryX - x : oldPrimaryX + x;
                this.secondaryFocusY = oldPrimaryY;
            } else {
                // Otherwise the halves are stacked, so points move by half the height and keep
                // their x.
                this.primaryFocusX = this.secondaryFocusX;
                this.primaryFocusY = this.secondaryFocusY > y ? this.secondaryFocusY - y : this.secondaryFocusY + y;
                this.secondaryFocusX = oldPrimaryX;
                this.secondaryFocusY = oldPrimaryY > y ? oldPrimaryY - y : oldPrimaryY + y;
            }

            boolean primaryWasAvailable = this.primaryAvailable;
            this.primaryAvailable = this.secondaryAvailable;
            this.secondaryAvailable = primaryWasAvailable;
            this.postInvalidate();
        }
    }
}
