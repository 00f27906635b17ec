/*
 * Watches the system volume-changed broadcast for one activity and passes the current music-stream
 * volume to a listener. register installs the receiver on the activity and unregister removes it,
 * so the two are called as a pair around the time the page needs updates. The listener is read at
 * each broadcast, so it may be set before or after register.
 */
package com.torbelio.voice.mobile.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Reports the system music volume each time it changes (the volume keys, other apps).
 */
public class VolumeMonitor {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

    private final Activity activity;
    private final AudioManager audioManager;
    private VolumeListener listener;
    private BroadcastReceiver receiver;

    public interface VolumeListener {
        void onVolumeChanged(int volume);
    }

    public VolumeMonitor(Activity activity) {
        this.activity = activity;
        // The AudioManager is fetched once here and reused to read the level on every broadcast.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setListener(VolumeListener listener) {
        this.listener = listener;
    }

    public void register() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only music-stream changes are passed on, as the current music volume.
                if (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC && listener != null) {
                    // The broadcast's own values are not passed on; the level is read back from
                    // AudioManager, so it lies between zero and the stream's maximum.
                    listener.onVolumeChanged(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public void unregister() {
        // The null check lets unregister run before register, or twice, without the platform
        // throwing for an unknown receiver; clearing the field allows a later register.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
