package com.torbelio.cameraview.size;

/**
 * The ratio of a width to a height.
 */
public class AspectRatio {
    private final float ratio;

    private AspectRatio(float ratio) {
        this.ratio = ratio;
    }

    public static AspectRatio of(int x, int y) {
        return new AspectRatio((float) x / y);
    }

    /** Width over height. */
    public float getRatio() {
        return ratio;
    }
}
