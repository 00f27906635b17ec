/*
 * Operations of an SPP link: delayed connect, framed audio packet reads, queued or direct writes,
 * a state listener, a connected check and close.
 */
package com.solvifen.swiss.sdk.module.spp;

import android.bluetooth.BluetoothDevice;

import com.solvifen.swiss.device.AudioFrame;

public interface SppClient {
    void close();

    AudioFrame readPacket();

    void connectDelayed(BluetoothDevice device, long delay);

    void setStateListener(ConnectStateListener listener);

    boolean isConnected();

    void write(byte[] message, boolean reliable);
}
