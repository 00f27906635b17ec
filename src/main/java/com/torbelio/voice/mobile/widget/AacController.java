/*
 * Turns double taps on the controller surface into playback commands and briefly shows a side
 * shadow as feedback. onTouch times each tap's release, and a second release within
 * DOUBLE_CLICK_TIME of the first picks an action by horizontal position and calls the
 * ControlListener. The handler hides both shadows HIDE_DELAY_MS after the last double tap, so
 * onTouch and the handler share the two shadow views.
 */
package com.torbelio.voice.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torbelio.voice.mobile.base.ViewUtil;
import com.solvifen.audiowow.R;

public class AacController extends FrameLayout implements View.OnTouchListener {
    private static final int MSG_HIDE = 0;
    private static final int HIDE_DELAY_MS = 800;
    private final String TAG = "AacController";
    private Context mContext;
    private ControlListener controlListener;
    private View controllerRoot;
    private View shadowLeft, shadowRight;
    /**
     * Time of the last unpaired release, or 0 when none is pending; 0 makes the next release
     * always start a new pair.
     */
    private long lastTapTime = 0;
    private final int DOUBLE_CLICK_TIME = 500;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            shadowLeft.setVisibility(View.GONE);
            shadowRight.setVisibility(View.GONE);
        }
    };

    public AacController(Context context) {
        this(context, null);
    }

    public AacController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initViews();
    }

    public void setControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }

    private void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.layout_player_controller, this);

        controllerRoot = ViewUtil.findChildView(view, R.id.controller_root);
        controllerRoot.setOnTouchListener(this);
        shadowLeft = ViewUtil.findChildView(view, R.id.shadow_layout_left);
        shadowRight = ViewUtil.findChildView(view, R.id.shadow_layout_right);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the end of a touch counts as a tap. Returning true below also consumes ACTION_DOWN,
        // so the later events of the gesture keep arriving here.
        if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_UP) {

            long tapTime = System.currentTimeMillis();
            if (tapTime - lastTapTime < DOUBLE_CLICK_TIME) {
                // A pending hide from an earlier double tap is dropped so the new shadow stays up
                // for the full delay.
                handler.removeMessages(MSG_HIDE);

                // Thirds of the width in integer pixels: at width 900, an x of 600 or more
                // fast-forwards, 300 or less rewinds, and anything between toggles play and pause.
                if (event.getX() >= controllerRoot.getWidth() * 2 / 3) {
                    shadowRight.setVisibility(View.VISIBLE);
                    shadowLeft.setVisibility(View.GONE);

                    if (controlListener != null) {
                        controlListener.onFastForward();
                    }
                } else if (event.getX() <= controllerRoot.getWidth() / 3) {
                    shadowLeft.setVisibility(View.VISIBLE);
                    shadowRight.setVisibility(View.GONE);

                    if (controlListener != null) {
                        controlListener.onRewind();
                    }
                } else {
                    if (controlListener != null) {
                        controlListener.onPlayPauseClicked();
                    }
                }

                handler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY_MS);
                // Clearing the pair means a third quick tap starts a new pair instead of firing
                // again.
                lastTapTime = 0;
            } else {
                lastTapTime = tapTime;
            }
        }
        return true;
    }

    public interface ControlListener {
        void onFastForward();

        void onRewind();

        void onPlayPauseClicked();
    }
}
