package com.solvifen.swiss.jni.buffer;

/**
 * Thin wrapper over one native handle, which stays 0 until initBuffer. Every method passes the
 * handle exactly as stored.
 */
public class ExpendBuffer {

    static {
        System.loadLibrary("jni-jitterbuffer");
    }

    /**
     * 初始化
     *
     * @param rate       采样率
     * @param chn        声道数
     * @param frameduration 帧时长
     * @return buffer句柄
     */
    private native long create(int rate, int chn, int frameduration);

    /**
     * @param handle buffer句柄
     * @param input  输入包
     * @param length 包长度
     */
    private native int backup(long handle, byte[] input, int length);

    /**
     * @param handle buffer句柄
     * @param output 传入需要补包空数组
     * @param length 长度
     */
    private native int expandNoRecived(long handle, byte[] output, int length);

    /**
     * @param handle buffer句柄
     * @param output 传入需要平滑的数组
     * @param length 长度
     */
    private native int expandWithRecived(long handle, byte[] output, int length);


    /**
     * 释放资源
     *
     * @param handle buffer句柄
     */
    private native void destory(long handle);


    private long handle;

    /**
     * Returns the native handle; callers treat a negative value as failure.
     */
    public long initBuffer( int rate, int chn, int frameduration) {
        this.handle = create( rate,chn, frameduration);
        return handle;
    }

    public int backupPacket(byte[] input, int length) {
        return backup(handle, input, length);
    }

    /**
     * The handle is not cleared here, so no further calls should follow on this object.
     */
    public void release() {
        destory(handle);
    }

    public int expandNoReceived(byte[] output, int length) {
        return expandNoRecived(handle, output, length);
    }

    public int expandWithReceived(byte[] output, int length) {
        return expandWithRecived(handle, output, length);
    }
}
