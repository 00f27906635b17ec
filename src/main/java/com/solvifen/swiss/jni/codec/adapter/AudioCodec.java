/*
 * Defines the operations codec adapters share: create, configure, encode frames, decode packets,
 * and report sample rate, latency and frame size, then close.
 */
package com.solvifen.swiss.jni.codec.adapter;

import com.solvifen.swiss.device.AudioFrame;

public interface AudioCodec {
	void create();

	int encode(AudioFrame buf, boolean last);

	byte[] decode(byte[] encoded);

	void close();

	int configure(int sampleRate, int channels, int packet, int block, int frame);

	int getSampleRate();

	long getLatency();

	int getFrameSize();
}
