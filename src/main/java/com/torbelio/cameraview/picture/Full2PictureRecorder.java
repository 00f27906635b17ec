/*
 * take installs a listener on the picture reader, adds the reader's surface as a request target,
 * then starts one action that sends the capture through the engine. When the image arrives, its
 * first plane's bytes are copied into options.data and the options are dispatched. A capture
 * access failure or a runtime failure while reading is dispatched as an error instead.
 */
package com.torbelio.cameraview.picture;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.PictureCapture;
import com.torbelio.cameraview.engine.Camera2Engine;
import com.torbelio.cameraview.engine.action.ActionHolder;
import com.torbelio.cameraview.engine.action.BaseAction;

import java.nio.ByteBuffer;

/**
 * Takes a full-size picture: one still capture request into the picture reader, whose image bytes
 * become the picture.
 */
public class Full2PictureRecorder extends PictureRecorder {
    private final Camera2Engine holder;
    private final CaptureRequest.Builder builder;
    private final ImageReader reader;

    public Full2PictureRecorder(@NonNull PictureCapture.Options options, @NonNull Camera2Engine engine,
                                @NonNull CaptureRequest.Builder builder, @NonNull ImageReader reader) {
        super(options, engine);
        this.holder = engine;
        this.builder = builder;
        this.reader = reader;
    }

    @Override
    public void take() {
        reader.setOnImageAvailableListener(imageReader -> {
            // try-with-resources closes the image after the copy so the reader can reuse its
            // buffer.
            try (Image image = imageReader.acquireLatestImage()) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                // remaining() counts the bytes from the buffer's current position to its limit, so
                // exactly those are copied.
                options.data = new byte[buffer.remaining()];
                buffer.get(options.data);
                dispatchResult(null);
            } catch (RuntimeException e) {
                dispatchResult(e);
            }
        }, null);
        // Added before the capture is sent so the still lands in the reader.
        builder.addTarget(reader.getSurface());
        new BaseAction() {
            @Override
            protected void onStart(@NonNull ActionHolder holder) {
                try {
                    holder.capture(this, builder);
                } catch (CameraAccessException e) {
                    dispatchResult(e);
                }
                // The action completes right after the request is sent, failed or not; the picture
                // arrives later through the reader listener.
                setState(STATE_COMPLETED);
            }
        }.start(holder);
    }
}
