/*
 * Exposes a BluetoothSppClient through the SppClient interface and forwards each call to it. When
 * CheckUtils.isNotNull rejects the held client, readPacket returns null, isConnected returns false
 * and the other calls do nothing.
 */
package com.solvifen.swiss.sdk.module.spp;

import android.bluetooth.BluetoothDevice;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.sdk.util.CheckUtils;

public class GuardedSppClient implements SppClient{
    /**
     * Created at construction; no code here reassigns it.
     */
    private SppClient sppClient = new BluetoothSppClient();

    @Override
    public void close() {
        if(CheckUtils.isNotNull(sppClient))
            sppClient.close();
    }

    @Override
    public AudioFrame readPacket() {
        if(CheckUtils.isNotNull(sppClient))
            return sppClient.readPacket();
        return null;
    }

    @Override
    public void connectDelayed(BluetoothDevice device, long delay) {
        if(CheckUtils.isNotNull(sppClient))
            sppClient.connectDelayed(device, delay);
    }

    @Override
    public void setStateListener(ConnectStateListener listener) {
        if(CheckUtils.isNotNull(sppClient))
            sppClient.setStateListener(listener);
    }

    @Override
    public boolean isConnected() {
        // False here means the client is missing, not only that the socket is down.
        if(CheckUtils.isNotNull(sppClient))
            return sppClient.isConnected();
        return false;
    }

    @Override
    public void write(byte[] message, boolean reliable) {
        if(CheckUtils.isNotNull(sppClient))
            sppClient.write(message,reliable);
    }


}
