package com.torbelio.cameraview.filter;

/**
 * A chain whose first filter draws both camera inputs into one frame.
 */
public class DualInputFilter extends GlFilterGroup {
}
