package com.solvifen.swiss.dsp.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly; messages arriving after the owner is gone
 * are dropped.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> ownerRef;

    public WeakHandler(T owner) {
        super(Looper.getMainLooper());
        ownerRef = new WeakReference<>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        T owner = ownerRef.get();
        if (owner != null) {
            handleMessage(msg, owner);
        }
    }

    public abstract void handleMessage(Message msg, T owner);
}
