/*
 * Declares starting, resuming and a ConnectionCallback hook for headset link changes.
 */
package com.solvifen.swiss.sdk.module.headset;

public interface HeadsetManager {
    void start();

    void setCallback(ConnectionCallback callback);

    void resume();
}
