/*
 * Adapts CodecQCeltSmart to AudioCodec for both encoding and decoding, keeping no buffers of its
 * own. create() must run first, and close() drops the codec so later calls fall back to 0, -1 or
 * null.
 */
package com.solvifen.swiss.jni.codec.adapter;

import com.solvifen.swiss.device.AudioFrame;
import com.solvifen.swiss.jni.codec.CodecQCeltSmart;
import com.solvifen.swiss.sdk.protocol.PacketFactory;

public class SmartQCeltCodec implements AudioCodec {
	public static final String TAG = "d";

	private CodecQCeltSmart smartCodec;

	@Override
	public int encode(AudioFrame buf, boolean last) {
		if (smartCodec == null || buf == null) {
			return 0;
		}
		// The frame's full data length is passed, and last is forwarded unchanged.
		return smartCodec.dispatchStream2(buf, buf.getData().length, last);
	}

	@Override
	public void create() {
		smartCodec = new CodecQCeltSmart();
	}

	@Override
	public byte[] decode(byte[] encoded) {
		if (null != smartCodec && null != encoded) {
			if( smartCodec.getPcm(encoded, encoded.length) > 0){
				// Returns the input array itself, not a copy, when getPcm reports a positive
				// result.
				return encoded;
			}
		}
		return null;
	}

	@Override
	public void close() {
		if(smartCodec != null){
			smartCodec.close();
			smartCodec = null;
		}
	}

	@Override
	public int configure(int sampleRate, int channels, int packet, int block, int frame) {
		int ret = -1;
		if (smartCodec != null) {
			ret = smartCodec.init(sampleRate, packet);
		}
		return ret;
	}

	@Override
	public int getSampleRate() {
		int ret = -1;
		if (smartCodec != null) {
			ret = smartCodec.getSampleRate();
		}
		return ret;
	}

	@Override
	public long getLatency() {
		long ret = -1;
		if (smartCodec != null) {
			// Latency is the native timestamp offset by the shared PacketFactory.baseTime.
			ret = smartCodec.getTimestamp() + PacketFactory.baseTime;
		}
		return ret;
	}

	@Override
	public int getFrameSize() {
		if (smartCodec == null) {
			return 0;
		}
		return smartCodec.getDelay();
	}

}
