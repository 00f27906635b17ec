/*
 * Meters 16-bit little-endian stereo PCM for a level display. feedBytes or feedAll find each
 * chunk's largest absolute sample per channel, map it to 0..1 on a -60 dB floor, and blend it into
 * smoothLeft and smoothRight. refreshLevels then updates a time-based peak hold and publishes
 * levels and peaks as ints scaled by the constructor's sampleRate, which the getters return. The
 * getters change only after refreshLevels; stop clears the smoothing and holds, close zeros the
 * published ints, and no method is synchronized.
 */
package com.solvifen.alaya.audio.util;

public class VolumeMeter {

    private double leftEnvelope = 0.0, rightEnvelope = 0.0;

    private int leftLevel;

    private int rightLevel;

    private int leftPeak;

    private int rightPeak;

    /**
     * Read only by checkVolumeGate.
     */
    private int maxVolume = 32000;

    /**
     * Chunks at or below -60 dB read as 0, and a full-scale chunk reads as 1.
     */
    private double floorDb = -60.0;

    private int sampleRate = 0;

    /**
     * 0 means not yet set; on first use updatePeakHold replaces it and both hold timers with the
     * current time.
     */
    private long lastUpdateMs = 0;

    private long now = 0, elapsed = 0;

    private long lastLeftPeak = 0, lastRightPeak = 0, leftPeakElapsed = 0, rightPeakElapsed = 0;

    private final int peakHoldMs = 2000;

    private double leftPeakHoldLevel = 0.0, rightPeakHoldLevel = 0.0, decay = 0.0;

    private double smoothLeft = 0.0, smoothRight = 0.0;


    public VolumeMeter(int sampleRate) {
        super();
        this.sampleRate = sampleRate;
    }

    public int getLeftLevel() {
        return leftLevel;
    }

    public int getRightLevel() {
        return rightLevel;
    }

    public int getLeftPeak() {
        return leftPeak;
    }

    public int getRightPeak() {
        return rightPeak;
    }


    /**
     * size must not exceed data.length; bytes past size are ignored.
     */
    public void feedBytes(byte[] data, int size) {
        measureLevels(data, size);
    }

    public void feedAll(byte[] data) {
        measureLevels(data, data.length);
    }

    /**
     * The published ints keep their last values until the next refreshLevels.
     */
    public void stop() {
        setSmoothLeft(0);
        setSmoothRight(0);
        leftPeakHoldLevel = 0.0;
        rightPeakHoldLevel = 0.0;

    }


    public void close() {
        leftLevel = 0;
        rightLevel = 0;
        leftPeak = 0;
        rightPeak = 0;
    }


    /**
     * Only readSize / 4 whole frames are read and trailing bytes are ignored. Example: a peak of
     * 3277 gives about 0.1, which is -20 dB, so (-20 + 60) / 60 ≈ 0.667. A sample of -32768 gives
     * 1.0, and a silent chunk gives log10(0) = -Infinity, which is clamped to 0.
     */
    private void measureLevels(byte[] buffer, int readSize) {
        double left = 0.0, right = 0.0;
        short sampleLeft, sampleRight;
        final int STEP = 1;
        int i = 0;
        for (; i < (readSize / 4); i = i + STEP) {


            sampleLeft = (short) (buffer[4 * i] & 0xff | (buffer[4 * i + 1] & 0xff) << 8);
            sampleRight = (short) (buffer[4 * i + 2] & 0xff | (buffer[4 * i + 3] & 0xff) << 8);

            checkVolumeGate(sampleLeft, sampleRight);
            if (left < (Math.abs(sampleLeft) / 32768.0)) {
                left = (Math.abs(sampleLeft) / 32768.0);
            }
            if (right < (Math.abs(sampleRight) / 32768.0)) {
                right = (Math.abs(sampleRight) / 32768.0);
            }
        }
        left = (Math.log10(left) * 20 - floorDb) / Math.abs(floorDb);
        right = (Math.log10(right) * 20 - floorDb) / Math.abs(floorDb);
        if (left > 1.0) {
            left = 1.0;
        }
        if (left < 0.0) {
            left = 0.0;
        }
        if (right > 1.0) {
            right = 1.0;
        }
        if (right < 0.0) {
            right = 0.0;
        }

        double smoothValue = 0.80;

        // A rise jumps straight to the new value; a fall blends 80% new with 20% old. Example:
        // smooth 0.9 and new 0.5 give 0.4 + 0.18 = 0.58.
        if (left > smoothLeft) {
            smoothLeft = left;
        } else {
            smoothLeft = left * smoothValue + smoothLeft * 0.2;
        }
        if (right > smoothRight) {
            smoothRight = right;
        } else {
            smoothRight = right * smoothValue + smoothRight * 0.2;
        }

        setSmoothLeft(smoothLeft);
        setSmoothRight(smoothRight);
    }

    public double getSmoothLeft() {
        return this.smoothLeft;
    }

    public void setSmoothLeft(double smoothLeft) {
        this.smoothLeft = smoothLeft;
    }

    public double getSmoothRight() {
        return this.smoothRight;
    }

    public void setSmoothRight(double smoothRight) {
        this.smoothRight = smoothRight;
    }

    /**
     * The peak hold is updated before the envelopes are re-read, so it compares against the
     * envelope from the previous refresh. With sampleRate 0 every published value is 0.
     */
    public void refreshLevels() {
        updatePeakHold();
        leftEnvelope = getSmoothLeft();
        rightEnvelope = getSmoothRight();
        leftLevel = (int) (leftEnvelope * sampleRate);
        rightLevel = (int) (rightEnvelope * sampleRate);
        leftPeak = (int) (leftPeakHoldLevel * sampleRate);
        rightPeak = (int) (rightPeakHoldLevel * sampleRate);
    }

    /**
     * Decay per call is elapsed / 500 / sampleRate in 0..1 units, where 500 is peakHoldMs / 4 by
     * integer division. Example: 100 ms at 48000 gives 0.2 / 48000 ≈ 0.0000042. A gap of more than
     * 2000 ms since the last call resets both holds to the envelopes.
     */
    private void updatePeakHold() {
        if (sampleRate == 0) {
            return;
        }
        now = System.currentTimeMillis();
        lastUpdateMs = lastUpdateMs == 0 ? now : lastUpdateMs;
        lastLeftPeak = lastLeftPeak == 0 ? now : lastLeftPeak;
        lastRightPeak = lastRightPeak == 0 ? now : lastRightPeak;
        elapsed = now - lastUpdateMs;
        leftPeakElapsed = now - lastLeftPeak;
        rightPeakElapsed = now - lastRightPeak;
        decay = (((double) elapsed / (double) (peakHoldMs / 4)) * 1.0 / sampleRate);
        if (elapsed > peakHoldMs) {
            leftPeakHoldLevel = leftEnvelope;
            rightPeakHoldLevel = rightEnvelope;
            lastLeftPeak = now;
            lastRightPeak = now;
            lastUpdateMs = now;
            return;
        }
        // A hold older than 2000 ms drops to the envelope. Otherwise it decays, and if it falls
        // below the envelope or below 0 it snaps to the envelope and its hold timer restarts.
        if (leftPeakElapsed > peakHoldMs) {
            leftPeakHoldLevel = leftEnvelope;
            lastLeftPeak = now;
        } else {
            leftPeakHoldLevel = leftPeakHoldLevel - decay;
            if (leftPeakHoldLevel < 0 || leftPeakHoldLevel < leftEnvelope) {
                leftPeakHoldLevel = leftEnvelope;
                lastLeftPeak = now;
            }
        }
        if (rightPeakElapsed > peakHoldMs) {
            rightPeakHoldLevel = rightEnvelope;
            lastRightPeak = now;
        } else {
            rightPeakHoldLevel = rightPeakHoldLevel - decay;
            if (rightPeakHoldLevel < 0 || rightPeakHoldLevel < rightEnvelope) {
                rightPeakHoldLevel = rightEnvelope;
                lastRightPeak = now;
            }
        }
        lastUpdateMs = now;
    }

    // compares both samples against maxVolume; the result has no effect
    private void checkVolumeGate(int sampleLeft, int sampleRight) {
        try {
            if (Math.abs(sampleRight) < maxVolume && Math.abs(sampleLeft) < maxVolume) {
                // nothing to do
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
