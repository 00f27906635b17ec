/*
 * Holds process-wide defaults for audio format, codec packing and server endpoints as mutable
 * static fields read by other classes.
 */
package com.solvifen.swiss.sdk.product;

import com.solvifen.swiss.jni.JitterCodec.CodecType;

import java.util.UUID;

public class SdkConfig {
	public static int sampleRate = 44100;
	public static int channelCount = 2;
	public static int frameSize = 512;

	public static int defaultPacketSize = 190;
	/**
	 * The block size is the packet size plus 4, the same rule QCeltCodec uses.
	 */
	public static int defaultBlockSize = 190 + 4;
	public static CodecType defaultCodecType = CodecType.SBC;

	public static final String[] blockedMacPrefixes = new String[] {"12:FC:08:0", "28:36:38:3"};

	/**
	 * The standard Bluetooth Serial Port Profile UUID.
	 */
	public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static String version ="1.0.0";
	public static String serverUrl ="https://dev.audio-sdk.example:8443";
	/**
	 * Built once at class initialization, so later changes to serverUrl don't reach it.
	 */
	public static String statisUrl = serverUrl+"/sdk/statis";
}
