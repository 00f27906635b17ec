/*
 * take registers a frame listener on the GL preview. On the first frame for which the filter has
 * output, the listener removes itself, reads that output into a bitmap, crops it to the largest
 * centred rectangle of the ratio, encodes it as JPEG and stores the bytes and the cropped size in
 * the options before dispatching them. The other listener callbacks do nothing.
 */
package com.torbelio.cameraview.picture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import androidx.annotation.NonNull;

import com.otaliastudios.opengl.texture.GlTexture;
import com.torbelio.cameraview.PictureCapture;
import com.torbelio.cameraview.engine.Camera2Engine;
import com.torbelio.cameraview.filter.GlFilter;
import com.torbelio.cameraview.internal.CropHelper;
import com.torbelio.cameraview.preview.FrameListener;
import com.torbelio.cameraview.preview.GlCameraPreview;
import com.torbelio.cameraview.size.AspectRatio;
import com.torbelio.cameraview.size.CameraSize;

import java.io.ByteArrayOutputStream;

/**
 * Takes a picture of the next preview frame as drawn (filters included), cropped to the ratio and
 * encoded as JPEG.
 */
public class Snapshot2PictureRecorder extends PictureRecorder {
    private final GlCameraPreview preview;
    /**
     * The ratio the picture is cropped to, whatever the filter output's size.
     */
    private final AspectRatio outputRatio;

    public Snapshot2PictureRecorder(@NonNull PictureCapture.Options options, @NonNull Camera2Engine engine,
                                    @NonNull GlCameraPreview preview, @NonNull AspectRatio outputRatio) {
        super(options, engine);
        this.preview = preview;
        this.outputRatio = outputRatio;
    }

    @Override
    public void take() {
        preview.addFrameListener(new FrameListener() {
            @Override
            public void onInputSurfaceReady(int textureId, boolean mirrored) {
            }

            @Override
            public void onFrameAvailable(@NonNull SurfaceTexture surfaceTexture, long timestamp, int rotation,
                                         float scaleX, float scaleY, GlTexture texture) {
                // A frame the filter has not drawn yet is skipped; the picture waits for the next.
                GlFilter.Frame frame = preview.getFilter().getFrame();
                if (frame == null) return;
                // Removed first so later frames cannot start a second picture.
                preview.removeFrameListener(this);
                Bitmap bitmap = frame.toBitmap();
                // For a 1920x1080 frame and a 4:3 ratio, 1.78 > 1.33, so the crop is 1440 wide
                // (1080 × 4/3), from left 240 to 1680, over the full height.
                Rect crop = CropHelper.computeCrop(new CameraSize(bitmap.getWidth(), bitmap.getHeight()), outputRatio);
                bitmap = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Quality 90 on the 0 to 100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                options.data = out.toByteArray();
                // The size comes from the cropped bitmap so it matches the encoded bytes.
                options.size = new CameraSize(bitmap.getWidth(), bitmap.getHeight());
                dispatchResult(null);
            }

            @Override
            public void onFilterChanged(@NonNull GlFilter glFilter, float filterLevel) {
            }

            @Override
            public void onTextureBound(int textureId) {
            }

            @Override
            public void onFrameDrawn() {
            }
        });
    }
}
