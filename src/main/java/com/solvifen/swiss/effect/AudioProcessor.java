/*
 * Processes 16-bit PCM byte buffers in a fixed order: optional gain on every second sample,
 * upsampling from the SDK rate to 48000 when needed, block-wise noise suppression, then conversion
 * to the output rate. initialize() builds two suppressors, and setSuppressionMode() picks which
 * one is active. setNoiseLevel() switches suppression on or off and sets the active suppressor's
 * strength. Bytes that do not fill a whole block wait in pendingBytes between process() calls, so
 * calls must come in stream order.
 */
package com.solvifen.swiss.effect;

import com.solvifen.swiss.config.Level;
import com.solvifen.swiss.config.StatusBitmap;
import com.solvifen.swiss.jni.noisesuppression.NoiseSuppression;
import com.solvifen.swiss.jni.resample.Resample;
import com.solvifen.swiss.sdk.product.SdkConfig;

public class AudioProcessor {
  private boolean suppressionEnabled = false;
  /**
   * Holds input left over from the previous process() call, always shorter than one block; sized
   * to the low suppressor's block.
   */
  private byte[] pendingBytes;
  private int pendingLength;
  /**
   * Only 4 and 8 let mapNoiseLevel enable suppression; 8 selects the high suppressor, any other
   * value the low one.
   */
  private int suppressionMode = 4;
  /**
   * Output rate of process(); when it differs from the SDK rate, input is upsampled, and it
   * decides which resampler runs at the end.
   */
  private int sampleRate = SdkConfig.sampleRate;
  /**
   * -1 means no level applied yet, so the first setNoiseLevel call always pushes a parameter.
   */
  private int lastNoiseLevel = -1;
  private Resample upsampler;
  private Resample downsampler;
  private NoiseSuppression lowSuppressor;
  private NoiseSuppression highSuppressor;
  private NoiseSuppression activeSuppressor;

  private StatusBitmap bitmapMode = StatusBitmap.BITMAP_BOTH_ACTIVE;
  private final int MIN_VALUE = -32768;
  private final int MAX_VALUE = 32767;

  public AudioProcessor() {
    initialize();
  }

  // Scales every second 16-bit little-endian sample by the gain, leaving the others unchanged.
  private byte[] applyGain(byte[] buffer, double gain) {
    if (buffer == null) return null;
    short[] samples = new short[buffer.length / 2];
    byte[] output = new byte[buffer.length];
    for (int i = 0; i < samples.length; i++) {
      // Rebuilds the signed sample from the low then the high byte, e.g. bytes 0x34, 0x12 give
      // 0x1234; an odd trailing byte is never read and stays zero in the output.
      samples[i] = (short) (buffer[2 * i] & 0xff | (buffer[2 * i + 1] & 0xff) << 8);
      int value = i % 2 == 0 ? samples[i] : (int) (samples[i] * gain);
      // Clamping stops wrap-around: 20000 with gain 2 becomes 32767 rather than a negative sample.
      value = clampSample(value);
      output[2 * i] = (byte) (value & 0xff);
      // Masking with 0xff00 also works for negatives: -1 gives a high byte of 0xFF, so the bytes
      // come out FF FF.
      output[2 * i + 1] = (byte) ((value & 0xff00) >> 8);
    }
    return output;
  }

  /**
   * Only modes 4 and 8 touch suppressionEnabled: MEDIUM maps to 1 and HIGHT to 2, OFF disables
   * suppression and returns 0, and any other level enables it at 0.
   */
  private int mapNoiseLevel(Level level) {
    if (suppressionMode != 4 && suppressionMode != 8) {
      return 0;
    }
    suppressionEnabled = true;
    switch (level) {
      case MEDIUM:
        return 1;
      case HIGHT:
        return 2;
      case OFF:
        suppressionEnabled = false;
        break;
      default:
        return 0;
    }
    return 0;
  }

  private int clampSample(int value) {
    int adjusted = value > MAX_VALUE ? MAX_VALUE : value;
    adjusted = adjusted < MIN_VALUE ? MIN_VALUE : adjusted;
    return adjusted;
  }

  public void setBitmapMode(StatusBitmap mode) {
    bitmapMode = mode;
  }

  public byte[] process(byte[] data, int inputSampleRate, double gain) {
    if (data == null || data.length <= 0) {
      return data;
    }
    if (gain != 1) {
      data = applyGain(data, gain);
    }
    byte[] processed = null;
    // Upsampling happens only for input at the SDK rate, and only when suppression or a non-SDK
    // output rate needs 48000; the rate is then recorded as 48000 for the final conversion.
    if (inputSampleRate == SdkConfig.sampleRate && (suppressionEnabled || sampleRate != SdkConfig.sampleRate)) {
      data = upsampler.process(data, data.length);
      inputSampleRate = 48000;
    }
    // Refreshed on every call so the suppressor's channel setting follows the latest
    // setBitmapMode.
    if (bitmapMode == StatusBitmap.BITMAP_BOTH_ACTIVE) {
      setSuppressorState(0);
    } else {
      setSuppressorState(-1);
    }
    // The suppressor works on whole blocks; leftover bytes are kept for the next call.
    if (activeSuppressor != null && suppressionEnabled) {
      final int blockSize = activeSuppressor.getBlockSize();
      final int totalLength = data.length + pendingLength;
      // With less than one block in total, nothing is suppressed: data passes through and
      // pendingBytes keeps its old contents.
      if (totalLength >= blockSize) {
        // Output holds only whole blocks: e.g. blockSize 100, 30 pending and 250 new bytes total
        // 280, so 200 bytes are produced.
        byte[] blockBuffer = new byte[totalLength / blockSize * blockSize];
        byte[] block = new byte[blockSize];
        int offset = 0;
        int start = 0;
        while (true) {
          // In that example the first block takes the 30 pending bytes plus 70 new ones, leaving
          // offset at 70, and the next block takes bytes 70 to 169.
          if (pendingLength > 0) {
            System.arraycopy(pendingBytes, 0, block, 0, pendingLength);
            offset = blockSize - pendingLength;
            System.arraycopy(data, 0, block, pendingLength, offset);
            pendingLength = 0;
          } else {
            System.arraycopy(data, offset, block, 0, blockSize);
            offset += blockSize;
          }
          byte[] result = activeSuppressor.process(block, block.length);
          System.arraycopy(result, 0, blockBuffer, start, blockSize);
          start += blockSize;
          // Stops once fewer than blockSize unread bytes remain; in the example 250 minus 170
          // leaves 80.
          if (data.length - offset < blockSize) {
            break;
          }
        }
        // Those 80 bytes become the pending bytes that start the next call's first block.
        if (offset < data.length) {
          pendingLength = data.length - offset;
          System.arraycopy(data, offset, pendingBytes, 0, pendingLength);
        }
        data = blockBuffer;
        processed = data;
      }
    }
    // Runs only when the buffer's current rate differs from the output rate; e.g. SDK-rate input
    // upsampled to 48000, with output at the SDK rate, goes through the downsampler.
    if (inputSampleRate != sampleRate) {
      if (sampleRate == SdkConfig.sampleRate && downsampler != null) {
        data = downsampler.process(processed != null ? processed : data, processed != null ? processed.length : data.length);
      }
      if (sampleRate != SdkConfig.sampleRate && upsampler != null) {
        data = upsampler.process(processed != null ? processed : data, processed != null ? processed.length : data.length);
      }
    }
    return data;
  }

  /**
   * Suppressors and pendingBytes are created only when missing, so repeated calls keep them; both
   * resamplers are rebuilt on every call, and the low suppressor becomes active again.
   */
  public void initialize() {
    if (lowSuppressor == null) {
      lowSuppressor = new NoiseSuppression();
      // Its first argument, 4 here and 8 below, matches the suppressionMode value that selects
      // that suppressor.
      lowSuppressor.init(4, 48000, 2);
      pendingBytes = new byte[lowSuppressor.getBlockSize()];
      pendingLength = 0;
    }
    if (highSuppressor == null) {
      highSuppressor = new NoiseSuppression();
      highSuppressor.init(8, 48000, 2);
    }
    if (upsampler != null) {
      upsampler.release();
    }
    if (downsampler != null) {
      downsampler.release();
    }
    upsampler = new Resample(44100, 48000, 2);
    downsampler = new Resample(48000, 44100, 2);
    activeSuppressor = lowSuppressor;
  }


  /**
   * OFF and unknown levels both map to 0, so moving between them only flips suppressionEnabled;
   * levels 1 and 2 reach the suppressor as 0.1 and 0.2.
   */
  public void setNoiseLevel(Level level) {
    int newLevel = mapNoiseLevel(level);
    if (lastNoiseLevel != newLevel) {
      activeSuppressor.setParameter((float) newLevel / 10);
      lastNoiseLevel = newLevel;
    }
  }

  public int getSampleRate() {
    return sampleRate;
  }

  public void setSuppressorState(int state) {
    if (activeSuppressor != null) {
      activeSuppressor.setIgnoreChannel(state);
    }
  }

  public void setSuppressionMode(int mode) {
    suppressionMode = mode;
    activeSuppressor = suppressionMode == 8 ? highSuppressor : lowSuppressor;
    // The last noise level, once set, is re-applied to the newly selected suppressor.
    if (lastNoiseLevel >= 0) {
      activeSuppressor.setParameter((float) lastNoiseLevel / 10);
    }
  }

  /**
   * Suppressors and the pending buffer are nulled after release, so a later initialize() rebuilds
   * them through its null checks.
   */
  public void release() {
    if (lowSuppressor != null) {
      lowSuppressor.release();
      lowSuppressor = null;
    }
    if (highSuppressor != null) {
      highSuppressor.release();
      highSuppressor = null;
    }
    if (pendingBytes != null) {
      pendingBytes = null;
      pendingLength = 0;
    }
    if (upsampler != null) {
      upsampler.release();
      upsampler = null;
    }
    if (downsampler != null) {
      downsampler.release();
      downsampler = null;
    }
  }

  public void setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
  }
}
