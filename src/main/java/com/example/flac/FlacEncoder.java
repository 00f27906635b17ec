/*
 * Cuts the frames between two times out of a PCM WAV file and writes them as FLAC with the WAV's
 * channel count, sample rate and bit depth. The whole range is read in one block, decoded to
 * signed ints, and passed to the encoder in one call that also ends the stream.
 */
package com.example.flac;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import java.io.File;
import java.io.IOException;

/**
 * Encodes a time range of a PCM WAV file to FLAC with the same channels and sample rate.
 */
public class FlacEncoder {

    /**
     * @param start start of the range in seconds
     * @param end   end of the range in seconds
     */
    public void encodeFileByRange(String wavPath, String flacPath, float start, float end) throws IOException {
        WavReader reader = new WavReader();
        // A file that cannot be opened writes no FLAC and throws nothing; the method just returns.
        if (!reader.open(wavPath)) {
            reader.close();
            return;
        }
        try (FLACFileOutputStream out = new FLACFileOutputStream(flacPath)) {
            int channels = reader.getChannels();
            int bytes = reader.getBytesPerSample();
            int rate = reader.getSampleRate();
            long frames = (long) reader.getFrameCount();
            // The samples are taken to run to the end of the file, so the data starts at the file
            // length minus frames times bytes per frame.
            long dataOffset = new File(wavPath).length() - frames * channels * bytes;
            long first = Math.min((long) (start * rate), frames);
            // Both times are clamped to the frame count: at 16000 Hz, start 1.5 and end 3.0 give
            // first 24000 and count 24000 frames.
            int count = (int) (Math.min((long) (end * rate), frames) - first);
            reader.seekTo((int) (dataOffset + first * channels * bytes));
            byte[] pcm = reader.read(count * channels * bytes);
            int[] samples = new int[count * channels];
            for (int i = 0; i < samples.length; i++) {
                int v = 0;
                for (int b = bytes - 1; b >= 0; b--) {
                    v = (v << 8) | (pcm[i * bytes + b] & 0xff);
                }
                // Shifting up and then arithmetically down sign-extends the little-endian value:
                // with 2 bytes, FE FF gives 0xFFFE, which becomes -2.
                samples[i] = v << (32 - 8 * bytes) >> (32 - 8 * bytes);
            }
            FLACEncoder encoder = new FLACEncoder();
            encoder.setStreamConfiguration(new StreamConfiguration(channels, StreamConfiguration.DEFAULT_MIN_BLOCK_SIZE,
                    StreamConfiguration.DEFAULT_MAX_BLOCK_SIZE, rate, bytes * 8));
            encoder.setOutputStream(out);
            encoder.openFLACStream();
            encoder.addSamples(samples, count);
            encoder.encodeSamples(count, true);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            reader.close();
        }
    }
}
