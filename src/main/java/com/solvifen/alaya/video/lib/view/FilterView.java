/*
 * Draws a colored swipe preview and cycles a filter index as the user drags horizontally. Touch
 * events come in through handleTouch. A drag sets direction and offset, and release starts a
 * Scroller that animates offset toward the full screen width or back to zero. A main-looper
 * handler calls invalidate every 50 ms until a stop message, and each draw reads the scroller.
 * When the animation finishes, a committed swipe steps currentIndex, notifies the listener, and
 * resets direction, offset and isScrolling.
 */
package com.solvifen.alaya.video.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.torbelio.record.R;
import com.torbelio.record.RecordConfig;
import com.solvifen.alaya.util.ResourceUtils;

public class FilterView extends View {

    public interface FilterChangeListener {
        void onFilterChanged(int newFilterIndex, int direction);
    }

    /**
     * Runs from -1 to colors.length - 1, which gives seven states for six colors. Both step
     * methods wrap around.
     */
    private int currentIndex = -1;// 滤镜的colors数组index, -1表示无滤镜

    /**
     * These are color resource IDs, resolved through getResources at draw time.
     */
    private int[] colors = new int[]{R.color.color_font_green, R.color.color_font_blue, R.color.color_font_blue_green, R.color.white, R.color.white, R.color.white};

    private int screenWidth;
    private int width;
    private int height;
    /**
     * Set to -1 after a release, so moves and releases that arrive without a fresh down are
     * ignored.
     */
    private int downX;
    /**
     * 1 for a rightward drag, -1 for leftward, and 0 when idle. drawFilter draws nothing at 0.
     */
    private int direction;
    /**
     * The drag distance in pixels. During the settle animation it is overwritten by the scroller's
     * current x.
     */
    private int offset;

    private FilterChangeListener listener;

    private boolean shouldSwitch;
    private boolean isScrolling;
    private Scroller scroller;
    private Paint paint;

    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Screen width, not view width, sets both the commit threshold and the scroll target.
        screenWidth = ResourceUtils.getScreenSize().x;
        scroller = new Scroller(RecordConfig.getContext());
        paint = new Paint();
        paint.setStrokeWidth(10);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFilter(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching clears every pending message, so a settle still running at detach restarts its
        // redraw loop here.
        if (isScrolling) {
            handler.sendEmptyMessage(MSG_REDRAW);
            handler.sendEmptyMessageDelayed(MSG_STOP, 300);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    private static final int MSG_REDRAW = 10004;
    private static final int MSG_STOP = 10005;

    /**
     * MSG_REDRAW reposts itself every 50 ms and invalidates on the main thread. MSG_STOP removes
     * the pending redraws, which ends the loop.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REDRAW:
                    handler.sendEmptyMessageDelayed(MSG_REDRAW, 50);
                    invalidate();
                    break;

                case MSG_STOP:
                    handler.removeMessages(MSG_REDRAW);
                    break;
            }
        }
    };
    // 移动距离超过50值才开始刷新重绘
    private static final int MOVE_THRESHOLD = 50;

    public void drawFilter(Canvas canvas) {
        if (direction == 1) {
            drawForward(canvas);
        } else if (direction == -1) {
            drawBackward(canvas);
        }
    }

    private void drawForward(Canvas canvas) {
        // computeScrollOffset advances the scroller and returns false once it has finished. That
        // last frame applies the switch.
        if (isScrolling && scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            drawForwardPreview(canvas);
        } else {
            drawForwardPreview(canvas);
            if (isScrolling) {
                if (shouldSwitch) {
                    // A rightward swipe steps the index down: 0 goes to -1, and -1 wraps to 5. The
                    // listener receives direction before it is reset to 0. Landing on -1 posts the
                    // stop message even without a listener; other indices post it only when a
                    // listener is set.
                    previousFilter();
                    if (-1 == currentIndex) {
                        handler.sendEmptyMessageDelayed(MSG_STOP, 300);
                        if (listener != null) {
                            listener.onFilterChanged(currentIndex, direction);
                        }
                        offset = 0;
                        direction = 0;
                        isScrolling = false;
                        return;
                    } else {
                        if (listener != null) {
                            listener.onFilterChanged(currentIndex, direction);
                            handler.sendEmptyMessageDelayed(MSG_STOP, 300);
                        }
                    }
                }
                offset = 0;
                direction = 0;
                isScrolling = false;
            }
        }
    }

    private void drawBackward(Canvas canvas) {
        if (isScrolling && scroller.computeScrollOffset()) {
            offset = scroller.getCurrX();
            drawBackwardPreview(canvas);
        } else {
            drawBackwardPreview(canvas);
            if (isScrolling) {
                if (shouldSwitch) {
                    // A leftward swipe steps the index up: 5 wraps to -1, and -1 goes to 0. The
                    // listener and stop-message handling mirror drawForward.
                    nextFilter();
                    if (-1 == currentIndex) {
                        handler.sendEmptyMessageDelayed(MSG_STOP, 300);
                        if (listener != null) {
                            listener.onFilterChanged(currentIndex, direction);
                        }
                        offset = 0;
                        direction = 0;
                        isScrolling = false;
                        return;
                    } else {
                        if (listener != null) {
                            listener.onFilterChanged(currentIndex, direction);
                            handler.sendEmptyMessageDelayed(MSG_STOP, 300);
                        }
                    }
                }
                offset = 0;
                direction = 0;
                isScrolling = false;
            }
        }
    }

    private void drawForwardPreview(Canvas canvas) {
        // Fills from the left edge to offset, so an offset of 300 covers x 0 to 300. The color is
        // the one after currentIndex, or transparent past the last color.
        RectF rect = new RectF(0, 0, offset, height);//左移图片完全显示区域

        if (currentIndex + 1 < colors.length){
            paint.setColor(getResources().getColor(colors[currentIndex + 1]));
        } else {
            paint.setColor(getResources().getColor(R.color.transparent));
        }

        canvas.drawRect(rect, paint);
    }

    private void drawBackwardPreview(Canvas canvas) {
        // Covers from the left edge to width minus offset, so the colored area shrinks as a
        // leftward drag grows. The color is the one before currentIndex, or transparent at index 0
        // or -1.
        RectF rect = new RectF(0, 0, width - offset, height);//右移图片完全显示区域

        if (currentIndex - 1 >= 0){
            paint.setColor(getResources().getColor(colors[currentIndex - 1]));
        } else {
            paint.setColor(getResources().getColor(R.color.transparent));
        }

        canvas.drawRect(rect, paint);
    }

    private void nextFilter() {
        currentIndex++;
        if (currentIndex >= colors.length) {
            currentIndex = -1;
        }
    }

    private void previousFilter() {
        currentIndex--;
        if (currentIndex < -1) {
            currentIndex = colors.length - 1;
        }
    }

    boolean moveMessageSent = false;

    public void handleTouch(MotionEvent event) {
        // Touches are ignored until the settle animation finishes.
        if (isScrolling) {
            return;
        }
        moveMessageSent = false;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (downX == -1) {
                    break;
                }
                int moveX = (int) event.getX();
                // Equal x counts as a leftward drag.
                if (moveX > downX) {
                    direction = 1;
                } else {
                    direction = -1;
                }
                offset = Math.abs(moveX - downX);
                // Redrawing starts only after more than 50 px of movement.
                if(offset > MOVE_THRESHOLD && !moveMessageSent){
                    handler.sendEmptyMessage(MSG_REDRAW);
                    moveMessageSent = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (downX == -1) {
                    return;
                }
                // A release with zero offset starts no animation.
                if (offset == 0) {
                    break;
                }
                isScrolling = true;
                downX = -1;
                // Commits when the drag exceeds a third of the screen width. With a width of 1080
                // the threshold is 360: offset 400 scrolls by 680 to 1080 and sets shouldSwitch,
                // while offset 200 scrolls by -200 back to 0.
                if (offset > screenWidth / 3) {
                    scroller.startScroll(offset, 0, screenWidth - offset, 0, (1 - offset / screenWidth) * 100);
                    shouldSwitch = true;
                } else {
                    scroller.startScroll(offset, 0, -offset, 0, offset / screenWidth * 100);
                    shouldSwitch = false;
                }
                // Starts the redraw loop only if the drag did not already start it, and schedules
                // a stop 300 ms later.
                if (!handler.hasMessages(MSG_REDRAW)) {
                    handler.sendEmptyMessage(MSG_REDRAW);
                    handler.sendEmptyMessageDelayed(MSG_STOP, 300);
                }
                break;
            default:
                break;
        }
    }

    public void setOnFilterChangeListener(FilterChangeListener listener) {
        this.listener = listener;
    }
}
