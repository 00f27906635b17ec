package com.solvifen.swiss.sdk.module.headset;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth headset link came up or went down; a null device stands for all of them.
 */
public interface ConnectionCallback {
    void onConnectionChanged(boolean connected, BluetoothDevice device);
}
