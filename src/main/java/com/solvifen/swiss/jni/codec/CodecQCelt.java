/*
 * Thin wrapper over a native QCELT decoder: init stores the handle, decodeFrame decodes into a
 * caller array, and close frees the handle.
 */
package com.solvifen.swiss.jni.codec;

public class CodecQCelt {
    private long handle = -1;

    static {
        System.loadLibrary("jni-qcelt");
    }


    public static native int getSampleRate();

    public static native long initDecode(int sampleRate, int channel, int frameByteSize, int offset);

    public static native void closeDecode(long handle);

    public static native int decode(long handle, byte[] frame, int length, byte[] pcm);


    public int decodeFrame(byte[] source, int length, byte[] target) {
        // The handle starts at -1, so decoding returns -1 before init or after a negative init
        // result.
        if (this.handle >= 0) {
            return decode(this.handle, source, length, target);
        }
        return -1;
    }

    public void close() {
        if (this.handle >= 0) {
            closeDecode(this.handle);
        }
    }

    public int init(int sampleRate, int channel, int frameByteSize, int offset) {
        this.handle = initDecode(sampleRate, channel, frameByteSize, offset);
        return (int) this.handle;
    }
}
