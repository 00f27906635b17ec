/*
 * Adapts a CodecSbc decoder to AudioCodec; create() also initializes the native decoder, so
 * configure() has nothing to do and returns 0. Decoded output lands in a reused 12 KiB buffer and
 * is copied out at its exact length, with null for non-positive lengths.
 */
package com.solvifen.swiss.jni.codec.adapter;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.jni.codec.CodecSbc;

public class SbcCodec implements
		AudioCodec {
	private CodecSbc sbcCodec;
	private byte[] pcmBuffer;

	@Override
	public int encode(AudioFrame buf, boolean last) {
		return 0;
	}

	@Override
	public void create() {
		sbcCodec = new CodecSbc();
		sbcCodec.SbcInit(0);
		pcmBuffer = new byte[12 * 1024];
	}

	@Override
	public byte[] decode(byte[] encoded) {
		if (null == sbcCodec || null == encoded || pcmBuffer == null)
			return null;

		int length = sbcCodec.SbcDecode(encoded, encoded.length, pcmBuffer);

		if (length > 0) {
			byte[] pcm = new byte[length];
			System.arraycopy(pcmBuffer, 0, pcm, 0, pcm.length);
			return pcm;

		}

		return null;
	}

	@Override
	public void close() {
		if (null != sbcCodec) {
			sbcCodec.SbcExit();
			// Clearing the reference makes a repeated close() a no-op and makes decode() return
			// null afterwards.
			sbcCodec = null;
		}
	}

	@Override
	public int configure(int sampleRate, int channels, int packet, int block, int frame) {
		return 0;
	}

	@Override
	public int getSampleRate() {
		return -1;
	}

	@Override
	public long getLatency() {
		return 0;
	}

	@Override
	public int getFrameSize() {
		return 0;
	}

}
