/*
 * startRecording sets up the encoder and muxer first and only then takes the projection, so a
 * setup failure returns before any screen is captured. The drain thread adds the track and starts
 * the muxer once the encoder reports its format. It then writes each encoded buffer and, after the
 * end-of-stream buffer, stops the muxer and releases everything. stopRecord only ends the input;
 * the drain thread finishes the file.
 */
package com.solvifen.alaya.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.view.Surface;

import com.solvifen.alaya.video.format.VideoFileRecord;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the screen into an MP4: the granted MediaProjection mirrors the display into an H.264
 * encoder's input surface, and a thread moves the encoded video into the muxer.
 */
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";

    private final Activity activity;
    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private Surface surface;

    public ScreenRecorder(Activity activity) {
        this.activity = activity;
    }

    /** Starts recording to out's file; resultCode and data are the screen capture permission's result. */
    public void startRecording(VideoFileRecord out, int width, int height, int dpi, int bitrate, int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // Input frames come from the surface created below, not from byte buffers. With 30 fps
            // and an I-frame interval of 1, a key frame comes about every 30 frames.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure and before start.
            surface = codec.createInputSurface();
            codec.start();
            muxer = new MediaMuxer(out.getFilePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot start", e);
            // Frees whatever was created before the failure; the projection is never requested.
            release();
            return;
        }
        projection = manager.getMediaProjection(resultCode, data);
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // When the projection is stopped from outside, recording ends the same way as a
                // call to stopRecord.
                stopRecord();
            }
        }, null);
        display = projection.createVirtualDisplay(TAG, width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
        new Thread(this::drain, TAG).start();
    }

    /** Ends the video; the file is finished once the encoder has drained. */
    public void stopRecord() {
        // display is null after the first call, so a second stop does nothing.
        if (codec == null || display == null) return;
        display.release();
        display = null;
        // The encoder then emits a buffer flagged END_OF_STREAM, which ends the drain loop.
        codec.signalEndOfInputStream();
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        try {
            while (true) {
                // Waits up to 10 ms, since the timeout is in microseconds. Other negative results,
                // such as INFO_TRY_AGAIN_LATER, just loop again.
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    // The muxer can only start after its track is added. The format passed to
                    // addTrack already carries the codec config, which is why config buffers are
                    // not written below.
                    muxer.start();
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, buffer, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            // Stopping a muxer that never started would throw, so it is stopped only when a track
            // was added.
            if (track >= 0) muxer.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "recording failed", e);
        }
        release();
    }

    private void release() {
        if (codec != null) codec.release();
        if (muxer != null) muxer.release();
        if (surface != null) surface.release();
        if (projection != null) projection.stop();
        codec = null;
        muxer = null;
    }
}
