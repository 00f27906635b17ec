package com.torbelio.cameraview.internal;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.NonNull;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.draw.GlRect;
import com.otaliastudios.opengl.program.GlTextureProgram;
import com.otaliastudios.opengl.texture.GlTexture;
import com.torbelio.cameraview.filter.GlFilter;

/**
 * Draws the camera input textures through a filter, then the filter's frame onto the current
 * surface. Made and used on the GL thread.
 */
public class GlFilterRenderer {
    private static final String SCREEN_SHADER = "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private final GlTexture[] inputs;
    private int activeInputs;
    private float dualInput = 1f;
    private final float[] transform = Egloo.IDENTITY_MATRIX.clone();
    private final float[] drawTransform = new float[16];
    private final GlTextureProgram screenProgram;
    private final GlRect rect = new GlRect();
    private GlFilter filter;
    private float zoomLevel;
    private boolean mirrored;

    /** Makes inputCount camera textures. */
    public GlFilterRenderer(int inputCount, boolean mirrored) {
        inputs = new GlTexture[inputCount];
        for (int i = 0; i < inputCount; i++) {
            inputs[i] = new GlTexture(GLES20.GL_TEXTURE0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }
        this.mirrored = mirrored;
        screenProgram = new GlTextureProgram(GlTextureProgram.SIMPLE_VERTEX_SHADER, SCREEN_SHADER,
                "aPosition", "uMVPMatrix", "aTextureCoord", "uTexMatrix");
    }

    public void setFilter(@NonNull GlFilter filter) {
        this.filter = filter;
    }

    public GlFilter getFilter() {
        return filter;
    }

    /** 2 draws the second input picture in picture, 1 side by side; see GlFilter.draw. */
    public void setDualInput(float dualInput) {
        this.dualInput = dualInput;
    }

    /** The texture a camera streams input index into; asking for it makes the input drawn. */
    @NonNull
    public GlTexture getInputTexture(int index) {
        activeInputs = Math.max(activeInputs, index + 1);
        return inputs[index];
    }

    /** The texture transform of the inputs, which the caller fills in. */
    @NonNull
    public float[] getSurfaceTransform() {
        return transform;
    }

    public void drawFrame(long timestampNs, int rotation) {
        if (filter == null || activeInputs == 0) return;
        System.arraycopy(transform, 0, drawTransform, 0, 16);
        float scale = 1f / (1f + zoomLevel);
        Matrix.translateM(drawTransform, 0, 0.5f, 0.5f, 0);
        Matrix.scaleM(drawTransform, 0, mirrored ? -scale : scale, scale, 1);
        Matrix.translateM(drawTransform, 0, -0.5f, -0.5f, 0);
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        filter.draw(inputs, activeInputs, dualInput, rotation, drawTransform, timestampNs);
        GlFilter.Frame frame = filter.getFrame();
        if (frame == null) return;
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        screenProgram.setTexture(frame.texture);
        screenProgram.draw(rect);
    }

    /** Moves each input to the next region: the first becomes the last. */
    public void advance() {
        if (activeInputs < 2) return;
        GlTexture first = inputs[0];
        System.arraycopy(inputs, 1, inputs, 0, activeInputs - 1);
        inputs[activeInputs - 1] = first;
    }

    /** Forgets which inputs are drawn until they are asked for again. */
    public void reset() {
        activeInputs = 0;
    }

    public void release() {
        for (GlTexture input : inputs) input.release();
        screenProgram.release();
        if (filter != null) filter.release();
    }

    /** Zooms into the middle of the inputs; 1 shows half of each side. */
    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setMirror(boolean mirror) {
        mirrored = mirror;
    }

    public boolean isMirrored() {
        return mirrored;
    }
}
