package com.solvifen.standin;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * Stand-in for a surface texture a {@link StandInCamera} streams into: the timestamp of its
 * latest frame is the time the camera stamped it with.
 */
@Implements(SurfaceTexture.class)
public class ShadowStandInSurfaceTexture extends ShadowSurfaceTexture {
    private volatile long timestamp;

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Implementation
    protected long getTimestamp() {
        return timestamp;
    }
}
