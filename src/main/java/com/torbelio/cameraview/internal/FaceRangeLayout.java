/*
 * Draws corner brackets around detected face rectangles and reports the face count to a listener
 * on every draw. setFaces stores the array and invalidates. When autoHide is set, it also cancels
 * any pending hide task and reschedules it three seconds out on a WorkerHandler. That task only
 * sets the hidden flag, which onDraw checks before drawing.
 */
package com.torbelio.cameraview.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.torbelio.cameraview.engine.BaseEngine;

public class FaceRangeLayout extends View {

    public static final int DEFAULT_COLOR = Color.argb(255, 20, 231, 21);
    private final Paint paint;
    /**
     * May be null; entries may be null too.
     */
    private BaseEngine.DetectedFace[] faces;
    private int color;
    @VisibleForTesting
    FaceCountListener listener;
    private WorkerHandler scheduler;
    private boolean hidden;

    public FaceRangeLayout(@NonNull Context context) {
        this(context, null);
    }

    public FaceRangeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.color = DEFAULT_COLOR;
        this.hidden = false;
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1f, context.getResources().getDisplayMetrics()));
        this.paint.setAntiAlias(true);

        scheduler = WorkerHandler.get("HideFaceRange");

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Sets the flag without invalidating, so the brackets stay until something else triggers a
     * redraw.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hidden = true;
        }
    };

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int count = 0;


        // Nothing is drawn when there are no faces or the overlay is hidden. The listener below
        // still runs either way.
        if (faces == null || hidden) {
        } else {

            for (BaseEngine.DetectedFace face : faces) {
                if (face == null) continue;


                Rect rect = face.rect;

                int centerX = rect.centerX();
                int centerY = rect.centerY();

                // A bracket arm is one tenth of the shorter side, e.g. 15 px for a 200x150 rect.
                // Each corner gets one vertical and one horizontal arm.
                int tickLength = rect.width() > rect.height() ? rect.height() : rect.width();//短边
                //短边的十分之一作为角线长度
                tickLength = tickLength / 10;


                //四个角
                canvas.drawLine(rect.left, rect.top, rect.left, rect.top + tickLength, paint);
                canvas.drawLine(rect.left, rect.bottom - tickLength, rect.left, rect.bottom, paint);

                canvas.drawLine(rect.right, rect.top, rect.right, rect.top + tickLength, paint);
                canvas.drawLine(rect.right, rect.bottom - tickLength, rect.right, rect.bottom, paint);


                canvas.drawLine(rect.left, rect.top, rect.left + tickLength, rect.top, paint);
                canvas.drawLine(rect.left, rect.bottom, rect.left + tickLength, rect.bottom, paint);

                canvas.drawLine(rect.right - tickLength, rect.top, rect.right, rect.top, paint);
                canvas.drawLine(rect.right - tickLength, rect.bottom, rect.right, rect.bottom, paint);

            }
        }
        // Reports faces.length, which counts null entries and is reported even while hidden. The
        // value is 0 only when the array is null.
        if (listener != null) {
            listener.onFaceCountChanged(faces != null ? faces.length : count);
        }
    }

    /**
     * autoHide restarts the three-second timer on each call, so steady updates keep the brackets
     * visible. Without autoHide, a hide already scheduled still fires.
     */
    public void setFaces(BaseEngine.DetectedFace[] faces, boolean autoHide) {
        if (autoHide) {
            hidden = false;
            scheduler.remove(hideRunnable);
            scheduler.post(3000, hideRunnable);
        }
        this.faces = faces;
        invalidate();
    }

    interface FaceCountListener {
        void onFaceCountChanged(int faceCount);
    }
}
