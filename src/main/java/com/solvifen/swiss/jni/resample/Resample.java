/*
 * Wraps a native resampler from rate ifs to rate ofs, created in the constructor; process()
 * converts a buffer and release() frees it.
 */
package com.solvifen.swiss.jni.resample;

public class Resample {
	private long handle;

	public Resample(int ifs, int ofs, int channels) {
		handle = init(ifs, ofs, channels);
	}

	public void release() {
		// A zero handle means init returned nothing to close.
		if (handle != 0)
			close(handle);
	}

	public byte[] process(byte[] src, int samples) {
		return resample(handle, src, samples);
	}

	private native long init(int ifs, int ofs, int channels);

	private native void close(long handle);

	private native byte[] resample(long handle, byte[] src, int samples);

	static {
		System.loadLibrary("jni-resample");
	}
}
