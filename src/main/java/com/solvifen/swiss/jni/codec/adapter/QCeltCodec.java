/*
 * Adapts a CodecQCelt block decoder to AudioCodec. Input is cut into fixed-size blocks of
 * packetSize plus 4 bytes. Each block is decoded separately into a 4 KiB output buffer and
 * appended to a growable PCM buffer that is kept across calls. create() must run before decode()
 * or configure() do anything.
 */
package com.solvifen.swiss.jni.codec.adapter;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.jni.codec.CodecQCelt;
import com.solvifen.swiss.sdk.product.SdkConfig;

import java.util.Arrays;

public class QCeltCodec implements AudioCodec {
	private byte[] pcmBuffer;
	private CodecQCelt qceltCodec;
	private byte[] outBuffer;
	
	public int packetSize = SdkConfig.defaultPacketSize;
	public int blockSize = SdkConfig.defaultBlockSize;
	
	public QCeltCodec(int size) {
		this.packetSize = size;
		// Each block is four bytes longer than its packet, so the default packet of 190 gives
		// 194-byte blocks.
		this.blockSize = packetSize + 4;
	}
	
	@Override
	public int encode(AudioFrame buf, boolean last) {
		return 0;
	}

	@Override
	public void create() {
		qceltCodec = new CodecQCelt();
		pcmBuffer = new byte[20 * 1024];
		outBuffer = new byte[4 * 1024];
		
	}

	@Override
	public byte[] decode(byte[] encoded) {
		if (null == qceltCodec || null == encoded || pcmBuffer == null) {
			return null;
		}

		int totalLength = 0;
		// Only whole blocks are decoded; with 500 bytes and 194-byte blocks, match is 2 and the
		// trailing 112 bytes are dropped.
		int match = encoded.length / blockSize;
		int inOffset, size;

		byte[] data = new byte[blockSize];

		// Decode each complete block in order and append its PCM output.
		int outLen;
		while (match > 0) {
			// Counts up from zero as match counts down, so blocks are read in input order.
			inOffset = (encoded.length / (blockSize)) - match;
			System.arraycopy(encoded, inOffset * blockSize, data, 0, data.length);

			outLen = qceltCodec.decodeFrame(data, data.length, outBuffer);

			// Results outside 1..outBuffer.length are skipped, so the copy below stays in bounds.
			if (outLen > 0 && outLen <= outBuffer.length) {
				if (outLen > pcmBuffer.length - totalLength) {
					// Grows to double size, or exactly to the needed length if doubling is too
					// small, and the larger array replaces the field for later calls.
					pcmBuffer = Arrays.copyOf(pcmBuffer, Math.max(pcmBuffer.length * 2, totalLength + outLen));
				}
				System.arraycopy(outBuffer, 0, pcmBuffer, totalLength, outLen);
				totalLength = totalLength + outLen;
			}
			match--;
		}

		if (totalLength > 0) {
			byte[] pcm = new byte[totalLength];
			System.arraycopy(pcmBuffer, 0, pcm, 0, pcm.length);
			return pcm;
		}

		return null;
	}

	@Override
	public void close() {
		if (null != qceltCodec) {
			qceltCodec.close();
		}
	}

	@Override
	public int configure(int sampleRate, int channels, int packet, int block, int frame) {
		int ret = -1;
		if (qceltCodec != null) {
			ret = qceltCodec.init(sampleRate, channels, packet, block);
		}
		return ret;
	}

	@Override
	public int getSampleRate() {
		int ret = -1;
		if (qceltCodec != null) {
			ret = qceltCodec.getSampleRate();
		}
		return ret;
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
