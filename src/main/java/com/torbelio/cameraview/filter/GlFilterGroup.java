/*
 * Chains its filters so the first draws from the camera inputs and each later one draws from the
 * texture the one before produced; the group's frame is the last filter's frame. Viewport sizes
 * given to the group are passed to every member, and add hands a new filter the sizes the group
 * last received. Enabling beauty loads its look-up texture and appends the filter; disabling
 * removes it, releases it and deletes that texture, and both create or delete GL objects.
 */
package com.torbelio.cameraview.filter;

import android.content.Context;
import android.opengl.GLES20;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.otaliastudios.opengl.texture.GlTexture;
import com.torbelio.cameraview.filters.BeautyLutFilter;
import com.torbelio.cameraview.utils.TextureLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters run one after another, each on the frame of the one before; the beauty filter, when
 * enabled, runs last.
 */
public class GlFilterGroup extends GlFilter {
    /**
     * List order is draw order, and getFilters returns this same list, so changes made through it
     * change the chain.
     */
    private final List<GlFilter> filters = new ArrayList<>();
    private BeautyLutFilter beautyFilter;
    /**
     * GL texture name of the beauty look-up table, kept so disableBeauty can delete it.
     */
    private int beautyLutId;

    public void add(@NonNull GlFilter filter) {
        filters.add(filter);
        // A filter added after setViewport still gets the current preview and output sizes.
        filter.setViewport(previewWidth, previewHeight, outputWidth, outputHeight);
    }

    @NonNull
    public List<GlFilter> getFilters() {
        return filters;
    }

    /** Adds the beauty filter with its look-up table; on the GL thread. */
    public void enableBeauty(@NonNull Context context) {
        // A second call does nothing, so the look-up texture is loaded only once per enable.
        if (beautyFilter != null) return;
        beautyFilter = new BeautyLutFilter();
        beautyLutId = TextureLoader.loadTexture(context, "texture/beautyLut_16_16.png");
        beautyFilter.setLutId(beautyLutId);
        add(beautyFilter);
    }

    public void disableBeauty() {
        if (beautyFilter == null) return;
        // Removed before release so a later draw never reaches the released filter.
        filters.remove(beautyFilter);
        beautyFilter.release();
        // After release() this id is 0, and GL ignores a delete of texture name 0.
        GLES20.glDeleteTextures(1, new int[]{beautyLutId}, 0);
        beautyFilter = null;
    }

    @Nullable
    public BeautyLutFilter getBeautyFilter() {
        return beautyFilter;
    }

    @Nullable
    @Override
    public Frame getFrame() {
        // Null when there are no filters or the last filter has produced no frame.
        return filters.isEmpty() ? null : filters.get(filters.size() - 1).getFrame();
    }

    @Override
    public void setViewport(int previewWidth, int previewHeight, int outputWidth, int outputHeight) {
        super.setViewport(previewWidth, previewHeight, outputWidth, outputHeight);
        for (GlFilter filter : filters) filter.setViewport(previewWidth, previewHeight, outputWidth, outputHeight);
    }

    @Override
    public void draw(@NonNull GlTexture[] inputs, int count, float dualInput, int rotation,
                     @NonNull float[] transform, long timestamp) {
        for (GlFilter filter : filters) {
            filter.draw(inputs, count, dualInput, rotation, transform, timestamp);
            Frame frame = filter.getFrame();
            // A filter without output stops the chain for this draw, and the later filters are
            // skipped.
            if (frame == null) return;
            // Every filter after the first reads one 2D texture, the previous output, with an
            // identity transform, since the camera transform was applied by the first; dualInput
            // and rotation are still passed unchanged.
            inputs = new GlTexture[]{frame.texture};
            count = 1;
            transform = identity();
        }
    }

    @Override
    public void release() {
        // Members are released but stay in the list.
        for (GlFilter filter : filters) filter.release();
        // The look-up texture went with the GL context; its id must not be deleted in a new one.
        beautyLutId = 0;
    }
}
