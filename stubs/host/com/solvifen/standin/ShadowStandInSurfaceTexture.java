package com.solvifen.standin;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a surface texture a {@link StandInCamera} streams into: the timestamp of its
 * latest frame is the time the camera stamped it with. A Surface made from a texture keeps the
 * texture's name, under LEGACY and NATIVE graphics alike; {@link #of} finds the texture by it.
 */
@Implements(SurfaceTexture.class)
public class ShadowStandInSurfaceTexture extends ShadowSurfaceTexture {
    private static final Map<String, WeakReference<SurfaceTexture>> BY_NAME = new ConcurrentHashMap<>();
    private volatile long timestamp;

    /** The texture the Surface was made from, or null. */
    static SurfaceTexture of(Surface surface) {
        String name = ReflectionHelpers.getField(surface, "mName");
        WeakReference<SurfaceTexture> texture = name == null ? null : BY_NAME.get(name);
        return texture == null ? null : texture.get();
    }

    @Implementation
    protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> weakSelf) {
        BY_NAME.put(weakSelf.get().toString(), weakSelf);
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Implementation
    protected long getTimestamp() {
        return timestamp;
    }
}
