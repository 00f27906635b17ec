package com.solvifen.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth adapter: Robolectric's ShadowBluetoothAdapter plus the hidden
 * getConnectionState() the SDK reads by reflection at start, connected while a paired
 * {@link StandInMic} is switched on.
 */
@Implements(BluetoothAdapter.class)
public class ShadowMicBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    protected int getConnectionState() {
        return StandInMic.anyOn() ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }
}
