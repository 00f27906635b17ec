/*
 * Runs a fragment shader that averages each pixel's four neighbours at a fixed offset, mixes that
 * blur in by the smooth strength, maps the result through the look-up texture, then moves it
 * toward white by a fifth of the whiten strength. The look-up texture id and both strengths are
 * plain fields that onPreDraw pushes as uniforms before each draw, so setter changes show on the
 * next frame. The look-up texture is bound on texture unit 1.
 */
package com.torbelio.cameraview.filters;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.filter.GlFilter;

/**
 * Beauty: smooths the skin by blending in a blur, grades colours through a 16x16x16 look-up
 * table (16 slices of 16x16 side by side, blue picking the slice), and whitens toward white.
 */
public class BeautyLutFilter extends GlFilter {
    /**
     * In lut, the table texture is 256 wide and 16 high. For c = (1.0, 0.0, 0.5): b = 7.5, so
     * slices 7 and 8 are read; uv = ((15 + 0.5) / 256, 0.5 / 16) ≈ (0.061, 0.031), offset by 7/16
     * and 8/16, and the two colours are mixed half and half. The 0.5 puts each read at a texel
     * centre. With uWhiten at 1 the colour moves 20% toward white.
     */
    private static final String SHADER = "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform SAMPLER sTexture;\n"
            + "uniform sampler2D sLut;\n"
            + "uniform vec2 uStep;\n"
            + "uniform float uSmooth;\n"
            + "uniform float uWhiten;\n"
            + "vec3 lut(vec3 c) {\n"
            + "    float b = c.b * 15.0;\n"
            + "    float b0 = floor(b);\n"
            + "    float b1 = min(b0 + 1.0, 15.0);\n"
            + "    vec2 uv = vec2((c.r * 15.0 + 0.5) / 256.0, (c.g * 15.0 + 0.5) / 16.0);\n"
            + "    vec3 c0 = texture2D(sLut, uv + vec2(b0 / 16.0, 0.0)).rgb;\n"
            + "    vec3 c1 = texture2D(sLut, uv + vec2(b1 / 16.0, 0.0)).rgb;\n"
            + "    return mix(c0, c1, b - b0);\n"
            + "}\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(sTexture, vTextureCoord);\n"
            + "    vec3 blur = (texture2D(sTexture, vTextureCoord + vec2(uStep.x, 0.0)).rgb\n"
            + "            + texture2D(sTexture, vTextureCoord - vec2(uStep.x, 0.0)).rgb\n"
            + "            + texture2D(sTexture, vTextureCoord + vec2(0.0, uStep.y)).rgb\n"
            + "            + texture2D(sTexture, vTextureCoord - vec2(0.0, uStep.y)).rgb) / 4.0;\n"
            + "    vec3 smoothed = mix(c.rgb, blur, uSmooth);\n"
            + "    gl_FragColor = vec4(mix(lut(smoothed), vec3(1.0), uWhiten * 0.2), c.a);\n"
            + "}\n";

    /**
     * This filter only binds the texture; GlFilterGroup loads and deletes it.
     */
    private int lutId;
    /**
     * 0 keeps the original pixel and 1 uses only the blur.
     */
    private float smooth;
    private float whiten;

    public void setLutId(int lutId) {
        this.lutId = lutId;
    }

    public void setSmooth(float smooth) {
        this.smooth = smooth;
    }

    public void setWhiten(float whiten) {
        this.whiten = whiten;
    }

    @NonNull
    @Override
    protected String getFragmentShader() {
        return SHADER;
    }

    @Override
    protected void onPreDraw(int programHandle) {
        // The table goes on unit 1, then unit 0 is made active again so later texture binds land
        // on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "sLut"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The sample offset is two output pixels in texture coordinates, for example 2 / 1080 ≈
        // 0.00185 for a width of 1080; a zero size gives 2 instead of a division by zero.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(programHandle, "uStep"),
                2f / Math.max(outputWidth, 1), 2f / Math.max(outputHeight, 1));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "uSmooth"), smooth);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programHandle, "uWhiten"), whiten);
    }
}
