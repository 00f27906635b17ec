package com.torbelio.cameraview.filter;

/**
 * Draws the camera as it is.
 */
public class DefaultFilter extends GlFilter {
}
