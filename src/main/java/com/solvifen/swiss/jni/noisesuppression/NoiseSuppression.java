/*
 * Wraps a native noise suppressor addressed by a handle. init() must run before any other call,
 * since each call forwards the handle and it stays 0 until init() stores what nativeInit returns.
 */
package com.solvifen.swiss.jni.noisesuppression;

public class NoiseSuppression {

	private long handle;

	public NoiseSuppression() {

	}

	public void init(int channel, int sampleRate, int ignoreChannel) {
		handle = nativeInit(channel, sampleRate, ignoreChannel);
	}

	public byte[] process(byte[] data, int length) {
		return nativeProcess(handle, data, length);
	}

	public void release() {
		nativeRelease(handle);
	}

	public int getBlockSize() {
		return nativeGetBlockSize(handle);
	}

	public boolean setParameter(float paramValue) {
		return nativeSetParameter(handle, paramValue);
	}

	public boolean setIgnoreChannel(int ignoreChannel) {
		// The channel is narrowed to short, so values outside its range wrap.
		return nativeSetIgnoreChannel(handle,(short) ignoreChannel);
	}

	private native long nativeInit(int channel, int sampleRate, int ignoreChannel);

	private native byte[] nativeProcess(long instance, byte[] data, int length);

	private native void nativeRelease(long instance);

	private native boolean nativeSetIgnoreChannel(long instance, short ignoreChannel);

	private native boolean nativeSetParameter(long instance, float value);

	private native int nativeGetBlockSize(long instance);

	static {
		// Loading the library when the class initializes binds the native methods before any
		// instance exists.
		System.loadLibrary("jni-noisesuppression");
	}
}
