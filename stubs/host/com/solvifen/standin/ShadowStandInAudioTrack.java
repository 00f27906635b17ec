package com.solvifen.standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * Robolectric's AudioTrack shadow, with what the stand-in mic's loopback ({@link StandInMic#loopback})
 * needs besides: it notes each track as it is made, and hands 16-bit PCM written as short[] (which
 * Robolectric's shadow leaves unwritten) to the mic; the playback head stays as Robolectric keeps it.
 */
@Implements(AudioTrack.class)
public class ShadowStandInAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;

    public ShadowStandInAudioTrack() {
        StandInMic.trackMade(this);
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        StandInMic.played(this, Arrays.copyOfRange(data, offset, offset + size), track.getChannelCount(), track.getSampleRate());
        return size;
    }
}
