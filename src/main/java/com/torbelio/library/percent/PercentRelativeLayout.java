/*
 * Gives each child LayoutParams that carry a PercentInfo, and applies that info to the children on
 * every measure pass before RelativeLayout measures them.
 */
package com.torbelio.library.percent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose children may be sized in fractions of the screen (see PercentHelper).
 */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get the percent-aware params, with an empty PercentInfo.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Params of another type fail this check, so ViewGroup converts them through
        // generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
        return params instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must come before super, because RelativeLayout reads the children's widths, heights and
        // margins while measuring.
        PercentHelper.adjustChildren(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        /**
         * All four values start null, so a child keeps its own size and margins until code fills
         * them in.
         */
        private final PercentHelper.PercentInfo percentInfo = new PercentHelper.PercentInfo();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public PercentHelper.PercentInfo getPercentLayoutInfo() {
            return percentInfo;
        }
    }
}
