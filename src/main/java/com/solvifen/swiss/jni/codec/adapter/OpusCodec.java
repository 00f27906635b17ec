/*
 * Adapts a CodecOpus decoder to AudioCodec, and create() must run first because configure()
 * returns -1 and decode() returns null while no codec exists. Decoding writes into a 12 KiB
 * scratch buffer reused across calls, and each result is copied out at its exact length.
 */
package com.solvifen.swiss.jni.codec.adapter;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.jni.codec.CodecOpus;

public class OpusCodec implements AudioCodec {
	private CodecOpus opusCodec;

	private byte[] pcmBuffer;

	@Override
	public int encode(AudioFrame buf, boolean last) {
		return 0;
	}

	@Override
	public void create() {
		opusCodec = new CodecOpus();
		pcmBuffer = new byte[12 * 1024];
	}

	@Override
	public byte[] decode(byte[] encoded) {
		if (null == opusCodec || null == encoded || pcmBuffer == null)
			return null;

		int length = opusCodec.decode(encoded, encoded.length, pcmBuffer);

		if (length > 0) {
			byte[] pcm = new byte[length];
			System.arraycopy(pcmBuffer, 0, pcm, 0, pcm.length);
			return pcm;

		}

		return null;
	}

	@Override
	public void close() {
		if (null != opusCodec) {
			opusCodec.closeDecode();
		}
	}

	@Override
	public int configure(int sampleRate, int channels, int packet, int block, int frame) {
		int ret = -1;
		if (opusCodec != null) {
			// Only sampleRate, channels and frame reach the decoder; packet and block are not
			// used.
			ret = opusCodec.initDecode(sampleRate, channels, frame);
		}
		return ret;
	}

	@Override
	public int getSampleRate() {
		return -1;
	}

	@Override
	public long getLatency() {
		return -1;
	}

	@Override
	public int getFrameSize() {
		return 0;
	}

}
