/*
 * Drives camera video recording fed by external audio. start2 stores the views and listeners and
 * attaches a single camera callback. startRecording creates the output file, routes AudioRecorder
 * data into the camera and starts the camera's video capture. The callback relays camera events:
 * on start it shares a start time with SwissRecordDevice and DeviceConnector, and on end it stops
 * audio, stamps and registers the file, then notifies the listener. Fields such as listener,
 * recordingFlag, running and totalDuration are inherited from BaseRecorderManager.
 */
package com.solvifen.recorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.CameraException;
import com.torbelio.cameraview.CameraController;
import com.torbelio.cameraview.CameraOptions;
import com.torbelio.cameraview.PictureCapture;
import com.torbelio.cameraview.VideoCapture;
import com.torbelio.cameraview.size.CameraSize;
import com.solvifen.alaya.util.LogUtils;
import com.solvifen.alaya.video.format.VideoFileRecord;
import com.solvifen.alaya.views.SoundDanceView;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.audio.core.SwissRecordDevice;
import com.solvifen.swiss.dsp.DeviceConnector;

import java.io.File;

public class RecordVideoManager extends BaseRecorderManager {
    private final String TAG = "RecordVideoManager";
    private CameraView cameraView;

    private SoundDanceView leftLevelView;
    private SoundDanceView rightLevelView;

    private VideoFileRecord videoRecorder;

    private CameraOpenedListener cameraOpenedListener;

    public RecordVideoManager() {

    }

    @Override
    public String getRecordFilePath() {
        // Refreshes the path from the active file. After finishRecording clears videoRecorder, the
        // last stored path is returned.
        if (videoRecorder != null) {
            recordFilePath = videoRecorder.getFilePath();
        }
        return recordFilePath;
    }

    @Override
    public long getTotalTime() {
        // The duration comes from the camera's own timestamp, and is 0 without a camera view.
        if (cameraView == null) {
            return 0;
        }
        return cameraView.getTimeStamp();
    }

    @Override
    public void onRecordFile(String name, long size) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Fired from the camera callback each time the camera opens.
     */
    public interface CameraOpenedListener {
        void onCameraOpened();
    }

    public void start2(Activity activity, RecordStateListener listener, CameraView cameraView, SoundDanceView leftLevelView,
                       SoundDanceView rightLevelView, CameraOpenedListener cameraOpenedListener) {
        // The fields are assigned before initCamera, so the callback already sees
        // cameraOpenedListener when the camera opens.
        init(activity, listener);
        this.cameraView = cameraView;
        this.leftLevelView = leftLevelView;
        this.rightLevelView = rightLevelView;
        this.cameraOpenedListener = cameraOpenedListener;
        initCamera();
    }

    private void initCamera() {
        if (this.cameraView == null) {
            return;
        }
        // Clearing first keeps exactly one callback attached even if start2 runs again for the
        // same view.
        this.cameraView.clearCameraListeners();
        this.cameraView.addCameraListener(cameraCallback);
    }

    private CameraController cameraCallback = new CameraController() {
        @Override
        public void onCameraOpened(@NonNull CameraOptions options) {
            if (cameraOpenedListener != null) {
                cameraOpenedListener.onCameraOpened();
            }
        }

        @Override
        public void onCameraError(@NonNull CameraException exception) {
            super.onCameraError(exception);
            LogUtils.error(TAG, "onCameraError: " + exception.toString());
        }

        @Override
        public void onPictureTaken(@NonNull PictureCapture picture) {
            super.onPictureTaken(picture);
            Log.e(TAG, "onPictureTaken: ");
        }

        @Override
        public void onVideoTaken(@NonNull VideoCapture video) {
            super.onVideoTaken(video);
        }

        @Override
        public void onVideoRecordingStart(long duration) {
            super.onVideoRecordingStart(duration);
            // Two integer divisions by 1000 shrink the value a millionfold and drop the remainder,
            // e.g. 3,000,000,000 becomes 3000.
            SwissRecordDevice.startTime = duration / 1000 / 1000;
            DeviceConnector.getInstance().setPosition(SwissRecordDevice.startTime);
            if (listener != null) {
                listener.onRecordStarted(true);
            }
        }

        @Override
        public void onVideoRecordingEnd() {
            super.onVideoRecordingEnd();
            // Audio is stopped only while recordingFlag is still set, and the flag is cleared
            // first.
            if (recordingFlag) {
                recordingFlag = false;
                AudioRecorder.getInstance().stop();
            }
            // This runs before the listener, so the file is stamped and saved before the page
            // hears that recording stopped.
            finishRecording();
            if (listener != null) {
                listener.onRecordStopped(running);
            }
            // Cleared here and in stop so the next take starts from zero.
            totalDuration = 0;
        }

        @Override
        public void onExposureCorrectionChanged(float newRatio, @NonNull float[] oldRatios, @Nullable PointF[] fingers) {
            super.onExposureCorrectionChanged(newRatio, oldRatios, fingers);
        }

        @Override
        public void onZoomChanged(float newZoom, @NonNull float[] oldZooms, @Nullable PointF[] fingers) {
            super.onZoomChanged(newZoom, oldZooms, fingers);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            super.onOrientationChanged(orientation);
        }

        @Override
        public void onAutoFocusStart(@NonNull PointF point) {
            super.onAutoFocusStart(point);
        }

        @Override
        public void onAutoFocusEnd(boolean needsAEF, @NonNull PointF point) {
            super.onAutoFocusEnd(needsAEF, point);
        }

        @Override
        public void onVideoBitrateChanged(int videoBitrate) {
            super.onVideoBitrateChanged(videoBitrate);
            Log.e(TAG, "VideoMediaEncoder: videoBitrate === " + videoBitrate);
        }
    };

    @Override
    public boolean startRecording(int videoBitRate, CameraSize size) {
        super.startRecordUi();

        // A fresh VideoFileRecord is created per take. Its name is reported with size 0 now, and
        // again with the real size in finishRecording.
        videoRecorder = new VideoFileRecord(activity);
        onRecordFile(videoRecorder.getFileName(), 0);

        if (cameraView != null) {
            // Audio is wired and started before takeVideo, so data can already flow when the
            // camera starts encoding.
            startAudioLevelMonitor();
            cameraView.setVideoBitRate(videoBitRate);
            cameraView.takeVideo(new File(videoRecorder.getFilePath()), size);
        }
        // Returns true even when no camera view exists and nothing was started.
        return true;
    }

    private void startAudioLevelMonitor() {
        // This replaces any earlier listener, but it reaches the engine only if AudioRecorder was
        // prepared.
        AudioRecorder.getInstance().setListener(new AudioRecorder.AudioDataListener() {
            @Override
            public void onAudioData(byte[] data) {
                if (data == null) return;
                // 把数据发送给相机
                if (cameraView != null) {
                    // false marks an ordinary chunk; only onReadEnd sends true.
                    cameraView.feedAudioData(data, data.length, false);
                }
            }

            @Override
            public void onReadEnd() {
                if (cameraView != null) {
                    // A zeroed 4096-byte block with the end flag set closes the camera's audio
                    // input.
                    cameraView.feedAudioData(new byte[4096], 4096, true);
                }
            }

            @Override
            public void onLevelChanged(int leftLevel, int rightLevel) {
                updateLevel(leftLevel, 0);
                updateLevel(rightLevel, 1);
            }
        });
        AudioRecorder.getInstance().start(true);
    }

    private void updateLevel(int soundLevel, int channel) {
        // Clamps to the range 0 to 100, e.g. 130 shows as 100 and -5 as 0. Channel 0 is left and
        // any other value is right; both views must have come from start2.
        if (soundLevel > 100) {
            soundLevel = 100;
        }
        if (soundLevel < 0) {
            soundLevel = 0;
        }
        if (channel == 0) {
            leftLevelView.setLevelData(soundLevel);
        } else {
            rightLevelView.setLevelData(soundLevel);
        }
    }

    @Override
    public void stop() {
        super.stop();
        // cameraView is dereferenced without a null check, so start2 must have supplied one.
        cameraView.stopVideoRecording(false);
        totalDuration = 0;
    }

    // 记录时长与文件大小，并回调文件信息
    private void finishRecording() {
        // If no file is active, an empty name and size 0 are reported.
        long size = 0;
        String name = "";
        if (videoRecorder != null) {
            // The duration is stamped before the length is read and the file is registered. The
            // record is then dropped, so getRecordFilePath keeps the last path.
            videoRecorder.setTimeStamp(getTotalTime());
            name = videoRecorder.getFileName();
            File file = new File(videoRecorder.getFilePath());
            size = file.length();
            videoRecorder.insertIntoMediaStore();
            videoRecorder = null;
        }
        onRecordFile(name,  size);
    }

    @Override
    public boolean isRecording() {
        // This is recordingFlag, which onVideoRecordingEnd clears.
        return recordingFlag;
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean resumeRecording() {
        // Resuming is not supported here, so this always returns false.
        return false;
    }
}
