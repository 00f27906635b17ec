/*
 * Wraps a native AAC encoder and decoder from the jni-fdkaaccoder library, keeping the native
 * handle in one field that both init methods overwrite. Callers run an init method, then encoder
 * or decoder calls, then the matching exit method. Until an init stores a non-negative handle,
 * encoder and decoder return -1 without entering native code.
 */
package com.solvifen.alaya.audio.coder;

import com.solvifen.alaya.audio.coder.param.AacCoderParam;

public class FdkAacCoder {
    /**
     * Native handle, or -1 before any init; one instance holds a single handle, so initialising
     * the decoder replaces the encoder's handle.
     */
    private long nativePointer =-1;

    static {
        System.loadLibrary("jni-fdkaaccoder");
    }

    public int initAACEncoder(int sampleRate, int channelCount, int bitRate, int transMux, AacCoderParam param) {
        nativePointer = nativeInitAACEncoder(sampleRate, channelCount, bitRate, transMux, param);
        // A handle of 0 counts as success here, while initAACDecoder only accepts a handle above
        // 0.
        return (nativePointer >= 0 ? 1 : -1);
    }

    public int initAACDecoder() {
        nativePointer = nativeInitAACDecoder();
        return (nativePointer > 0 ?1 : -1);
    }

    public int encoder(byte[] pcm, int pcmLength, byte[] output, int outLength) {
        if(nativePointer < 0){
            return -1;
        }
        return nativeEncoder(nativePointer, pcm, pcmLength, output, outLength);
    }

    public int decoder(byte[] buffer, int bufferLength, byte[] output, int outLength) {
        if(nativePointer < 0){
            return -1;
        }
        return nativeDecoder(nativePointer, buffer, bufferLength, output, outLength);
    }

    public void encoderExit() {
        if(nativePointer >=0 ){
            nativeEncoderExit(nativePointer);
        }
    }

    public void decoderExit() {
        if(nativePointer >= 0){
            nativeDecoderExit(nativePointer);
        }
    }


    public native long nativeInitAACEncoder(int sampleRate, int channelCount, int bitRate, int transMux, AacCoderParam param);

    public native long nativeInitAACDecoder();

    public native int nativeEncoder(long pointer, byte[] pcm, int pcmLength, byte[] output, int outLength);

    public native int nativeDecoder(long pointer, byte[] buffer, int bufferLength, byte[] output, int outLength);

    public native void nativeEncoderExit(long pointer);

    public native void nativeDecoderExit(long pointer);
}
