package com.solvifen.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth stack as the SDK reaches a paired mic: Robolectric's
 * ShadowBluetoothDevice, except that a device played by a {@link StandInMic} hands out a fresh
 * RFCOMM socket per call, wired to that device (the stock shadow shares one socket among all
 * devices, so two mics could not be told apart). Other devices behave as the stock shadow.
 */
@Implements(BluetoothDevice.class)
public class ShadowMicBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice self;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInMic device = StandInMic.find(self.getAddress());
        if (device == null) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        return device.newSocket(uuid);
    }

    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
        StandInMic.resetAll();
    }
}
