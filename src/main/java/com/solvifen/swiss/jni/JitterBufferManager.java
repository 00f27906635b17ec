/*
 * Wraps one native ExpendBuffer in a process-wide singleton for packet-loss concealment on PCM
 * audio. createBuffer must run first: it builds the buffer from sample rate, channel count and
 * frame size, and rebuilds it only when one of the three changes. backup feeds each received PCM
 * packet to the buffer, expandNoReceived fills a caller array in place when a packet is missing,
 * and expandWithReceived smooths a received last packet the same way. When the buffer or the array
 * is null, each of these three only logs.
 */
package com.solvifen.swiss.jni;

import com.solvifen.swiss.dsp.log.Logger2;
import com.solvifen.swiss.jni.buffer.ExpendBuffer;

public class JitterBufferManager {
    public static final String LOG_TAG = "a";


    private ExpendBuffer jitterBuffer;
    private int sampleRate;
    private int channels;
    private int frameSize;

    private static class InstanceHolder {               //  使用JVM本身机制保证实例化时的同步
        protected static JitterBufferManager INSTANCE = new JitterBufferManager();
    }

    public static JitterBufferManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    public void backup(byte[] pcm, int pcmLength) {
        if (jitterBuffer != null && pcm != null) {
            int length = jitterBuffer.backupPacket(pcm, pcmLength);
            Logger2.i(LOG_TAG, "backup: pcmLength ==== " + pcmLength + "\t returnLength ==== " + length);
        } else {
            Logger2.i(LOG_TAG, "backup: 存储包缓存失败");
        }
    }

    /*无包处理*/
    public byte[] expandNoReceived(byte[] pcm) {
        if (jitterBuffer != null && pcm != null) {
            int length = jitterBuffer.expandNoReceived(pcm, pcm.length);
            if (length > 0) {
                Logger2.i(LOG_TAG, "expandNoRecived: 补包成功 传入length ==== " + pcm.length + "\t 处理完length ===== " + length);
            } else {
                Logger2.i(LOG_TAG, "expandNoRecived: 补包失败 传入length ==== " + pcm.length + "\t 处理完length ===== " + length);
            }
            // The same array is returned whether or not the native call reported a positive
            // length; null means only that the buffer or the array was missing.
            return pcm;
        }
        Logger2.e(LOG_TAG, "expandNoRecived: 补包失败");
        return null;
    }

    /*最后一包处理*/
    public byte[] expandWithReceived(byte[] pcm) {
        if (jitterBuffer != null && pcm != null) {
            int length = jitterBuffer.expandWithReceived(pcm, pcm.length);
            if (length > 0) {
                Logger2.i(LOG_TAG, "expandWithRecived: 最后一包平滑处理成功 传入length ==== " + pcm.length + "\t 处理完length ===== " + length);
            } else {
                Logger2.i(LOG_TAG, "expandWithRecived: 最后一包平滑处理失败 传入length ==== " + pcm.length + "\t 处理完length ===== " + length);
            }
            return pcm;
        }
        Logger2.i(LOG_TAG, "expandWithRecived: 最后一包平滑处理失败");
        return null;
    }


    /*创建缓冲区*/
    public void createBuffer(int rate, int chn, int frameSize) {
        // The fields start at zero, so a call with all-zero arguments creates nothing.
        if (rate != sampleRate || chn != channels || frameSize != this.frameSize) {
            this.sampleRate = rate;
            this.channels = chn;
            this.frameSize = frameSize;
            jitterBuffer = new ExpendBuffer();
            // Bytes per frame over bytes per second (two bytes per sample) gives milliseconds; 0.3
            // is added and the sum is multiplied by 1000. For example, 3840 bytes, 2 channels and
            // 44100 Hz give 21.77 ms, so the result is 22068.
            int packetDuration = (int) ((0.3 + ((frameSize * 1000f) / (chn * 2 * rate))) * 1000);        //  帧时长（微秒）
            if (jitterBuffer.initBuffer(rate, chn, packetDuration) < 0) {
                Logger2.i(LOG_TAG, "createBuffer: jitterBuffer初始化失败");
            } else {
                Logger2.i(LOG_TAG, "createBuffer: jitterBuffer初始化成功");
            }
        }
    }


}
