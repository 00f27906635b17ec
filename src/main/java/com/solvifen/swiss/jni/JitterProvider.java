/*
 * Holds a process-wide concealment buffer whose frame parameters follow the active codec type.
 * setEnabled gates configure: only while enabled does configure release any old native buffer,
 * create a new one and reset the buffering state. release frees the buffer and clears the flags.
 */
package com.solvifen.swiss.jni;

import com.solvifen.swiss.dsp.log.Logger2;
import com.solvifen.swiss.jni.buffer.ExpendBuffer;

public class JitterProvider {

    private ExpendBuffer jitterBuffer;

    private int frameMs = 16;
    private int frameBytes = 3072;
    /** 是否对声音做补偿处理*/
    private boolean enabled = false;
    private boolean bufferReady = false;
    private int bufferedCount = 0;
    /**
     * Static, so every caller sees the value last set by configure.
     */
    public static long frameDurationNanos = 17415000L;


    private static class InstanceHolder {
        /**  使用JVM本身机制保证实例化时的同步*/

        protected static JitterProvider INSTANCE = new JitterProvider();
    }

    public static JitterProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** 按编码类型重建缓冲区*/
    public void configure(JitterCodec.CodecType ct) {

        if (enabled) {
            if (jitterBuffer != null) {
                jitterBuffer.release();
            }

            Logger2.e("JitterProvider", "createBuffer:" + ct);
            jitterBuffer = new ExpendBuffer();
            // SMARTQCELT matches no branch, so it keeps the previous frame values.
            if (ct == JitterCodec.CodecType.SBC) {
                frameMs = 16;
                frameBytes = 3072;
                frameDurationNanos = 17415000L;

            } else if (ct == JitterCodec.CodecType.OPUS) {
                frameMs = 20;
                frameBytes = 960 * 4;
                frameDurationNanos = 20000000L;
            } else if (ct == JitterCodec.CodecType.QCELT) {
                frameMs = 20;
                frameBytes = 2048;
                frameDurationNanos = 11610000L;
            }


            // Always built for 44100 Hz stereo whatever the codec; only the frame duration
            // changes.
            jitterBuffer.initBuffer(44100, 2, frameMs);
            bufferReady = false;
            bufferedCount = 0;
        }
    }

    public void setEnabled(boolean from) {
        enabled = from;
    }

    public void release() {
        // With no buffer, nothing is reset, so enabled stays as it was.
        if (jitterBuffer != null) {
            jitterBuffer.release();
            jitterBuffer = null;
            enabled = false;
            bufferReady = false;
            bufferedCount = 0;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
