package com.torbelio.cameraview.filter;

import androidx.annotation.NonNull;

/**
 * The filters that can be made by type.
 */
public enum FilterType {
    /** Draws the two camera inputs, picture in picture or side by side. */
    DUAL_INPUT_TEXTURE;

    @NonNull
    public GlFilter createTexture() {
        return new DefaultFilter();
    }
}
