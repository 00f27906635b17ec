/*
 * Draws the image with its four corners cut to quarter-ellipse curves. draw renders the normal
 * view into an offscreen bitmap and erases the area outside each rounded corner with maskPaint. It
 * then copies the bitmap to the real canvas. roundWidth and roundHeight hold the corner radii in
 * pixels.
 */
package com.torbelio.voice.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class RoundCornerImageView extends ImageView {
    private Paint maskPaint;
    private Paint bitmapPaint;
    /**
     * The defaults are in dp; init scales both to pixels once.
     */
    private int roundWidth = 3;
    private int roundHeight = 3;

    public RoundCornerImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Uses pixels as given, with no density scaling, for both radii; the change applies from the
     * next draw.
     */
    public void setRound(int value) {
        roundWidth = value;
        roundHeight = value;
    }

    private void init(Context context, AttributeSet attrs) {
        float density = context.getResources().getDisplayMetrics().density;
        // Compound assignment truncates back to int: 3 dp at density 2.625 becomes 7 px.
        roundWidth *= density;
        roundHeight *= density;

        maskPaint = new Paint();
        maskPaint.setColor(Color.TRANSPARENT);
        maskPaint.setAntiAlias(true);
        // SRC_OUT keeps the source only where the destination is empty. With a transparent source,
        // every pixel under a corner path becomes transparent, which cuts the image away there.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // The offscreen buffer makes the erasing blend act only on this view's own pixels, not on
        // what is already behind it on the real canvas.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(),
                getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        super.draw(bitmapCanvas);
        drawTopLeftCorner(bitmapCanvas);
        drawTopRightCorner(bitmapCanvas);
        drawBottomLeftCorner(bitmapCanvas);
        drawBottomRightCorner(bitmapCanvas);

        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        // A new buffer is created and freed on every draw.
        bitmap.recycle();
    }

    private void drawTopLeftCorner(Canvas canvas) {
        // The path runs from the left edge at the radius to the corner and along the top, then
        // follows the arc of the 2 * radius oval counterclockwise from its top point to its left
        // point. Closing the path encloses the sliver the arc leaves in the corner.
        Path path = new Path();
        path.moveTo(0, roundHeight);
        path.lineTo(0, 0);
        path.lineTo(roundWidth, 0);
        path.arcTo(new RectF(0, 0,
                        roundWidth * 2, roundHeight * 2),
                -90, -90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    private void drawBottomLeftCorner(Canvas canvas) {
        // The same shape is mirrored to the bottom left, with the arc running from the oval's
        // bottom point to its left point.
        Path path = new Path();
        path.moveTo(0, getHeight() - roundHeight);
        path.lineTo(0, getHeight());
        path.lineTo(roundWidth, getHeight());
        path.arcTo(new RectF(0, getHeight() - roundHeight * 2,
                        0 + roundWidth * 2, getHeight()),
                90, 90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    private void drawBottomRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth() - roundWidth, getHeight());
        path.lineTo(getWidth(), getHeight());
        path.lineTo(getWidth(), getHeight() - roundHeight);
        path.arcTo(new RectF(getWidth() - roundWidth * 2,
                        getHeight() - roundHeight * 2, getWidth(),
                        getHeight()),
                0, 90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }

    private void drawTopRightCorner(Canvas canvas) {
        Path path = new Path();
        path.moveTo(getWidth(), roundHeight);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth() - roundWidth, 0);
        path.arcTo(new RectF(getWidth() - roundWidth * 2, 0,
                        getWidth(), 0 + roundHeight * 2),
                -90, 90);
        path.close();
        canvas.drawPath(path, maskPaint);
    }
}
