package com.solvifen.alaya.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvifen.alaya.util.LogUtils;

/**
 * Hears wired headsets being plugged in and out (Intent.ACTION_HEADSET_PLUG) while the activity
 * that registered it is resumed.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetReceiver";
    private final Activity activity;

    public HeadsetReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            LogUtils.i(TAG, activity.getLocalClassName() + ": headset " + (plugged ? "plugged" : "unplugged"));
        }
    }
}
