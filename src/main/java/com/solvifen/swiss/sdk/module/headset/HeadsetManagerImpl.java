/*
 * Forwards start, setCallback and resume to a HeadsetConnectionMonitor created at construction.
 * Each call returns without effect when that field is null.
 */
package com.solvifen.swiss.sdk.module.headset;

public class HeadsetManagerImpl implements HeadsetManager {
    /**
     * No code here reassigns this field after construction.
     */
    private HeadsetConnectionMonitor headsetManager = new HeadsetConnectionMonitor();

    @Override
    public void start() {
        if (headsetManager == null) {
            return;
        }

        headsetManager.start();
    }

    @Override
    public void setCallback(ConnectionCallback callback) {
        if (headsetManager == null) {
            return;
        }

        headsetManager.setCallback(callback);
    }

    @Override
    public void resume() {
        if (headsetManager == null) {
            return;
        }

        headsetManager.resume();
    }
}
