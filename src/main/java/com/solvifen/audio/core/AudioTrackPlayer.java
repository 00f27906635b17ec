/*
 * Plays 16-bit PCM through a streaming AudioTrack. initTrack builds the track once, with a direct
 * staging buffer twice the platform minimum and a chunk array exactly the minimum size. writeAudio
 * stages incoming bytes, writes only whole chunks and keeps the remainder for the next call.
 * Written bytes accumulate in position, which getPlaybackMillis turns into elapsed time; close
 * releases everything and zeroes the count.
 */
package com.solvifen.audio.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.solvifen.alaya.util.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * PCM 播放器
 */
public class AudioTrackPlayer {
    private int channelConfig;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack audioTrack;

    private byte[] pcmChunk;
    private ByteBuffer byteBuffer;
    private double position;      // 已写入的字节数

    /**
     * Returns the platform minimum buffer size, or -1 when a track already exists and nothing is
     * rebuilt. Channel counts other than 1 or 2 leave channelConfig at its previous value, which
     * is 0 on first use.
     */
    public int initTrack(int channelCount, int sampleRate) {
        int audioMinBufferSize = -1;
        if (audioTrack == null) {
            if (channelCount == 1) {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;    //单声道
            } else if (channelCount == 2) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;  //立体声
            }

            int multiple = 2;    //缓冲区为最小缓冲区的倍数

            audioMinBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            int buffferSize = audioMinBufferSize * multiple;
            pcmChunk = new byte[audioMinBufferSize];
            byteBuffer = ByteBuffer.allocateDirect(buffferSize);

            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,                //指定在流类型
                    sampleRate,                            //设置音频数据的采样率
                    channelConfig,                            //设置输出声道
                    audioFormat,                             //设置音频数据块是8位还是16位，这里设置为16位
                    buffferSize,                         //缓冲区大小，为最小缓冲区的2倍
                    AudioTrack.MODE_STREAM);                //设置模式类型，在这里设置为流类型
            LogUtils.error("AudioTrackDevice", "audioMinBufferSize = " + audioMinBufferSize);

            audioTrack.play();
        }

        return audioMinBufferSize;
    }

    public int writeAudio(byte[] data) throws Exception {
        int size = -1;
        if (data.length > 0 && audioTrack != null && byteBuffer != null && pcmChunk != null) {
            // put throws BufferOverflowException if the leftover bytes plus data exceed the
            // capacity of twice the minimum.
            byteBuffer.put(data);
            byteBuffer.flip();
            // The integer division is nonzero only while a full chunk remains. For example, with a
            // 3840-byte chunk and 5000 bytes staged, one chunk is written and 1160 bytes stay.
            while (byteBuffer.remaining() / pcmChunk.length > 0) {
                byteBuffer.get(pcmChunk);
                size = audioTrack.write(pcmChunk, 0, pcmChunk.length);
                addPosition(pcmChunk.length);
            }
            // compact moves the unwritten tail to the front and restores write mode for the next
            // put.
            byteBuffer.compact();
        }
        // This is the last write's return value, or -1 if no whole chunk was written or the
        // preconditions failed.
        return size;
    }

    public void close() throws IOException {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
        if (byteBuffer != null) {
            byteBuffer.clear();
            byteBuffer = null;
        }
        if (pcmChunk != null) {
            pcmChunk = null;
        }
        position = 0;
        setPosition(position);
    }

    public void addPosition(double add) {
        position += add;
        setPosition(position);
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double pos) {
        position = pos;
    }

    /**
     * 所播放的毫秒数
     */
    public double getPlaybackMillis() {
        double totalTime = 0;
        if (audioTrack != null) {
            double position = getPosition();
            // Bytes divided by channels and by 2 bytes per sample give frames, and dividing by the
            // rate gives seconds. For example, 192000 bytes of stereo at 48000 Hz gives 1 s, so
            // 1000 ms. This counts bytes handed to the track, not bytes already heard.
            double playbackSeconds =
                    position / audioTrack.getChannelCount() / (16 / 8) / audioTrack.getSampleRate();
            totalTime = playbackSeconds * 1000;
        }
        return totalTime;
    }
}
