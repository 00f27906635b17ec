package com.torbelio.cameraview.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that runs on the engine's worker thread.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface EngineThread {
}
