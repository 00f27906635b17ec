/*
 * Wraps a HeadsetManagerImpl and forwards start, setCallback and resume to it. Each call is
 * skipped when CheckUtils.isNotNull rejects the held manager.
 */
package com.solvifen.swiss.sdk.module.headset;

import com.solvifen.swiss.sdk.util.CheckUtils;

public class GuardedHeadsetManager implements HeadsetManager {
    /**
     * Created at construction. No code here reassigns it.
     */
    private HeadsetManager headsetManager = new HeadsetManagerImpl();

    @Override
    public void start() {
        if (CheckUtils.isNotNull(headsetManager))
            headsetManager.start();
    }

    @Override
    public void setCallback(ConnectionCallback callback) {
        if (CheckUtils.isNotNull(headsetManager))
            headsetManager.setCallback(callback);
    }

    @Override
    public void resume() {
        if (CheckUtils.isNotNull(headsetManager))
            headsetManager.resume();
    }
}
