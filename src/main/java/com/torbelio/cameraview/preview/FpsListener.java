package com.torbelio.cameraview.preview;

/**
 * Listener for callbacks about the FPS count.
 */
public interface FpsListener {

    /**
     * Called on the renderer thread about once per second, with frames per input.
     */
    @RendererThread
    void onFpsUpdated(int fps);

}
