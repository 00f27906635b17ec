/*
 * Draws a vertical wheel of text items that the user drags and flings. All positioning rests on
 * scrollOffset: dragging adds finger movement to it, settle starts an OverScroller animation on
 * finger up, computeScroll copies each animation step back into it, and onDraw maps it to rows.
 * Layout values derived from the view size and item count are computed lazily in onDraw while
 * needsLayout is set. Centring by index or text waits in pendingCenter until the next draw, and
 * both getters round scrollOffset to a whole row before picking the centre item, wrapping it back
 * into range in circular mode.
 */
package com.torbelio.voice.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.solvifen.alaya.util.DensityUtil;

import java.util.ArrayList;

public class WheelView extends View {
    /**
     * Pairs the text that is drawn with the value getCenterItem returns.
     */
    private class Item {
        public String text;
        public Object value;

        public Item(String text, Object value) {
            this.text = text;
            this.value = value;
        }
    }

    private int centerX;
    private int height;
    private ArrayList<Item> items;
    private int itemHeight;
    private float lastTouchY;
    private int lineColor;
    private OverScroller scroller;
    /**
     * Pixel position of item 0's top relative to the top row. At 0 and visibleCount 5, item 2 sits
     * in the middle row; more negative values move later items up.
     */
    private float scrollOffset;
    private int scrollX;
    private Shader shader;
    private Paint shaderPaint;
    private int textColor;
    private Paint textPaint;
    private float touchDownY;
    private long touchTime;
    private int width;

    private float itemSize;

    private float bottomLineY;
    private float topLineY;
    /**
     * Made odd in init so that one row sits exactly in the middle.
     */
    private int visibleCount;
    private float textSize;
    private boolean circular;
    /**
     * Scales the fling distance in settle.
     */
    private int rate;
    /**
     * In non-circular mode, minOffset puts the last item in the middle row and maxOffset puts item
     * 0 there.
     */
    private int minOffset;
    private int maxOffset;
    /**
     * -1 means no centring is waiting for the next draw.
     */
    private int pendingCenter;
    /**
     * Kept separately from items.size(); addItem, clearItems and updateItemCount keep it in step.
     */
    private int itemCount;
    private int totalHeight;

    public boolean needsLayout;  //标识是否需要重新利用布局

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public WheelView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        this.scrollOffset = 0f;
        this.scrollX = 0;
        this.visibleCount = 5;
        this.textSize = 16;
        this.circular = false;
        this.rate = 120;
        this.textColor = 0xFFFFFFFF;
        this.lineColor = 0xFF888888;
        pendingCenter = -1;
        initialCenter = -1;
        itemCount = 0;
        needsLayout = true;

        init();
    }


    private void init() {
        scroller = new OverScroller(getContext());

        items = new ArrayList<>();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        textPaint.setTextSize(DensityUtil.toPx(getContext(), textSize));
        textPaint.setTextAlign(Paint.Align.CENTER);

        shaderPaint = new Paint();

        // For example, 4 becomes 5.
        if (visibleCount % 2 == 0) {
            visibleCount++;
        }
    }

    public void addItem(String text, Object value) {
        items.add(new Item(text, value));
        itemCount++;
    }

    public void addTextItem(String text) {
        addItem(text, text);
    }

    public void clearItems() {
        items.clear();
        itemCount = 0;
    }

    public void setCircle(boolean circle) {
        this.circular = circle;
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setLineColor(int color) {
        lineColor = color;
        invalidate();
    }

    public void setTextSize(float size) {
        textSize = size;
        textPaint.setTextSize(DensityUtil.toPx(getContext(), textSize));
        invalidate();
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void notifyDataSetChanged() {
        needsLayout = true;
        invalidate();
    }

    private void updateLayout() {
        if (!needsLayout) {
            return;
        }
        width = getWidth();
        centerX = width / 2;
        height = getHeight();

        // Integer division, so a 300 px view with no padding and 5 rows gives itemHeight 60.
        itemHeight = (height - getPaddingTop() - getPaddingBottom()) / visibleCount;


        totalHeight = itemCount * itemHeight;
        // With 10 items of 60 px, totalHeight is 600, minOffset is -(600 - 3*60) = -420 and
        // maxOffset is 2*60 = 120.
        minOffset = -(getRealHeight() - (visibleCount + 1) / 2 * itemHeight);
        maxOffset = (visibleCount - 1) / 2 * itemHeight;


        itemSize = itemHeight;
        // These two lines bound the middle row; for 300 px with no padding they fall at 120 and
        // 180.
        topLineY = (height - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop() - itemSize / 2;
        bottomLineY = (height - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop() + itemSize / 2;

        int toplint = 0xFF222D36;
        int edgelint = 0xAA222D36;
        int middlelint = 0x00222D36;
        int bottomlint = 0xF0222D36;
        // A vertical gradient laid over the whole view. It uses one colour between the two lines
        // and other colours toward the top and bottom; the repeated stop positions give hard edges
        // at the lines.
        shader = new LinearGradient(0, 0, 0, height,
                new int[]{toplint, edgelint, middlelint, middlelint, edgelint, bottomlint},
                new float[]{0, topLineY / height, topLineY / height, bottomLineY / height, bottomLineY / height, 1f},
                Shader.TileMode.REPEAT);
        shaderPaint.setShader(shader);

        needsLayout = false;
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame copies its y into scrollOffset and asks for another
        // draw.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            invalidate();
        }
        super.computeScroll();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        updateLayout();
        if (pendingCenter >= 0) {
            // Happens here because itemHeight is only known after updateLayout. Index 7 with 5
            // rows of 60 px gives -(7-2)*60 = -300.
            this.scrollOffset = -(this.pendingCenter - (visibleCount - 1) / 2) * itemHeight;
            this.pendingCenter = -1;
        }
        // The cast truncates toward zero, so an offset of -130 gives item 2 in the first row.
        int start = (int) (-scrollOffset) / itemHeight;

        textPaint.setColor(textColor);
        // Draws visibleCount + 2 rows, enough to cover rows that are only partly visible at both
        // edges.
        for (int i = 0, index = start; index < visibleCount + start + 2; i++, index++) {
            // With offset -130, -130 % 60 is -10, so row 0 starts at y = -10; that equals item 2's
            // top at 2*60 - 130.
            float y = itemHeight * i + scrollOffset % itemHeight;

            // Out-of-range rows stay blank unless circular. In circular mode Java's % can be
            // negative, so -1 % 10 = -1, plus 10 gives item 9.
            if (index < 0 || index >= itemCount) {
                if (circular && itemCount > 0) {
                    canvas.drawText(items.get((index % itemCount < 0) ?
                            index % itemCount + itemCount : index % itemCount).text,
                            centerX, getTextBaseline(textPaint, y, itemHeight), textPaint);
                }
            } else {
                canvas.drawText(items.get(index).text, centerX, getTextBaseline(textPaint, y, itemHeight), textPaint);
            }
        }


        // The text paint is reused to draw the two divider lines.
        textPaint.setColor(lineColor);
        canvas.drawLine(getPaddingLeft(), topLineY, width - getPaddingRight(), topLineY, textPaint);
        canvas.drawLine(getPaddingLeft(), bottomLineY, width - getPaddingRight(), bottomLineY, textPaint);

        shaderPaint.setShader(shader);
        canvas.drawRect(0, 0, width, height, shaderPaint);
    }

    @SuppressWarnings("unused")
    public int updateItemCount(boolean isChanged) {
        // When the flag is set, itemCount is synced to the list size; the list size is returned
        // either way.
        if (isChanged)
            itemCount = items.size();
        return items.size();
    }

    public void setCenterItem(int index) {
        // An out-of-range index leaves pendingCenter as it is, but the view still redraws.
        if (index >= 0 && index < itemCount) {
            pendingCenter = index;
        }
        invalidate();
    }

    @SuppressWarnings("unused")
    public void setCenterItem(String centerItem) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Item item = items.get(i);
            if (centerItem.equals(item.text)) {
                pendingCenter = i;
                invalidate();
                break;
            }
        }
    }

    /**
     * Returns the centre index but also stops any animation and snaps scrollOffset to a whole row.
     */
    public int getCacheNowItem() {
        if (pendingCenter >= 0) {
            return pendingCenter;
        } else {
            // Rounding to the nearest row: an offset of -130 leaves a remainder of -10, within
            // half a row, so it becomes -120 and the centre index is 4; -160 leaves -40, so it
            // becomes -160 - 60 + 40 = -180, giving index 5.
            int offset = (int) scrollOffset % itemHeight;
            if (Math.abs(offset) > itemHeight / 2) {
                if (scrollOffset < 0)
                    scrollOffset = scrollOffset - itemHeight - offset;
                else
                    scrollOffset = scrollOffset + itemHeight - offset;
            } else {
                scrollOffset -= offset;
            }

            scroller.forceFinished(true);

            invalidate();


            // Offsets beyond the ends give the last item or item 0.
            if (!circular) {
                if (scrollOffset < minOffset) {
                    return itemCount - 1;
                } else if (scrollOffset > maxOffset) {
                    return 0;
                } else {
                    return (int) (-scrollOffset / itemHeight + (visibleCount - 1) / 2);
                }
            } else {
                int over;
                // Wraps the offset into one cycle. With minOffset -420 and totalHeight 600, an
                // offset of -480 gives (-60 + 600) = 540, so the offset becomes 120 and the index
                // 0.
                if (scrollOffset < minOffset || scrollOffset >= maxOffset) {
                    over = (int) ((scrollOffset - minOffset) % totalHeight);
                    if (over < 0) {
                        over += totalHeight;
                    }
                    scrollOffset = minOffset + over;
                }
                return (int) (-scrollOffset / itemHeight + (visibleCount - 1) / 2);
            }

        }
    }

    /**
     * Rounds the same way as getCacheNowItem, but returns the item's value, or null when there are
     * no items.
     */
    public Object getCenterItem() {
        if (pendingCenter >= 0) {
            return items.get(pendingCenter).value;
        } else {
            int offset = (int) scrollOffset % itemHeight;
            if (Math.abs(offset) > itemHeight / 2) {
                if (scrollOffset < 0)
                    scrollOffset = scrollOffset - itemHeight - offset;
                else
                    scrollOffset = scrollOffset + itemHeight - offset;
            } else {
                scrollOffset -= offset;
            }

            scroller.forceFinished(true);

            invalidate();


            int index;

            if (!circular) {
                if (scrollOffset < minOffset) {
                    index = itemCount - 1;
                } else if (scrollOffset > maxOffset) {
                    index = 0;
                } else {
                    index = (int) (-scrollOffset / itemHeight + (visibleCount - 1) / 2);
                }
            } else {
                int over;
                if (scrollOffset < minOffset || scrollOffset >= maxOffset) {
                    over = (int) ((scrollOffset - minOffset) % totalHeight);
                    if (over < 0) {
                        over += totalHeight;
                    }
                    scrollOffset = minOffset + over;
                }
                index = (int) (-scrollOffset / itemHeight + (visibleCount - 1) / 2);
            }

            return (itemCount > 0) ? items.get(index).value : null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any running animation so the wheel follows the finger at once, and records
                // the time and position that settle uses.
                scroller.forceFinished(true);
                touchTime = System.currentTimeMillis();
                touchDownY = e.getRawY();
                lastTouchY = touchDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                float nowTouchY = e.getRawY();
                dragBy(nowTouchY - lastTouchY);
                lastTouchY = nowTouchY;
                break;
            case MotionEvent.ACTION_UP:
                settle();
                invalidate();
                break;
            default:
                break;
        }
        // Returning true keeps move and up events coming to this view.
        return true;
    }

    private int getRealHeight() {
        // Falls back to itemCount * itemHeight when totalHeight has not been set yet.
        if (totalHeight == 0) {
            totalHeight = itemCount * itemHeight;
        }

        return totalHeight;
    }

    private void settle() {
        // Past the last item in non-circular mode, the offset animates back to minOffset over 400
        // ms; the next branch does the same toward maxOffset.
        if (!circular && scrollOffset < -(getRealHeight() - (visibleCount + 1) / 2 * itemHeight)) {
            scroller.startScroll(0, (int) scrollOffset, 0, (visibleCount + 1) / 2 * itemHeight - getRealHeight() - (int) scrollOffset,
                    400);
        } else if (!circular && scrollOffset > (visibleCount - 1) / 2 * itemHeight) {
            scroller.startScroll(0, (int) scrollOffset, 0, (visibleCount - 1) / 2 * itemHeight - (int) scrollOffset,
                    400);
        } else {
            long now = System.currentTimeMillis();
            // A gesture slower than 250 ms or shorter than half a row snaps to the nearest row;
            // any other gesture flings.
            if (now - touchTime > 250 || Math.abs(lastTouchY - touchDownY) < itemHeight / 2) { // 应该滚到这一项而不是fling
                int offset = (int) scrollOffset % itemHeight;
                if (Math.abs(offset) > itemHeight / 2) {
                    if (scrollOffset < 0)
                        scroller.startScroll(0, (int) scrollOffset, 0, -itemHeight - offset);
                    else
                        scroller.startScroll(0, (int) scrollOffset, 0, itemHeight - offset);
                } else {
                    scroller.startScroll(0, (int) scrollOffset, 0, -offset);
                }
            } else {
                int min = minOffset;
                int max = maxOffset;
                // Offset -100, a 200 px upward move in 200 ms and rate 120 give -100 +
                // 120*(-200)/200 = -220, which is truncated to whole rows as -180.
                int toY = (int) ((scrollOffset + rate * (lastTouchY - touchDownY) / (now - touchTime))) / itemHeight * itemHeight;

                if (!circular) {
                    if (toY < min) {
                        toY = min;
                    } else if (toY > max) {
                        toY = max;
                    }
                }

                scroller.startScroll(0, (int) scrollOffset, 0, (int) (toY - scrollOffset), 400);
            }
        }
    }

    private void dragBy(float dy) {
        scrollOffset += dy;
        invalidate();
    }

    private float getTextBaseline(Paint paint, float itemTop, float height) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Centres the text vertically: the row's middle minus the midpoint of the font's top and
        // bottom metrics.
        return (2 * itemTop + height - metrics.bottom - metrics.top) / 2f;
    }

    @SuppressWarnings("unused")
    private float getItemY(int index) {
        return getTextBaseline(textPaint, itemHeight * index, itemHeight);
    }

    private int initialCenter;
}
