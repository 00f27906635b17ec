/*
 * Records the screen to a video file with audio alongside it, then muxes the two. startRecording
 * creates the video writer, opens an AAC encoder and asks the user for capture permission through
 * startActivityForResult. The hosting activity must forward the result to onActivityResult; on
 * RESULT_OK audio capture and the wave view start, and 3000 ms later ScreenRecorder starts writing
 * into the video writer. stopRecordUi releases the audio file, stops audio and screen capture, and
 * starts background muxing. The base stop, which clears recordingFlag and notifies the listener,
 * runs only from the mux callbacks. Resuming is not supported.
 */
package com.solvifen.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.record.R;
import com.torbelio.record.RecordConfig;
import com.solvifen.AppConstants;
import com.solvifen.alaya.audio.util.AudioUtils;
import com.solvifen.alaya.encoder.AacEncoder;
import com.solvifen.alaya.encoder.AudioEncoder;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.alaya.video.ScreenRecorder;
import com.solvifen.alaya.video.format.VideoFileRecord;
import com.solvifen.alaya.views.WaveDataSink;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.service.SWRecordService;

import java.io.File;
import java.io.IOException;

/**
 * 实现屏幕录制功能。
 */
public class ScreenRecordManager extends BaseRecorderManager {
    public static final String TAG = "e";
    /**
     * onActivityResult reacts only to this request code; results with any other code are ignored.
     */
    public static final int REQUEST_CODE_SCREEN_CAPTURE = 1000;
    /**
     * Created in startScreenCapture; stopRecordUi calls stopRecord on it.
     */
    private ScreenRecorder screenRecorder;
    private AudioEncoder audioWriter;
    /**
     * A new one per startRecording; its path is the video input for muxing and the value of
     * getRecordFilePath.
     */
    private VideoFileRecord videoWriter;
    private WaveDataSink recordView;
    private Thread recordThread;
    /**
     * Read once in initWithRecordView from the default display's metrics.
     */
    private int screenWidth, screenHeight, screenDensity;
    /**
     * Saved from the audio writer before it is stopped and nulled, so muxing can still find the
     * file.
     */
    private String audioFilePath;
    private long recordedBytes = 0;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the delayed start
     * runs on that thread.
     */
    private Handler handler = new Handler();

    public ScreenRecordManager() {
    }

    public void initWithRecordView(Activity activity, RecordStateListener listener, WaveDataSink recordView) {
        super.init(activity, listener);
        this.recordView = recordView;
        // Needs the activity, so it must run after super.init has stored it.
        readScreenMetrics();
    }

    @Override
    public String getRecordFilePath() {
        if (videoWriter != null) {
            recordFilePath = videoWriter.getFilePath();
        }
        return recordFilePath;
    }


    @Override
    public boolean startRecording(int audioChannels, CameraSize videoSize) {
        recordView.setShowTimeProgress(true);
        recordView.setTimerListener(new ScreenTimerListener());

        videoWriter = new VideoFileRecord(activity);
        // No-op hook here; it gets the video file name with size 0.
        onRecordFile(videoWriter.getFileName(), 0);

        // If the audio file cannot be opened, the method returns false before any permission
        // prompt.
        boolean isSuccess = prepareAudioFile();
        if (!isSuccess) return false;

        // Returns true as soon as the permission screen is launched; capture begins only after the
        // result arrives.
        startScreenCapture();

        return true;
    }

    /**
     * Called from onActivityResult rather than from startRecording, so flags and audio start only
     * after the user grants capture.
     */
    @Override
    protected void startRecordUi() {
        super.startRecordUi();
        if (recordView != null) {
            recordView.start(AppConstants.CHANNEL_COUNT, AppConstants.SAMPLE_RATE);
        }
        // Audio capture starts here, up to 3000 ms before the screen capture.
        AudioRecorder.getInstance().start(false);

        AudioRecorder.getInstance().setListener(new AudioRecorder.AudioDataListener() {
            @Override
            public void onAudioData(byte[] audioData) {
                try {
                    // The same gate as in RecordAudioManager, and the index 0 check that follows
                    // also applies.
                    if (recordingFlag
                            && audioWriter != null
                            && !"".equals(SWRecordService.deviceName)
                            && audioData != null
                            && audioData.length > 0) {
                        if (recordView != null && recordView.getIndex() == 0) {
                            recordView.feedData(audioData);
                        }
                    }
                } catch (Exception exception) {
                    // Unlike RecordAudioManager, an exception here is only printed, and recording
                    // continues.
                    exception.printStackTrace();
                }
            }

            @Override
            public void onReadEnd() {
                // End of input runs the full stop, including the mux.
                stopRecordUi();
            }

            @Override
            public void onLevelChanged(int leftLevel, int rightLevel) {
            }
        });
    }

    private void startScreenCapture() {
        screenRecorder = new ScreenRecorder(activity);
        MediaProjectionManager projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = projectionManager.createScreenCaptureIntent();
        // The result goes to the activity's onActivityResult, not to this class directly.
        activity.startActivityForResult(permissionIntent, REQUEST_CODE_SCREEN_CAPTURE);
    }

    private void stopScreenRecorder() {
        screenRecorder.stopRecord();
    }

    private boolean prepareAudioFile() {
        boolean success = true;
        try {
            if (audioWriter == null) {
                audioWriter = new AacEncoder(null);
                audioWriter.start(RecordConfig.getContext(), AppConstants.CHANNEL_COUNT, AppConstants.SAMPLE_RATE, channelMode);
                onRecordFile(audioWriter.getFileName(), 0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            audioWriter = null;
        }

        // Success means only that an audio writer exists after the steps above.
        success = audioWriter != null ? true : false;
        if (!success) {
            CustomToast.show(R.string.str_file_init_fail_tip);
        }
        return success;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                startRecordUi();
                // 3000 ms delay; if stopRecordUi runs first, its removeCallbacksAndMessages
                // cancels this pending start.
                handler.postDelayed(() -> startScreenRecording(resultCode, data), 3000);
                Log.i(TAG, "Started screen recording");
            } else {
                Log.i(TAG, "User cancelled");
            }
        }
    }

    private void startScreenRecording(int resultCode, android.content.Intent data) {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // Uses the metrics read in initWithRecordView together with the result code and intent
        // from the permission screen.
        screenRecorder.startRecording(videoWriter, screenWidth, screenHeight, screenDensity, 128000, resultCode, data);
    }

    private void readScreenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Density is passed to ScreenRecorder together with width and height.
        screenDensity = metrics.densityDpi;
    }

    private void releaseAudioWriter() {
        // Without an audio writer, audioFilePath keeps its earlier value for the mux.
        if (audioWriter == null) return;

        try {
            // The path is read first because the writer is nulled below.
            audioFilePath = audioWriter.getFilePath();
            onRecordFile(audioWriter.getFileName(), audioWriter.getSize());
            audioWriter.stop();
            audioWriter = null;
        } catch (IOException exception) {
            exception.printStackTrace();
            audioWriter = null;
        }
    }

    @Override
    public void stopRecordUi() {
        // The base version runs only after muxing, which clears recordingFlag and notifies the listener.
        handler.removeCallbacksAndMessages(null);
        // The audio file is closed before screen capture stops and muxing starts.
        releaseAudioWriter();
        recordedBytes = 0;
        if (recordView != null) recordView.reset();
        // Audio capture stops here, not in the base stopRecordUi, which never calls AudioRecorder.
        AudioRecorder.getInstance().stop();
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
        // Screen capture stops before muxing reads the video file.
        stopScreenRecorder();
        mergeAudioVideo();
    }

    private void mergeAudioVideo() {
        // Output goes to a fixed name at the external storage root, so every recording targets the
        // same path.
        AudioUtils.muxInBackground(videoWriter.getFilePath(),
                audioFilePath,
                Environment.getExternalStorageDirectory() + File.separator + "test.mp4", new AudioUtils.MuxCallback() {
                    @Override
                    public void onProgress(double progress) {
                        // Progress is only logged.
                        Log.e(TAG, "onProgress: " + progress);
                    }

                    @Override
                    public void onFinish() {
                        Log.e(TAG, "onFinish: ");
                        // The base stop runs once muxing ends, whether it finishes or fails.
                        ScreenRecordManager.super.stopRecordUi();
                    }

                    @Override
                    public void onError(int error, String message) {
                        Log.e(TAG, "onError: errorCode === " + error + ", errorMsg === " + message);
                        // The error path also runs the base stop, so the listener is notified
                        // whether muxing succeeds or fails.
                        ScreenRecordManager.super.stopRecordUi();
                    }
                });
    }

    /**
     * Screen recording cannot be resumed; callers always get false.
     */
    @Override
    public boolean resumeRecording() {
        return false;
    }

    @Override
    public void onRecordFile(String filePath, long fileSize) {
    }


    /**
     * Same as the audio version: on the view's tick it notifies the listener, then starts the
     * SoundRecorder if a file path is set.
     */
    private class ScreenTimerListener implements WaveDataSink.TimerListener {

        @Override
        public void onTick() {
            if (listener != null) {
                listener.onRecordStarted(true);
            }
            initSoundRecorder();
        }
    }
}
