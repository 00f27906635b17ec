/*
 * start always stops and releases any earlier player first, so only one plays at a time.
 */
package com.solvifen.alaya.util;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

/**
 * Plays the backing track (the "basic" file) while a recording runs.
 */
public class SoundRecorder {
    private MediaPlayer player;

    public void start(Activity activity, String path) {
        stop();
        // MediaPlayer.create returns null when the file can't be prepared. Nothing plays then, and
        // stop does nothing.
        player = MediaPlayer.create(activity, Uri.fromFile(new File(path)));
        if (player != null) player.start();
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
