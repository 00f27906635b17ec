/*
 * Combines actions: together starts every inner action and completes when all have, and timeout
 * completes with one inner action or aborts it after the deadline. BaseAction.start registers each
 * composite with the holder before onStart, so the composite receives capture events itself.
 */
package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CaptureRequest;

import androidx.annotation.NonNull;

/**
 * Actions made of other actions.
 */
public class Actions {

    /** Completes when every one of the actions has completed. */
    @NonNull
    public static BaseAction together(@NonNull final Action... actions) {
        return new BaseAction() {
            private int remaining;

            @Override
            protected void onStart(@NonNull ActionHolder holder) {
                // Set before any inner start, because an inner action may complete synchronously
                // during start and decrement at once; with three actions, the third completion
                // brings it to 0.
                remaining = actions.length;
                for (Action action : actions) {
                    action.addCallback(new CompletionCallback() {
                        @Override
                        protected void onActionCompleted(@NonNull Action completed) {
                            if (--remaining == 0) setState(STATE_COMPLETED);
                        }
                    });
                    action.start(holder);
                }
            }
        };
    }

    /** Runs the action and completes with it, or aborts it once timeoutMs have passed. */
    @NonNull
    public static BaseAction timeout(final long timeoutMs, @NonNull final Action action) {
        return new BaseAction() {
            private long startTime;

            @Override
            protected void onStart(@NonNull ActionHolder holder) {
                startTime = System.currentTimeMillis();
                action.addCallback(new CompletionCallback() {
                    @Override
                    protected void onActionCompleted(@NonNull Action completed) {
                        setState(STATE_COMPLETED);
                    }
                });
                action.start(holder);
            }

            @Override
            public void onCaptureStarted(@NonNull ActionHolder holder, @NonNull CaptureRequest request) {
                // The deadline is checked only when a capture starts, so without captures nothing
                // is aborted; abort completes the inner action, whose callback then completes this
                // one.
                if (!isCompleted() && System.currentTimeMillis() > startTime + timeoutMs) {
                    action.abort(holder);
                }
            }
        };
    }
}
