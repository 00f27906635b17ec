package com.solvifen.alaya.encoder;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

/**
 * description 音频编码器接口
 */

public interface AudioEncoder extends Closeable {
    /**
     * 启动音频编码器
     *
     * @param context      上下文
     * @param channelCount 音频通道数
     * @param sampleRate   音频采样率
     * @param contentType  数据类型
     * @return 创建文件的结果
     */
    boolean start(Context context, int channelCount, int sampleRate, String contentType) throws Exception;

    /**
     * 编码并写入音频数据
     *
     * @param bytes 音频源数据
     * @return 写入的数据大小
     */
    int write(byte[] bytes) throws Exception;

    /**
     * 停止音频编码器
     */
    void stop() throws IOException;

    /**
     * 关闭编码器和资源
     */
    void close() throws IOException;

    /**
     * 获取编码数据大小
     */
    long getSize();

    /**
     * 获取文件名称
     */
    String getFileName();

    /**
     * 获取文件路径
     */
    String getFilePath();

    /**
     * 获取mimeType
     */
    String getMimeType();

    /**
     * 获取format name
     */
    String getFormatName();

    /**
     * 录音暂停
     */
    void pause() throws IOException;
}
