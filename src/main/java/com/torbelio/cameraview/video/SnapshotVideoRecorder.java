/*
 * Works across three threads. start builds both encoders and the muxer, starts the drain thread
 * and registers for preview frames. The renderer thread then draws each frame into the video
 * encoder through a context shared with the preview, while the audio source calls feedAudio. stop
 * closes both inputs; the drain thread writes until both encoders have ended, stops the muxer,
 * releases everything and reports the result. The recording flag is read on all three threads, and
 * feedAudio and the final release lock the recorder.
 */
package com.torbelio.cameraview.video;

import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.otaliastudios.opengl.core.EglCore;
import com.otaliastudios.opengl.draw.GlRect;
import com.otaliastudios.opengl.program.GlTextureProgram;
import com.otaliastudios.opengl.surface.EglWindowSurface;
import com.otaliastudios.opengl.texture.GlTexture;
import com.torbelio.cameraview.VideoCapture;
import com.torbelio.cameraview.engine.CameraEngine;
import com.torbelio.cameraview.filter.GlFilter;
import com.torbelio.cameraview.preview.FrameListener;
import com.torbelio.cameraview.preview.FrameListenerRegistry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the GL preview as drawn, with the PCM fed to it, into one MP4: each drawn frame is drawn
 * again into an H.264 encoder's input surface, the PCM (48 kHz, stereo, 16 bit) goes to an AAC
 * encoder, and a thread moves both encoders' output into the muxer. Frame timestamps are on the
 * elapsed-realtime clock, as the preview hands them on; the recording starts at the time reported
 * to the engine.
 */
public class SnapshotVideoRecorder extends VideoRecorder implements FrameListener {
    private static final String TAG = "SnapshotVideoRecorder";
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 2;
    private static final int AUDIO_BIT_RATE = 128000;
    private static final String VERTEX_SHADER = GlTextureProgram.SIMPLE_VERTEX_SHADER;
    /**
     * Samples the frame's texture with no color change.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * An encoder output copied out of the codec's buffer and held until the muxer has both tracks
     * and can start.
     */
    private static class Sample {
        final boolean video;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Sample(boolean video, ByteBuffer source, MediaCodec.BufferInfo from) {
            this.video = video;
            // Exactly info.size bytes from info.offset are copied, and the copy's info starts at
            // offset 0 with the same time and flags.
            data = ByteBuffer.allocate(from.size);
            source.position(from.offset);
            source.limit(from.offset + from.size);
            data.put(source);
            data.flip();
            info.set(0, from.size, from.presentationTimeUs, from.flags);
        }
    }

    private final FrameListenerRegistry preview;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private Surface inputSurface;
    private MediaMuxer muxer;
    /**
     * Set from each encoder's output format; the muxer starts only once both are 0 or above.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private final List<Sample> pendingSamples = new ArrayList<>();
    private volatile boolean recording;
    /**
     * Guarded by the recorder's lock in feedAudio, so no PCM is queued after the end-of-stream
     * buffer.
     */
    private boolean audioInputEnded;
    private long startNanos;
    /**
     * Count of PCM frames queued so far; it stamps each audio buffer and gives getTimeStamp its
     * audio length.
     */
    private volatile long audioFrames;
    private volatile long lastVideoUs;
    private EglCore eglCore;
    private EglWindowSurface eglSurface;
    private GlTextureProgram program;
    private GlRect rect;

    /** The overlay is drawn over recordings by cameras that have one; this camera view has none. */
    public SnapshotVideoRecorder(@NonNull CameraEngine engine, @NonNull FrameListenerRegistry preview, @Nullable Object overlay) {
        super(engine);
        this.preview = preview;
    }

    @Override
    public void start(@NonNull VideoCapture.Options options) {
        this.options = options;
        // 30 fps when unset; this only informs the encoder, since frame times come from the
        // preview.
        int frameRate = options.videoFrameRate > 0 ? options.videoFrameRate : 30;
        // As the other recorder does, the high quality profile fills in a bit rate left open.
        int bitRate = options.videoBitRate > 0 ? options.videoBitRate
                : CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoBitRate;
        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    options.size.getWidth(), options.size.getHeight());
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be made after configure and before start.
            inputSurface = videoCodec.createInputSurface();
            videoCodec.start();

            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioCodec.start();

            muxer = new MediaMuxer(options.file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxer.setOrientationHint(options.rotation);
        } catch (IOException | RuntimeException e) {
            // Whatever was created is released and the engine gets a null result; no thread starts
            // and recording stays false, so stop and feedAudio return at once.
            Log.e(TAG, "cannot start", e);
            releaseCodecs();
            engine.onVideoResult(null, e);
            return;
        }
        // Set before recording turns true, so the first frame already has a start to compare with.
        startNanos = SystemClock.elapsedRealtimeNanos();
        recording = true;
        new Thread(this::drain, TAG).start();
        engine.onVideoBitrateChanged(bitRate);
        engine.onVideoRecordingStart(startNanos);
        // Registered last, so a frame arrives only once both codecs, the muxer and the drain
        // thread exist.
        preview.addFrameListener(this);
    }

    /** Queues PCM into the audio encoder, waiting for input buffers; endOfStream ends the audio. */
    public synchronized void feedAudio(@NonNull byte[] data, int length, boolean endOfStream) {
        if (!recording || audioInputEnded) return;
        int offset = 0;
        while (true) {
            // Waits up to 10 ms per try and retries while recording, so the audio thread blocks
            // while the encoder is full.
            int index = audioCodec.dequeueInputBuffer(10000);
            if (index < 0) {
                if (!recording) return;
                continue;
            }
            ByteBuffer buffer = audioCodec.getInputBuffer(index);
            buffer.clear();
            // Splits data across as many input buffers as needed, each taking at most its
            // capacity.
            int count = Math.min(buffer.remaining(), length - offset);
            buffer.put(data, offset, count);
            offset += count;
            boolean last = endOfStream && offset >= length;
            // The time is frames queued so far over the sample rate: after 96000 frames, the next
            // buffer is stamped 2000000 us.
            audioCodec.queueInputBuffer(index, 0, count, audioFrames * 1000000L / SAMPLE_RATE,
                    last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            // 4 bytes per frame for 16-bit stereo: a 16384-byte buffer adds 4096 frames, about 85
            // ms.
            audioFrames += count / (2 * CHANNELS);
            audioInputEnded = last;
            if (offset >= length) return;
        }
    }

    @Override
    public void stop(boolean cameraClosing) {
        if (!recording) return;
        // With length 0, the first input buffer is queued with 0 bytes and the end-of-stream flag,
        // before recording turns false.
        feedAudio(new byte[0], 0, true);
        recording = false;
        try {
            // Surface input is ended through the codec; the drain thread then sees both
            // end-of-stream flags.
            videoCodec.signalEndOfInputStream();
        } catch (RuntimeException e) {
            Log.w(TAG, "video end", e);
        }
    }

    @Override
    public long getTimeStamp() {
        // The longer track in ms: 96000 audio frames give 2000 and a lastVideoUs of 1500000 gives
        // 1500, so 2000.
        return Math.max(audioFrames * 1000 / SAMPLE_RATE, lastVideoUs / 1000);
    }

    @Override
    public void onInputSurfaceReady(int textureId, boolean mirrored) {
    }

    /** Draws the filtered frame into the encoder's surface, then gives the preview its surface back. */
    @Override
    public void onFrameAvailable(@NonNull SurfaceTexture surfaceTexture, long timestamp, int rotation,
                                 float scaleX, float scaleY, GlTexture texture) {
        // The first frame after stop unregisters and frees the GL objects here, on the renderer
        // thread that made them.
        if (!recording) {
            preview.removeFrameListener(this);
            releaseGl();
            return;
        }
        // Frames captured before start are dropped, so no frame gets a negative time.
        if (timestamp < startNanos) return;
        // The preview's current EGL state is saved, since drawing needs the encoder surface
        // current and the preview must get its own back.
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();
        try {
            if (eglCore == null) {
                // Built on the first frame because it must share the renderer thread's current
                // context, whose texture it samples; the recordable flag lets the surface feed an
                // encoder.
                eglCore = new EglCore(context, EglCore.FLAG_RECORDABLE);
                eglSurface = new EglWindowSurface(eglCore, inputSurface, false);
                eglSurface.makeCurrent();
                program = new GlTextureProgram(VERTEX_SHADER, FRAGMENT_SHADER,
                        "aPosition", "uMVPMatrix", "aTextureCoord", "uTexMatrix");
                rect = new GlRect();
                // The scale set through setScale is read only here, so later changes do not reach
                // this recording.
                Matrix.scaleM(rect.getModelMatrix(), 0, this.scaleX, this.scaleY, 1);
            } else {
                eglSurface.makeCurrent();
            }
            // The viewport matches the encoder size from the options, whatever the preview's size.
            GLES20.glViewport(0, 0, options.size.getWidth(), options.size.getHeight());
            program.setTexture(texture);
            program.draw(rect);
            // Times count from start: a frame at startNanos plus 40000000 is stamped 40 ms into
            // the video.
            long videoNanos = timestamp - startNanos;
            eglSurface.setPresentationTime(videoNanos);
            eglSurface.swapBuffers();
            lastVideoUs = videoNanos / 1000;
        } catch (RuntimeException e) {
            Log.w(TAG, "frame not recorded", e);
        } finally {
            // Runs even after a failure, so the preview keeps drawing to its own surface.
            EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        }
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

    private void releaseGl() {
        if (eglCore == null) return;
        program.release();
        eglSurface.release();
        eglCore.release();
        eglCore = null;
    }

    /** Moves the encoders' output into the muxer until both ended, then finishes the file. */
    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean videoDone = false;
        boolean audioDone = false;
        Exception error = null;
        try {
            // Alternates between the encoders, polling each with a 2 ms wait, until both have sent
            // end of stream.
            while (!videoDone || !audioDone) {
                if (!videoDone) videoDone = drain(videoCodec, true, info);
                if (!audioDone) audioDone = drain(audioCodec, false, info);
            }
        } catch (RuntimeException e) {
            error = e;
            // Makes feedAudio return and the next frame unregister the listener.
            recording = false;
        }
        boolean started = videoTrack >= 0 && audioTrack >= 0;
        try {
            // The muxer may only be stopped once started, which needs both tracks.
            if (started) muxer.stop();
        } catch (RuntimeException e) {
            if (error == null) error = e;
        }
        // The lock keeps release from running while feedAudio is using the audio encoder.
        synchronized (this) {
            releaseCodecs();
        }
        // Both encoders ending without both formats leaves nothing muxed, which is reported as an
        // error.
        if (!started && error == null) error = new IllegalStateException("no frames were recorded");
        engine.onVideoRecordingEnd();
        engine.onVideoResult(error == null ? options : null, error);
    }

    /** Moves what the codec has ready into the muxer; true once its end of stream came out. */
    private boolean drain(MediaCodec codec, boolean video, MediaCodec.BufferInfo info) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 2000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return false;
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format arrives before the encoder's first data; the second track added
                // starts the muxer and flushes the samples held meanwhile, in arrival order.
                int track = muxer.addTrack(codec.getOutputFormat());
                if (video) videoTrack = track; else audioTrack = track;
                if (videoTrack >= 0 && audioTrack >= 0) {
                    muxer.start();
                    for (Sample sample : pendingSamples) {
                        muxer.writeSampleData(sample.video ? videoTrack : audioTrack, sample.data, sample.info);
                    }
                    pendingSamples.clear();
                }
            }
            // Other negative codes are skipped and the codec is polled again.
            if (index < 0) continue;
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // Codec config data is left out because the muxer takes it from the track format;
            // empty buffers, such as a bare end of stream, are skipped too.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                if (videoTrack >= 0 && audioTrack >= 0) {
                    muxer.writeSampleData(video ? videoTrack : audioTrack, buffer, info);
                } else {
                    // The codec's buffer is released below, so its data is copied.
                    pendingSamples.add(new Sample(video, buffer, info));
                }
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
        }
    }

    private void releaseCodecs() {
        for (MediaCodec codec : new MediaCodec[]{videoCodec, audioCodec}) {
            if (codec == null) continue;
            try {
                // Stop and release run for each codec that exists, even when stop fails.
                codec.stop();
            } catch (RuntimeException ignored) {
                // An encoder that never started has nothing to stop.
            }
            codec.release();
        }
        // Runs both on the start failure path and at the end of drain.
        if (muxer != null) muxer.release();
        if (inputSurface != null) inputSurface.release();
    }
}
