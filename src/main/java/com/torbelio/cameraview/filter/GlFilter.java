package com.torbelio.cameraview.filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.draw.GlRect;
import com.otaliastudios.opengl.program.GlTextureProgram;
import com.otaliastudios.opengl.texture.GlFramebuffer;
import com.otaliastudios.opengl.texture.GlTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A shader pass that draws its input textures into a frame (a texture of the output size). The
 * first pass of a chain samples the camera textures, the later ones the frame before. Runs on the
 * GL thread.
 */
public abstract class GlFilter {

    /** The texture a filter drew into, with the timestamp of the camera frame. */
    public static class Frame {
        public final GlTexture texture;
        public long timestamp;

        Frame(@NonNull GlTexture texture) {
            this.texture = texture;
        }

        /** The frame's pixels, top row first. */
        @NonNull
        public Bitmap toBitmap() {
            int width = texture.getWidth();
            int height = texture.getHeight();
            GlFramebuffer framebuffer = new GlFramebuffer();
            framebuffer.attach(texture);
            framebuffer.bind();
            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            framebuffer.unbind();
            framebuffer.release();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            Matrix flip = new Matrix();
            flip.preScale(1f, -1f);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        }
    }

    /** Samples sTexture at vTextureCoord; SAMPLER is the input's sampler type. */
    protected static final String COPY_SHADER = "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform SAMPLER sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    protected int previewWidth;
    protected int previewHeight;
    protected int outputWidth;
    protected int outputHeight;
    private final GlRect rect = new GlRect();
    private GlTextureProgram program;
    private boolean programExternal;
    private GlFramebuffer framebuffer;
    private Frame frame;

    /** The last frame drawn, null before the first. */
    @Nullable
    public Frame getFrame() {
        return frame;
    }

    /** The camera stream size and the size frames are drawn at. */
    public void setViewport(int previewWidth, int previewHeight, int outputWidth, int outputHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }

    /** The fragment shader, with SAMPLER for the input's sampler type. */
    @NonNull
    protected String getFragmentShader() {
        return COPY_SHADER;
    }

    /** Sets the shader's own uniforms; the program is in use. */
    protected void onPreDraw(int programHandle) {
    }

    /**
     * Draws count of the inputs into the frame. With two inputs, dualInput 2 draws the second in
     * the bottom-right third (picture in picture) and 1 gives each its half, side by side when the
     * rotation is 90 or 270, else stacked.
     */
    public void draw(@NonNull GlTexture[] inputs, int count, float dualInput, int rotation,
                     @NonNull float[] transform, long timestamp) {
        if (outputWidth <= 0 || outputHeight <= 0 || count <= 0) return;
        boolean external = inputs[0].getTarget() == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        if (program == null || programExternal != external) {
            if (program != null) program.release();
            String header = external ? "#extension GL_OES_EGL_image_external : require\n#define SAMPLER samplerExternalOES\n"
                    : "#define SAMPLER sampler2D\n";
            program = new GlTextureProgram(GlTextureProgram.SIMPLE_VERTEX_SHADER, header + getFragmentShader(),
                    "aPosition", "uMVPMatrix", "aTextureCoord", "uTexMatrix") {
                @Override
                public void onPreDraw(@NonNull com.otaliastudios.opengl.draw.GlDrawable drawable, @NonNull float[] modelViewProjectionMatrix) {
                    super.onPreDraw(drawable, modelViewProjectionMatrix);
                    GlFilter.this.onPreDraw(getHandle());
                }
            };
            programExternal = external;
        }
        if (frame == null || frame.texture.getWidth() != outputWidth || frame.texture.getHeight() != outputHeight) {
            releaseFrame();
            frame = new Frame(new GlTexture(GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE_2D, outputWidth, outputHeight));
            framebuffer = new GlFramebuffer();
            framebuffer.attach(frame.texture);
        }
        framebuffer.bind();
        program.setTextureTransform(transform);
        if (count < 2) {
            drawInput(inputs[0], 0, 0, outputWidth, outputHeight);
        } else if (dualInput >= 2) {
            drawInput(inputs[0], 0, 0, outputWidth, outputHeight);
            float margin = outputWidth * 0.02f;
            drawInput(inputs[1], Math.round(outputWidth * 2 / 3f - margin), Math.round(margin),
                    Math.round(outputWidth / 3f), Math.round(outputHeight / 3f));
        } else if (rotation == 90 || rotation == 270) {
            drawInput(inputs[0], 0, 0, outputWidth / 2, outputHeight);
            drawInput(inputs[1], outputWidth / 2, 0, outputWidth / 2, outputHeight);
        } else {
            // GL counts rows from the bottom, so the first input's half is the upper one.
            drawInput(inputs[0], 0, outputHeight / 2, outputWidth, outputHeight / 2);
            drawInput(inputs[1], 0, 0, outputWidth, outputHeight / 2);
        }
        framebuffer.unbind();
        frame.timestamp = timestamp;
    }

    private void drawInput(GlTexture texture, int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
        program.setTexture(texture);
        program.draw(rect);
    }

    private void releaseFrame() {
        if (frame != null) {
            framebuffer.release();
            frame.texture.release();
            frame = null;
        }
    }

    /** Drops the GL objects; the next draw makes them again. */
    public void release() {
        releaseFrame();
        if (program != null) {
            program.release();
            program = null;
        }
    }

    static float[] identity() {
        return Egloo.IDENTITY_MATRIX.clone();
    }
}
