/*
 * Wraps a native beamformer handle that is opened at 44100 with block length 960 on construction.
 * process feeds it fixed 3840-byte chunks, and close frees the handle once.
 */
package com.solvifen.swiss.jni.beamformer;

public class Beanformer {

    static {

        System.loadLibrary("jni-beamformer");
    }

    private long handle = 0;
    private boolean closed = true;

    public Beanformer() {
        handle = open(44100, 960);
        closed = false;
    }

    private native long open(int rate, int blockLen);

    private native byte[] nativeProcess(long handle, byte[] pcm, int length);

    private native void nativeClose(long handle);

    public void close() {
        if (handle != 0 && !closed) {
            nativeClose(handle);
            closed = true;
        }
    }

    public byte[] process(byte[] pcm, int length) {
        if (closed) return null;
        int arrLength = 3840;        /*传入数组大小*/
        // Only whole chunks count: 7680 bytes gives 2 and any trailing partial chunk is dropped.
        // Under 3840 bytes gives 0 and an empty result.
        int offSet = length / arrLength;        /*分块数*/
        if (offSet == 1) {
            return nativeProcess(handle, pcm, arrLength);
        } else {
            // The output is sized at half the input chunk bytes, and each result is placed at its
            // own length times the chunk index.
            byte[] backup = new byte[arrLength * offSet / 2];        /*处理后产生的数组*/
            for (int indext = 0; indext < offSet; indext++) {        /*循环处理*/
                byte[] temp = new byte[arrLength];
                System.arraycopy(pcm, indext * arrLength, temp, 0, arrLength);
                byte[] current = nativeProcess(handle, temp, arrLength);
                System.arraycopy(current, 0, backup, current.length * indext, current.length);/*把每次处理过的数据放到新数组*/
            }
            return backup;
        }
    }
}
