package com.solvifen.standin;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/**
 * Stand-in for the phone's own microphone behind AudioRecord: a quiet room, delivered in real time
 * as a phone delivers it (a read of n bytes returns once n bytes' worth of time has passed since
 * recording began), so a loop reading it waits as on a phone instead of spinning.
 * {@link #install()} in a test's setup.
 */
public class StandInPhoneMic {
    public static void install() {
        ShadowAudioRecord.setSourceProvider(StandInPhoneMic::source);
    }

    private static ShadowAudioRecord.AudioRecordSource source(AudioRecord record) {
        long bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount() * 2;
        return new ShadowAudioRecord.AudioRecordSource() {
            private long start;
            private long delivered;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (start == 0) start = System.nanoTime();
                delivered += sizeInBytes;
                long wait = start + delivered * 1_000_000_000L / bytesPerSecond - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                return sizeInBytes;
            }
        };
    }
}
