/*
 * Draws text with an outline. An unattached second TextView, given a 1-px stroke paint and a dark
 * color, mirrors this view's text, layout params, measurement and layout. It is drawn onto the
 * same canvas just before this view's own text, so the filled glyphs sit over their outlines. Each
 * constructor builds the second view from the same arguments, so both get the same XML attributes.
 * Only the text is re-synced on each measure; gravity is copied once in init.
 */
package com.torbelio.subtitle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class WordArtTextView extends TextView {
    /**
     * Never added to a parent; it appears only through the draw call in onDraw.
     */
    private TextView shadowView = null;

    public WordArtTextView(Context context) {
        super(context);
        shadowView = new TextView(context);
        init();
    }

    public WordArtTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowView = new TextView(context, attrs);
        init();
    }

    public WordArtTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shadowView = new TextView(context, attrs, defStyle);
        init();
    }

    public void init() {
        TextPaint tp = shadowView.getPaint();
        tp.setStrokeWidth(1);// 设置空心边框宽度
        tp.setStyle(Paint.Style.STROKE);// 设置空心
        // Only the outline view gets this color; this view keeps its own text color for the fill.
        shadowView.setTextColor(getResources().getColor(com.torbelio.record.R.color.color_font_black_dark));
        // Gravity is copied only here, so a later setGravity on this view is not mirrored.
        shadowView.setGravity(getGravity());

    }

    /**
     * 重写setLayoutParams方法，同时也设置shadowView的布局参数。
     */
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Both views share the same params object.
        shadowView.setLayoutParams(params);
    }

    /**
     * 重写onMeasure方法，同时也测量shadowView的宽和高。
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        CharSequence shadowText = shadowView.getText();
        // Copies the text when it differs and requests a redraw, so setText needs no override.
        if (shadowText == null || !shadowText.equals(this.getText())) {
            shadowView.setText(this.getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measuring the outline view with the same specs keeps both sizes equal.
        shadowView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 重写onLayout方法，
     */
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // draw is called straight on this view's canvas, which starts at this view's top-left, so
        // only the width and height set here affect where the outline lands.
        shadowView.layout(left, top, right, bottom);
    }

    /**
     * 重写onDraw方法，再shadowView上绘制出边框。
     */
    protected void onDraw(Canvas canvas) {

        // The outline is drawn first so the fill from super.onDraw covers its inner half.
        shadowView.draw(canvas);

        super.onDraw(canvas);
    }
}
