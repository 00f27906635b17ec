/*
 * Receives SPP connect results; RfcommSocketConnection always passes index 0.
 */
package com.solvifen.swiss.sdk.module.spp;

public interface ConnectStateListener {
    /**
     * 连接结果回调
     * */
    void onConnectChanged(boolean connState, int index);
}
