package com.torbelio.cameraview.preview;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that runs on the GL renderer thread.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface RendererThread {
}
