package com.torbelio.cameraview.engine.action;

import androidx.annotation.NonNull;

/**
 * Told when an action completes.
 */
public abstract class CompletionCallback {

    protected abstract void onActionCompleted(@NonNull Action action);
}
