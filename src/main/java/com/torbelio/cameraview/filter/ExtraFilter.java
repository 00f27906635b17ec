package com.torbelio.cameraview.filter;

/**
 * A plain pass put at the end of a chain, so the chain's last frame is a copy of its own.
 */
public class ExtraFilter extends DefaultFilter {
}
