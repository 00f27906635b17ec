/*
 * Measures the delay between playing a test signal through WavePlayer and the signal's loudest
 * 16-bit sample appearing in audio streamed by the DeviceController. start prepares the device and
 * requests transient exclusive audio focus. measure depends on that request: when focus was not
 * granted it reports -1 through ByteCountListener.onBytesProcessed and reverts. Each run skips
 * five callbacks, starts the tone and collects the peak, then 1900 ms later converts it to
 * milliseconds on the main looper. The first four samples form a baseline, and later runs are
 * compared against it until one agrees or more than six samples exist; revert then restores the
 * device.
 */
package com.solvifen.swiss.latency;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solvifen.swiss.R;
import com.solvifen.swiss.config.BitRate;
import com.solvifen.swiss.config.SceneMode;
import com.solvifen.swiss.config.Switch;
import com.solvifen.swiss.listener.ByteCountListener;
import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.sdk.dialog.DelayTestDialog;

import java.util.ArrayList;
import java.util.Collections;

public class LatencyCalibrator
{
    /**
     * Stays 0 until the first callback after the skip starts the tone, then 1 while callbacks feed
     * accumulatePeak; each measure resets it to 0.
     */
    private short phase = 0;
    private DeviceController controller;
    /**
     * Counts measure calls since the last reported result and is compared against 10 when a run is
     * evaluated; it is reset to 0 only after a report.
     */
    private int attempts = 0;
    private short peakValue;
    private long peakPosition;
    private short skipCount;
    /**
     * Set by the four-sample baseline step and not reset by measure, so comparisons and the
     * fallback average use the latest baseline.
     */
    private long calibratedDelay;
    private Context context;
    private WavePlayer delayPlayer;
    private long playerLatency;
    /**
     * Holds one entry per evaluated run: the clamped latency when a peak was found, or a 0 added
     * in the comparison path when none was. Its size selects the baseline step and the six-sample
     * limit.
     */
    private ArrayList<Long> latencySamples;
    /**
     * Signed latencies from runs after the baseline, including the brand offset, averaged once the
     * six-sample limit is passed.
     */
    private ArrayList<Long> correctedLatencies;
    private ByteCountListener listener;
    private DelayTestDialog helper;
    /**
     * Stays -1 until start stores the requestAudioFocus result.
     */
    private int focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Frames seen so far in this run, so peakPosition indexes across all callbacks rather than
     * within one buffer.
     */
    private long sampleOffset;

    public LatencyCalibrator(Context context, String tag, DeviceController controller, ByteCountListener listener) {
        this.latencySamples = new ArrayList<Long>(8);
        this.correctedLatencies = new ArrayList<Long>(8);
        this.focusRequest = -1;
        this.controller = controller;
        this.listener = listener;
        this.context = context;
        if (!TextUtils.isEmpty(tag)) {
            // The dialog exists only for a non-empty tag, and every later use checks it for null.
            this.helper = new DelayTestDialog(context, tag);
        }
    }

    // Frames are 4 bytes; the first two hold a little-endian 16-bit sample.
    private void accumulatePeak(final byte[] data) {
        if (data == null) {
            return;
        }
        // Trailing bytes beyond a multiple of four are ignored and are not counted in
        // sampleOffset.
        final int frameCount = data.length / 4;
        for (int i = 0; i < frameCount; ++i) {
            // Example: bytes 0x10 then 0x27 give 0x2710, or 10000. A high byte of 0x80 or more
            // gives a negative value, which never beats the starting peak of 0.
            final short sample = (short)(((data[i * 4 + 1] & 0xFF) << 8) | (data[i * 4] & 0xFF));
            // The strict comparison keeps the earliest frame when an equal peak repeats.
            if (sample > this.peakValue) {
                this.peakValue = sample;
                this.peakPosition = this.sampleOffset + i;
            }
        }
        this.sampleOffset += frameCount;
    }

    public void start() {
        if (this.controller == null) {
            return;
        }
        // revert undoes these settings except setSpeed, which stays 0.
        this.controller.enableMode(Switch.CLOSE);
        this.controller.setSpeed(0);
        this.controller.disableMode(Switch.OPEN);
        this.controller.applyEffect(SceneMode.DEVOCAL_OPEN);
        this.controller.setGain(0);
        this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(final int focusChange) {
            }
        };
        // The stored result lets measure refuse to run without focus; the listener above ignores
        // all focus changes.
        this.focusRequest = ((AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }

    public void revert() {
        if (this.controller == null) {
            return;
        }
        this.controller.enableMode(Switch.OPEN);
        this.controller.disableMode(Switch.OPEN);
        this.controller.applyEffect(SceneMode.REVERT);
        this.controller.setGain(90);
        // Focus is abandoned only when start created a listener, so a revert before start skips
        // this step.
        if (this.focusListener != null) {
            ((AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this.focusListener);
        }
        // new Handler() binds to the calling thread's Looper and needs one, so the dialog is
        // dismissed on the thread that called revert.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (LatencyCalibrator.this.helper != null) {
                    LatencyCalibrator.this.helper.dismiss();
                }
            }
        });
    }

    public void measure() {
        if (this.controller == null) {
            return;
        }
        // A denied request, or start never called so focusRequest is still -1, ends calibration
        // with -1.
        if (this.focusRequest != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (this.listener != null) {
                this.listener.onBytesProcessed(-1L);
            }
            this.revert();
            return;
        }
        if(this.helper!=null) {
            this.helper.show();
        }
        // Only per-run state is reset; attempts, both sample lists and calibratedDelay carry over
        // between runs.
        this.phase = 0;
        this.peakValue = 0;
        this.sampleOffset = 0L;
        this.peakPosition = 0L;
        this.skipCount = 0;
        this.playerLatency = 0L;
        this.controller.startStreaming(new ReadListener() {
            @Override
            public void onData(byte[] data, long bytesRead, long timestamp) {
                if (skipCount < 5) {
                    skipCount++;
                    return;
                }
                switch (phase) {
                    case 0: {
                        phase = 1;
                        // A new player is made each run, and the delayed evaluation reads its
                        // delay and position after closing it.
                        delayPlayer = new WavePlayer();
                        delayPlayer.play(context, R.raw.swiss_delay_signal);
                        // Further callbacks keep feeding accumulatePeak until this evaluation runs
                        // 1900 ms later on the main looper.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                delayPlayer.close();
                                controller.setSmoothing(BitRate.HIGH_BITRATE, 0);
                                long latency = 0L;
                                // peakPosition stays 0 when no positive sample arrived, and such a
                                // run adds no sample at this point.
                                if (peakPosition > 0L) {
                                    playerLatency = delayPlayer.getDelay();
                                    final int position = delayPlayer.getPosition();
                                    long clamped = 0L;
                                    // Peak frame index at 44.1 kHz converted to milliseconds, minus the player's own delay
                                    long measured = (long)((peakPosition - (4410 - position)) * 1000.0f / 44100.0f) - playerLatency;
                                    // Example: peakPosition 8820, position 0 and playerLatency 20
                                    // give (8820 - 4410) * 1000 / 44100 = 100, minus 20, so 80 ms;
                                    // with position 4410 the result is 180. A negative result is
                                    // stored as 0 in latencySamples, while latency keeps its sign.
                                    if (measured > 0L) {
                                        clamped = measured;
                                    }
                                    latency = measured;
                                    latencySamples.add(clamped);
                                }
                                decide: {
                                    // With fewer than four samples and fewer than ten attempts,
                                    // the run retries after 500 ms. Reaching ten attempts without
                                    // exactly four samples goes straight to the comparison path.
                                    if (attempts >= 10 || latencySamples.size() >= 4) {
                                        if (latencySamples.size() == 4) {
                                            // The baseline is the mean of the three smallest
                                            // sorted samples, with the sum starting at -1.
                                            // Example: 100, 110, 120 and 200 give (-1 + 100 + 110
                                            // + 120) / 3 = 109.
                                            calibratedDelay = -1L;
                                            Collections.sort(latencySamples);
                                            for (int i = 0; i < latencySamples.size() - 1; ++i) {
                                                calibratedDelay += latencySamples.get(i);
                                            }
                                            calibratedDelay /= latencySamples.size() - 1;
                                            // The smallest sample replaces the mean when it is
                                            // above half the mean and more than 30 below it.
                                            // Example: 60, 140, 150 and 160 give a mean of 116,
                                            // and 60 lies between 58 and 86, so the baseline
                                            // becomes 60.
                                            if (latencySamples.get(0) > calibratedDelay / 2L && latencySamples.get(0) < calibratedDelay - 30L) {
                                                calibratedDelay = latencySamples.get(0);
                                            }
                                            // One device brand, matched on Build.BRAND, gets 50 ms
                                            // added to the baseline here and to each later latency
                                            // below.
                                            if (Build.BRAND.equalsIgnoreCase("Xiaomi")) {
                                                calibratedDelay += 50L;
                                            }
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LatencyCalibrator.this.measure();
                                                }
                                            }, 3000L);
                                            break decide;
                                        }
                                        if (Build.BRAND.equalsIgnoreCase("Xiaomi")) {
                                            latency += 50L;
                                        }
                                        // Every comparison run adds one entry to latencySamples:
                                        // with a peak the clamped value was already added above,
                                        // and without one a 0 is added here.
                                        if (peakPosition > 0L) {
                                            correctedLatencies.add(latency);
                                        } else {
                                            latencySamples.add(0L);
                                        }
                                        // Only a latency 50 ms or more below the baseline forces
                                        // another run, and the baseline is what gets reported.
                                        // Example: with baseline 109, latency 80 differs by 29 and
                                        // reports 109, while latency 40 differs by 69 and retries.
                                        if (peakPosition > 0L && calibratedDelay - latency < 50L) {
                                            if (listener != null) {
                                                listener.onBytesProcessed(calibratedDelay);
                                            }
                                            revert();
                                            attempts = 0;
                                            break decide;
                                        }
                                        // Up to six stored samples, a disagreeing run triggers
                                        // another after 500 ms. Runs without a peak add a zero
                                        // sample here, so they also count toward this limit.
                                        if (latencySamples.size() <= 6) {
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LatencyCalibrator.this.measure();
                                                }
                                            }, 500L);
                                            break decide;
                                        }
                                        // Past six samples, the mean of all post-baseline run
                                        // values is reported. When no run after the baseline found
                                        // a peak, the baseline is reported instead.
                                        long sum = 0L;
                                        for (int j = 0; j < correctedLatencies.size(); ++j) {
                                            sum += correctedLatencies.get(j);
                                        }
                                        long average = correctedLatencies.isEmpty() ? calibratedDelay : sum / correctedLatencies.size();
                                        if (listener != null) {
                                            listener.onBytesProcessed(average);
                                        }
                                        revert();
                                        // Neither sample list is cleared, so a later calibration
                                        // on this instance starts with the earlier samples.
                                        attempts = 0;
                                    } else {
                                        new Handler(Looper.getMainLooper()).postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LatencyCalibrator.this.measure();
                                                    }
                                                },
                                                500L
                                        );
                                    }
                                    return;
                                }
                            }
                        }, 1900L);
                        break;
                    }
                    case 1: {
                        // Each callback after the tone starts adds its frames to the running peak
                        // search.
                        accumulatePeak(data);
                        break;
                    }
                    default: {
                    }
                }
            }

            @Override
            public void onReadEnd() {
            }
        }, false, false, BitRate.HIGH_BITRATE, 0);
        // Counts only runs that reached startStreaming; runs stopped by the focus check do not
        // count.
        ++this.attempts;
    }
}
