/*
 * Static helpers that ask the default Bluetooth adapter whether it is on and whether a headset is
 * connected, reporting false when a query throws, plus a millisecond call throttle.
 */
package com.solvifen.alaya.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;

public class BluetoothUtils {

    private static long lastThrottleTime = 0;

    private static final String TAG = "BlueToothUtils";


    public static boolean isBluetoothEnabled() {
        boolean enable = false;
        //蓝牙是否打开
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            enable = adapter.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enable;
    }

    public static boolean isBluetoothHeadsetConnected() {
        boolean connected = false;
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A headset counts only while the adapter is on and the headset profile reports
            // STATE_CONNECTED.
            if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
                connected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    public static boolean isThrottled(long mis) {
        long now = System.currentTimeMillis();
        long timeD = now - lastThrottleTime;
        // Inside mis milliseconds of the last accepted call this returns true and keeps the mark;
        // otherwise it records now, e.g. with mis 500: false, then true 200 ms later, then false
        // 600 ms after the first.
        if (timeD > 0 && timeD < mis) {
            return true;
        }
        lastThrottleTime = now;
        return false;
    }

}
