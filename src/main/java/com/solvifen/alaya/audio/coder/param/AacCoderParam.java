package com.solvifen.alaya.audio.coder.param;

/**
 * Buffer sizes the native encoder reports from nativeInitAACEncoder: bytes of PCM it takes per
 * call and the most bytes one encoded frame can take.
 */
public class AacCoderParam {
    public int maxInputByteLen;
    public int maxOutputByteLen;
}
