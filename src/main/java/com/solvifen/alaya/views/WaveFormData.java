/*
 * Turns raw 16-bit interleaved stereo PCM into per-channel peak levels for a view subclass. start
 * sizes one chunk of time milliseconds of audio and a direct buffer four chunks long. feedData
 * appends the bytes, hands each full chunk to processChunk and keeps the remainder for the next
 * call. processChunk finds each channel's max and min, scales them by 1/Short.MAX_VALUE, blends
 * them with the previous values and reports them through onLeftLevel, then onRightLevel. reset
 * drops both buffers, so start must run before feeding again.
 */
package com.solvifen.alaya.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solvifen.alaya.audio.util.AudioUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class WaveFormData extends View implements WaveDataSink {

    /**
     * While true, feedData still advances dataTime but skips level processing.
     */
    protected boolean paused = false;
    protected double dataTime = 0;
    private float smoothMinRight, smoothMaxRight;
    private float smoothMinLeft, smoothMaxLeft;
    private float bytesPerMs;
    /**
     * Weight of the previous value in the blend; at 0 the new peak is reported as it is, and at
     * 0.5 a previous 0.2 and a new 0.6 give 0.4.
     */
    private float smoothing = 0f;
    private int time = 80;
    private byte[] chunkBuffer;
    private ByteBuffer byteBuffer;
    protected int[] channelLevels = new int[2];

    public WaveFormData(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WaveFormData(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveFormData(Context context) {
        super(context);
    }

    @Override
    public void start(int rate, int channels) {
        // For example, 44100 Hz stereo gives 80 * 44100 * 2 * 2 / 1000 = 14112 bytes per chunk and
        // 56448 bytes of buffer.
        int size = time * rate * channels * 2 / 1000;
        // Float division keeps the fraction, e.g. 44100 Hz mono gives 88.2.
        bytesPerMs = rate * channels * 2 / 1000f;
        // Allocated only when null, so a later start with a different format keeps the old sizes
        // unless reset ran first.
        if (chunkBuffer == null) {
            chunkBuffer = new byte[size];
        }
        dataTime = 0;
        if (byteBuffer == null) {
            byteBuffer = ByteBuffer.allocateDirect(size * 4);
        }
    }

    @Override
    public void setDataTime(long dataTime) {
        this.dataTime = dataTime;
    }

    @Override
    public void feedData(byte[] audioData) {
        if (audioData == null || chunkBuffer == null || byteBuffer == null) return;
        // Milliseconds represented by these bytes; at 176.4 bytes per ms, a 14112-byte array adds
        // 80.
        dataTime += (audioData.length / bytesPerMs);
        if (paused) return;

        // One call may not exceed the buffer's free space, which is four chunks minus any leftover
        // bytes, or put throws BufferOverflowException.
        byteBuffer.put(audioData, 0, audioData.length);
        ((Buffer) byteBuffer).flip();
        // Reads whole chunks only; compact then moves the unread tail to the front for the next
        // call.
        while ((byteBuffer.remaining() / chunkBuffer.length) > 0) {
            byteBuffer.get(chunkBuffer);
            processChunk(chunkBuffer);
        }
        byteBuffer.compact();
    }

    private void processChunk(byte[] rawDataChunk) {
        if (rawDataChunk == null) return;
        // Interleaved 16-bit little-endian stereo frames: 4 bytes per frame
        int step = 4;
        short leftMinValue = 0, leftMaxValue = 0, rightMinValue = 0, rightMaxValue = 0;
        for (int i = 0; i < rawDataChunk.length / step; i++) {
            int offset = i * 4;
            // Little-endian: the bytes 0x34 then 0x12 give 0x1234.
            short currentLeftValue = (short) (rawDataChunk[offset] & 0xff | (rawDataChunk[offset + 1] & 0xff) << 8);
            short currentRightValue = (short) (rawDataChunk[offset + 2] & 0xff | (rawDataChunk[offset + 3] & 0xff) << 8);

            // The first frame seeds both extremes so they start from real samples, not from 0.
            if (i == 0) {
                leftMaxValue = currentLeftValue;
                leftMinValue = leftMaxValue;

                rightMaxValue = currentRightValue;
                rightMinValue = rightMaxValue;
                continue;
            }
            if (currentLeftValue > leftMaxValue) {
                leftMaxValue = currentLeftValue;
            } else if (currentLeftValue < leftMinValue) {
                leftMinValue = currentLeftValue;
            }

            if (currentRightValue > rightMaxValue) {
                rightMaxValue = currentRightValue;
            } else if (currentRightValue < rightMinValue) {
                rightMinValue = currentRightValue;
            }
        }
        channelLevels = AudioUtils.computePeakLevels(rawDataChunk, 16, 2);
        updateLeftPeaks(leftMaxValue, leftMinValue);
        updateRightPeaks(rightMaxValue, rightMinValue);
    }

    private void updateLeftPeaks(short max, short min) {
        float normalizedMax = norm(max);
        float normalizedMin = norm(min);
        smoothMaxLeft = normalizedMax * (1 - smoothing) + (smoothMaxLeft * smoothing);
        smoothMinLeft = normalizedMin * (1 - smoothing) + (smoothMinLeft * smoothing);
        onLeftLevel(smoothMaxLeft, smoothMinLeft);
    }

    private void updateRightPeaks(short max, short min) {
        float normalizedMax = norm(max);
        float normalizedMin = norm(min);
        smoothMaxRight = normalizedMax * (1 - smoothing) + (smoothMaxRight * smoothing);
        smoothMinRight = normalizedMin * (1 - smoothing) + (smoothMinRight * smoothing);
        onRightLevel(smoothMaxRight, smoothMinRight);
    }

    private float norm(short value) {
        // 32767 maps to 1.0 and -32768 to about -1.00003.
        return ((float) value) / Short.MAX_VALUE;
    }

    public synchronized void onLeftLevel(float max, float min) {
    }

    public synchronized void onRightLevel(float max, float min) {
    }

    /**
     * Smoothed peaks and paused survive reset; feedData returns early until start reallocates the
     * buffers.
     */
    @Override
    public void reset() {
        if (chunkBuffer != null) {
            chunkBuffer = null;
        }
        if (byteBuffer != null) {
            ((Buffer) byteBuffer).clear();
            byteBuffer = null;
        }
        dataTime = 0;
    }

}
