/*
 * Gives actions a one-way state. start records the holder, registers the action and calls onStart.
 * Subclasses move the state through setState, and reaching STATE_COMPLETED unregisters the action
 * and notifies its callbacks. The capture hooks do nothing by default.
 */
package com.torbelio.cameraview.engine.action;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * An action that completes when its state is set to Integer.MAX_VALUE. It registers with the
 * holder on start and leaves it on completion.
 */
public abstract class BaseAction implements Action {
    public static final int STATE_COMPLETED = Integer.MAX_VALUE;

    private final List<CompletionCallback> callbacks = new ArrayList<>();
    private ActionHolder holder;
    private int state;

    @Override
    public final void start(@NonNull ActionHolder holder) {
        this.holder = holder;
        holder.addAction(this);
        onStart(holder);
    }

    @Override
    public final void abort(@NonNull ActionHolder holder) {
        // The holder is kept here too because setState needs it to unregister, and abort may come
        // before start.
        this.holder = holder;
        setState(STATE_COMPLETED);
    }

    protected void onStart(@NonNull ActionHolder holder) {
    }

    protected void setState(int newState) {
        // Completed is terminal: later calls, including a second abort, do nothing, and a repeated
        // state is ignored.
        if (state == STATE_COMPLETED || newState == state) return;
        state = newState;
        if (state == STATE_COMPLETED) {
            holder.removeAction(this);
            // Iterates a copy so a callback can add further callbacks without breaking the loop.
            for (CompletionCallback callback : new ArrayList<>(callbacks)) {
                callback.onActionCompleted(this);
            }
        }
    }

    public boolean isCompleted() {
        return state == STATE_COMPLETED;
    }

    @Override
    public void addCallback(@NonNull CompletionCallback callback) {
        callbacks.add(callback);
        // A callback added after completion is called at once, so late listeners still hear of it.
        if (isCompleted()) callback.onActionCompleted(this);
    }

    @Override
    public void onCaptureStarted(@NonNull ActionHolder holder, @NonNull CaptureRequest request) {
    }

    @Override
    public void onCaptureProgressed(@NonNull ActionHolder holder, @NonNull CaptureRequest request, @NonNull CaptureResult result) {
    }

    @Override
    public void onCaptureCompleted(@NonNull ActionHolder holder, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
    }
}
