/*
 * Runs a fixed number of timed start/stop cycles on one shared instance. start() loads the cycle
 * count and cycle length from ActTestSetActivity. The handler then alternates MSG_START and
 * MSG_STOP, calling onStart and onStop for each cycle and onTimeout after the last one.
 */
package com.torbelio.library.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.torbelio.voice.mobile.ui.ActTestSetActivity;

public class IdleTimer {

    private final int MSG_STOP = 3100;
    private final int MSG_START = 3101;
    private static IdleTimer instance;
    private boolean running = false;
    private int remainingCount = 5;
    private int intervalSeconds = 600;

    public static IdleTimer getInstance() {
        synchronized (IdleTimer.class) {
            if (instance == null) {
                instance = new IdleTimer();
            }
        }
        return instance;
    }

    public void start(IdleCallback callback) {
        this.callback = callback;
        remainingCount = ActTestSetActivity.testFrequency;
        intervalSeconds = ActTestSetActivity.testRecordTime;
        mHandler.sendEmptyMessage(MSG_START);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * every callback runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_STOP:
                    if (callback != null) {
                        callback.onStop();
                    }
                    if (remainingCount > 0) {
                        mHandler.sendEmptyMessageDelayed(MSG_START, 10 * 1000);
                    } else {
                        if (callback != null) {
                            callback.onTimeout();
                        }
                        running = false;
                    }
                    break;
                case MSG_START:
                    running = true;
                    // The count drops before MSG_STOP checks it, so testFrequency 2 with
                    // testRecordTime 600 gives onStart, onStop 600 s later, a 10 s pause, a second
                    // cycle, then onTimeout. A value of 0 or less still gives one cycle.
                    remainingCount--;
                    if (callback != null) {
                        callback.onStart();
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_STOP, intervalSeconds * 1000);
                    break;
            }
        }
    };

    private IdleCallback callback;

    public interface IdleCallback {
        void onStart();
        void onStop();
        void onTimeout();
    }

}
