/*
 * Encodes a WAV file's PCM data into an ADTS-framed AAC file with Android's MediaCodec. encodeFile
 * skips the header, builds a stereo encoder through createAacEncoder, then loops: it feeds file
 * bytes into input buffers and drains encoded frames, putting a header from writeAdtsHeader in
 * front of each before writing it out. The loop ends only when an output buffer carries the
 * end-of-stream flag. The result is then reported through Callback, as onComplete or onError.
 */
package com.solvifen.swiss.sdk.module.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncoder {
    private static final String TAG = "a";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final long SAMPLE_RATE = 44100;

    /**
     * Runs synchronously on the caller's thread and polls the codec with 10 ms timeouts. The codec
     * and both streams are released in finally whatever the outcome.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void encodeFile(String inputPath, final String outputPath, Callback callback) {

        FileInputStream in = null;
        FileOutputStream out = null;
        MediaCodec codec = null;
        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);
            in.available();
            // skip the 44-byte WAV header
            in.skip(44);
            // The channel count 2 must agree with the channel config passed to writeAdtsHeader and
            // with the divide by 4 in the timestamp math (2 channels of 2-byte samples).
            codec = createAacEncoder(2);
            codec.start();

            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            MediaCodec.BufferInfo outBuffInfo = new MediaCodec.BufferInfo();
            byte[] rawBytes = new byte[1024 * 4];
            long presentationTimeUs = 0;
            // Holds the last presentation time written to the file; it starts at -1 so the first
            // frame, stamped 0, passes the check.
            long ts = -1;

            // fileEnded means read returned -1. inputEnded means the end-of-stream buffer has been
            // queued, after which no more input buffers are dequeued. mediaEnded stops the loop
            // once the encoder emits its own end-of-stream.
            boolean fileEnded = false;
            boolean mediaEnded = false;
            boolean inputEnded = false;
            int size = 0;
            int nTotalBytes = 0;
            while (!mediaEnded) {
                if (!inputEnded) {
                    int inputBufferIndex = codec.dequeueInputBuffer(10000);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                        inputBuffer.clear();

                        int bufferCapacity = inputBuffer.remaining();
                        // Resizing to the buffer's remaining capacity keeps read from returning
                        // more bytes than put can fit.
                        if (bufferCapacity != rawBytes.length) {
                            rawBytes = new byte[bufferCapacity];
                        }

                        if (!fileEnded) {
                            size = in.read(rawBytes);

                            if (size == -1) {
                                fileEnded = true;
                            }
                        }

                        if (fileEnded) {
                            // End of input is signalled with an empty buffer that carries only the
                            // flag.
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else {
                            inputBuffer.put(rawBytes, 0, size);
                            nTotalBytes += size;
                            codec.queueInputBuffer(inputBufferIndex,
                                    0, size, presentationTimeUs, 0);
                            // The time is computed after queueing, so each buffer is stamped with
                            // the duration of all bytes before it. After two 4096-byte reads, 8192
                            // / 4 = 2048 frames, and 2048 / 44100 s ≈ 46439 µs for the third
                            // buffer.
                            presentationTimeUs = (long) (nTotalBytes / 1.0
                                    * 1000000 / SAMPLE_RATE / 4);
                        }
                    }
                }

                int outputBufferIndex = codec.dequeueOutputBuffer(outBuffInfo, 10000);
                if (outputBufferIndex >= 0) {

                    // Codec config data is dropped because each ADTS header already carries the
                    // profile, rate and channels.
                    if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    } else {
                        if (outBuffInfo.size != 0) {
                            ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];

                            outputBuffer.position(outBuffInfo.offset);
                            outputBuffer.limit(outBuffInfo.offset + outBuffInfo.size);

                            // Frames whose time is not later than the last one written are
                            // skipped.
                            if (ts < outBuffInfo.presentationTimeUs) {
                                ts = outBuffInfo.presentationTimeUs;
                                // The 7 extra bytes leave room for the ADTS header in front of the
                                // frame.
                                int outPacketSize = outBuffInfo.size + 7;
                                outputBuffer.position(outBuffInfo.offset);
                                outputBuffer.limit(outBuffInfo.offset + outBuffInfo.size);
                                byte[] outData = new byte[outPacketSize];

                                writeAdtsHeader(outData, outPacketSize, 2);

                                outputBuffer.get(outData, 7, outBuffInfo.size);

                                out.write(outData, 0, outData.length);
                            }
                        }
                        // Each dequeued buffer is handed back to the codec whether or not it was
                        // written, so the encoder keeps free output buffers.
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            mediaEnded = true;
                        }
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Indices returned after this refer to the new array, so the cached one must
                    // be refreshed.
                    codecOutputBuffers = codec.getOutputBuffers();

                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    codec.getOutputFormat();
                }
            }

            callback.onComplete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onError();
        } catch (IOException e) {
            e.printStackTrace();
            callback.onError();
        } finally {
            if (codec != null) {
                codec.release();
            }
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a configured codec that is not yet started: AAC LC at 44100 Hz and 128000 bit/s,
     * with channelConfig used as the channel count. The caller must call start before taking
     * buffers.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static MediaCodec createAacEncoder(int channelConfig) throws IOException {
        MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        return codec;

    }

    /**
     * Writes a 7-byte ADTS header (AAC LC, 44.1 kHz) in front of an encoded frame.
     */
    private static void writeAdtsHeader(byte[] packet, int packetLen, int channelCfg) {
        int profile = 2;
        int frequencyIdx = 0x04;
        // Bytes 0 and 1 hold the ADTS sync word with protection absent, so no CRC follows and the
        // header stays 7 bytes.
        packet[0] = (byte)0xFF;
        packet[1] = (byte)0xF9;
        // Packs the profile minus one, the sampling-frequency index and the top bit of the channel
        // config.
        packet[2] = (byte)(((profile - 1) << 6) + (frequencyIdx << 2) + (channelCfg >> 2));
        // The 13-bit frame length counts the header too and spans bytes 3 to 5. For packetLen 378,
        // byte 3 gets 378 >> 11 = 0, byte 4 gets (378 & 0x7FF) >> 3 = 47 and byte 5 gets ((378 &
        // 7) << 5) + 0x1F = 95.
        packet[3] = (byte)(((channelCfg & 0x03) << 6) + (packetLen >> 11));
        packet[4] = (byte)((packetLen & 0x7FF) >> 3);
        // The 0x1F here and the top six bits of 0xFC set the buffer-fullness field to all ones.
        // The low two bits of byte 6 mark one raw data block per frame.
        packet[5] = (byte)(((packetLen & 0x07) << 5) + 0x1F);
        packet[6] = (byte)0xFC;
    }

    /**
     * onComplete is called after the encoder's end-of-stream output. onError is called on any I/O
     * failure, including a missing input file or an encoder that cannot be created.
     */
    public interface Callback{
        void onComplete();

        void onError();
    }

}
