package com.solvifen.standin;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for an encoder fed through a surface: Robolectric's ShadowMediaCodec (which passes
 * input buffers through), with an input surface to draw into and an end of input that reaches
 * the output as end of stream. What is drawn into the surface is not encoded.
 */
@Implements(MediaCodec.class)
public class ShadowStandInMediaCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        int index = codec.dequeueInputBuffer(-1);
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
