/*
 * Wraps FdkAacCoder as a frame-level AAC encoder and decoder with reusable byte buffers.
 * initDecoder or initEncoder must return a value above zero before decodeFrame or encode will
 * work, because only then are the output and staging buffers allocated; until then those calls
 * return null. encode queues PCM in a direct ByteBuffer and feeds the coder whole input frames,
 * keeping any partial frame for the next call. The stop methods release the native state and
 * buffers, and closeCoder drops the coder itself.
 */
package com.solvifen.alaya.codec;

import com.solvifen.alaya.audio.coder.FdkAacCoder;
import com.solvifen.alaya.audio.coder.param.AacCoderParam;
import com.solvifen.alaya.util.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AacCodec {

    public static final String TAG = "a";

    private FdkAacCoder fdkCoder;
    private AacCoderParam aacParam;
    private byte[] encodeInputBuffer;
    private byte[] encodeOutputBuffer;
    private byte[] decodeOutputBuffer;
    private int decodeBufferSize = 4096;

    private byte[] spareBuffer;
    private ByteBuffer byteBuffer;

    public AacCodec() {
        init();
    }

    /**
     * Called only from the constructor. stopEncoder nulls aacParam and closeCoder nulls fdkCoder,
     * and nothing recreates them, so after either call the matching init returns -1 on this
     * instance.
     */
    private void init() {
        if (aacParam == null) aacParam = new AacCoderParam();
        if (fdkCoder == null) fdkCoder = new FdkAacCoder();
    }

    public int initDecoder() {
        LogUtils.i(TAG, "initDecoder: ");
        int result = -1;
        if (fdkCoder != null) result = fdkCoder.initAACDecoder();
        // A positive result means the native decoder is ready. The output buffer is created only
        // when null, so repeated inits keep the same 4096-byte array.
        if (result > 0) allocDecodeBuffer();
        return result;
    }

    private void allocDecodeBuffer() {
        if (decodeOutputBuffer == null) decodeOutputBuffer = new byte[decodeBufferSize];
    }

    public int initEncoder(int sampleRate, int channels, int bitrate, int transMux) {
        LogUtils.i(TAG, "initEncoder: " + this);
        int result = -1;
        if (fdkCoder != null && aacParam != null)
            result = fdkCoder.initAACEncoder(sampleRate, channels, bitrate, transMux, aacParam);
        // The sizes come from aacParam, which initAACEncoder was given, so the buffers are
        // allocated only after that call succeeds.
        if (result > 0) allocEncodeBuffers();
        return result;
    }

    /**
     * Each buffer is created only when null, so a later initEncoder with other settings keeps the
     * first sizes. byteBuffer has room for five input frames of queued PCM.
     */
    private void allocEncodeBuffers() {
        int maxIn = maxInputSize();
        int maxOut = maxOutputSize();
        if (encodeInputBuffer == null) encodeInputBuffer = new byte[maxIn];
        if (encodeOutputBuffer == null) encodeOutputBuffer = new byte[maxOut];
        if (byteBuffer == null) byteBuffer = ByteBuffer.allocateDirect(maxIn * 5);
    }

    private int maxInputSize() {
        return aacParam != null ? aacParam.maxInputByteLen : 0;
    }

    private int maxOutputSize() {
        return aacParam != null ? aacParam.maxOutputByteLen : 0;
    }

    /**
     * Returns the shared decodeOutputBuffer itself, always its full 4096 bytes whatever the frame
     * decoded to, so the next call overwrites what the caller holds. The result is null when size
     * is outside 0..buf.length, when the decoder is not initialised, or when the coder reports a
     * negative result.
     */
    public byte[] decodeFrame(byte[] buf, int size) throws Exception {
        int result = -1;
        if (buf == null || size < 0 || size > buf.length) return null;
        if (fdkCoder != null && decodeOutputBuffer != null)
            result = fdkCoder.decoder(buf, size, decodeOutputBuffer, decodeOutputBuffer.length);
        if (result < 0) return null;
        return decodeOutputBuffer;
    }

    public byte[] encode(byte[] data) throws Exception {
        if (fdkCoder == null || byteBuffer == null) return null;
        if (encodeInputBuffer == null || encodeOutputBuffer == null) return null;
        // data is queued only when all of it fits; otherwise nothing is added and the loop below
        // works on what was already queued.
        if (byteBuffer.remaining() >= data.length) byteBuffer.put(data, 0, data.length);
        else LogUtils.e("CoderAAC", "encoder:byteBuffer");
        ((Buffer) byteBuffer).flip();
        int outputSize;
        int count = 0;
        byte[] tmpOutputBuffer;
        byte[] outputBuffer = null;
        // After the flip, remaining() is the queued byte count, and each pass consumes exactly one
        // input frame. Example: with 2048-byte frames and 5000 bytes queued, two frames are
        // encoded and 904 bytes stay.
        while (byteBuffer.remaining() / encodeInputBuffer.length > 0) {
            byteBuffer.get(encodeInputBuffer);
            outputSize = fdkCoder.encoder(encodeInputBuffer, encodeInputBuffer.length, encodeOutputBuffer, encodeOutputBuffer.length);
            if (outputSize > 0) {
                tmpOutputBuffer = new byte[outputSize];
                System.arraycopy(encodeOutputBuffer, 0, tmpOutputBuffer, 0, tmpOutputBuffer.length);
                count = count + outputSize;
                // The result grows by allocating the new total and copying the old bytes and then
                // the new chunk. It stays null when no pass produced output.
                outputBuffer = appendBuffer(new byte[count], outputBuffer, tmpOutputBuffer);
            }
        }
        // compact moves the leftover partial frame to the front and returns the buffer to write
        // mode for the next put.
        byteBuffer.compact();
        return outputBuffer;
    }

    /**
     * Copies buffer to the start of outputBuffer and tmpBuffer right after it. When buffer is
     * null, as on the first chunk, tmpBuffer goes to offset 0. Example: 300 old bytes and 200 new
     * bytes fill a 500-byte array, with the new bytes at offset 300.
     */
    private byte[] appendBuffer(byte[] outputBuffer, byte[] buffer, byte[] tmpBuffer) {
        if (outputBuffer != null && buffer != null) System.arraycopy(buffer, 0, outputBuffer, 0, buffer.length);
        if (outputBuffer != null && buffer != null && tmpBuffer != null) {
            System.arraycopy(tmpBuffer, 0, outputBuffer, buffer.length, tmpBuffer.length);
        } else if (outputBuffer != null && tmpBuffer != null) {
            System.arraycopy(tmpBuffer, 0, outputBuffer, 0, tmpBuffer.length);
        }
        return outputBuffer;

    }

    public void stopDecoder() {
        LogUtils.i(TAG, "stopDecoder: ");
        // decoderExit runs first, then the buffer is dropped, so decodeFrame returns null until
        // initDecoder succeeds again.
        if (fdkCoder != null) fdkCoder.decoderExit();
        releaseDecodeBuffer();
    }

    private void releaseDecodeBuffer() {
        LogUtils.i(TAG, "stopDecoderData: ");
        if (decodeOutputBuffer != null) decodeOutputBuffer = null;
    }

    public void stopEncoder() {
        LogUtils.i(TAG, "stopEncoder: ");
        if (aacParam != null) aacParam = null;
        if (fdkCoder != null) fdkCoder.encoderExit();
        releaseEncodeBuffers();
    }

    private void releaseEncodeBuffers() {
        LogUtils.i(TAG, "stopEncoderData: ");
        if (encodeInputBuffer != null) encodeInputBuffer = null;
        if (encodeOutputBuffer != null) encodeOutputBuffer = null;
        if (byteBuffer != null) byteBuffer = null;
    }

    public void closeCoder() {
        LogUtils.i(TAG, "closeCoder: ");
        if (fdkCoder != null) fdkCoder = null;
    }

}
