/*
 * Drives one MediaRecorder per recording. createInputSurface must run first: it sets the recorder
 * up, prepares it and returns the surface the session streams into. start then begins encoding,
 * and stop finishes the file, releases the recorder and reports the result. Times are kept in
 * elapsed-realtime milliseconds.
 */
package com.torbelio.cameraview.video;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.torbelio.cameraview.VideoCapture;
import com.torbelio.cameraview.engine.Camera2Engine;

import java.io.IOException;

/**
 * Records the camera stream with MediaRecorder: the engine adds the recorder's input surface to
 * the capture session. It records picture only; the device's audio goes through the snapshot
 * recorder.
 */
public class Full2VideoRecorder extends VideoRecorder {

    public static class PrepareException extends Exception {
        PrepareException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Parsed as an integer for the profile lookup.
     */
    private final String cameraId;
    private MediaRecorder mediaRecorder;
    private Surface inputSurface;
    private long startTime;
    private long stopTime;

    public Full2VideoRecorder(@NonNull Camera2Engine engine, @NonNull String cameraId) {
        super(engine);
        this.cameraId = cameraId;
    }

    /** Prepares the recorder for the options and returns the surface the camera must stream into. */
    @NonNull
    public Surface createInputSurface(@NonNull VideoCapture.Options options) throws PrepareException {
        this.options = options;
        int bitRate = options.videoBitRate;
        int frameRate = options.videoFrameRate;
        // Zero or negative means unset; for example, a bit rate of 0 with a frame rate of 30 takes
        // only the profile's bit rate and keeps 30.
        if (bitRate <= 0 || frameRate <= 0) {
            // The camera's own high quality profile fills in what the options leave open.
            CamcorderProfile profile = CamcorderProfile.get(Integer.parseInt(cameraId), CamcorderProfile.QUALITY_HIGH);
            if (bitRate <= 0) bitRate = profile.videoBitRate;
            if (frameRate <= 0) frameRate = profile.videoFrameRate;
        }
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then file and encoder
        // settings, then prepare.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(options.file.getAbsolutePath());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoEncodingBitRate(bitRate);
        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setVideoSize(options.size.getWidth(), options.size.getHeight());
        mediaRecorder.setOrientationHint(options.rotation);
        try {
            mediaRecorder.prepare();
        } catch (IOException | RuntimeException e) {
            // A failed prepare leaves no recorder behind, so a later stop sees null and returns.
            mediaRecorder.release();
            mediaRecorder = null;
            throw new PrepareException(e);
        }
        inputSurface = mediaRecorder.getSurface();
        return inputSurface;
    }

    @NonNull
    public Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    public void start(@NonNull VideoCapture.Options options) {
        this.options = options;
        mediaRecorder.start();
        startTime = SystemClock.elapsedRealtime();
        engine.onVideoRecordingStart(SystemClock.elapsedRealtimeNanos());
    }

    @Override
    public void stop(boolean cameraClosing) {
        // A second stop, or a stop after a failed prepare, does nothing, so the result is reported
        // only once.
        if (mediaRecorder == null) return;
        Exception error = null;
        try {
            // MediaRecorder.stop throws when nothing valid was recorded, for example when stopped
            // right after start; the recorder is still released and the error becomes the result.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            error = e;
        }
        stopTime = SystemClock.elapsedRealtime();
        mediaRecorder.release();
        mediaRecorder = null;
        engine.onVideoRecordingEnd();
        engine.onVideoResult(error == null ? options : null, error);
    }

    @Override
    public long getTimeStamp() {
        if (startTime == 0) return 0;
        // Live while recording and frozen after stop: starting at 10000 ms and stopping at 13500
        // ms gives 3500 once stopped.
        return (mediaRecorder != null ? SystemClock.elapsedRealtime() : stopTime) - startTime;
    }
}
