package com.torbelio.voice.mobile.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.solvifen.AppConstants;
import com.solvifen.alaya.util.DateTimeUtils;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.alaya.views.SoundDanceView;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.recorder.RecordStateListener;
import com.solvifen.recorder.RecorderManager;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.listener.DevocalListener;
import com.solvifen.swiss.listener.ToggleListener;
import com.torbelio.library.utils.AppSettings;
import com.torbelio.library.utils.TrackingReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the record pages: starts and stops the recorder the page creates, turns the recorder's
 * callbacks into the page's hooks on the main thread, and takes over a recording the device
 * started while the app was in the background.
 */
public abstract class AbsRecordActivity extends BaseActivity implements RecordStateListener {
    private static final int MSG_RECORD_TIME = 7100;
    private static final int REQUEST_PERMISSIONS = 3010;

    /**
     * True while the back camera is chosen on the video page.
     */
    public static boolean useBackCamera = true;

    protected RecorderManager recorder;
    protected String recordPath = "";
    /**
     * Length of the running (or last) recording in ms.
     */
    protected long elapsedTime;
    protected boolean inBackground;
    protected boolean volumeChanged;
    protected boolean cameraEnabled;
    protected SoundDanceView leftDanceView;
    protected SoundDanceView rightDanceView;
    protected TextView timeView;
    protected ToggleListener firstListener;
    protected ToggleListener secondListener;
    /**
     * The audio recorder reports a start on every timer tick; the page hooks run once per recording.
     */
    private boolean started;

    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AbsRecordActivity.this.handleMessage(msg);
        }
    };

    public void handleMessage(Message msg) {
        if (msg.what == MSG_RECORD_TIME && isRecording()) {
            elapsedTime = recorder.getTotalTime();
            if (timeView != null) {
                timeView.setText(DateTimeUtils.formatClockTime(elapsedTime));
            }
            handler.sendEmptyMessageDelayed(MSG_RECORD_TIME, 500);
        }
    }

    @Override
    protected void onResume() {
        // ABSActivity clears the device flag on resume, so the handover is decided before it runs.
        boolean handover = com.solvifen.service.RecorderManager.State.START == com.solvifen.service.RecorderManager.state
                && SWRecordService.startedByDevice;
        super.onResume();
        inBackground = false;
        if (handover) {
            setRecordingState(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    public void toggleRecord(boolean fromBluetooth) {
        doToggleRecord(fromBluetooth, false);
    }

    /**
     * Stops a running recording; otherwise, unless stopOnly, starts one with the recorder
     * createRecorder gives for the current page.
     */
    protected void doToggleRecord(boolean fromBluetooth, boolean stopOnly) {
        if (isRecording()) {
            onBeforeStop();
            recorder.stop();
            return;
        }
        // A recording needs the microphone as well as storage.
        if (stopOnly || !checkStoragePermission() || !requestMissing(Manifest.permission.RECORD_AUDIO)) {
            return;
        }
        recorder = createRecorder();
        started = false;
        AudioRecorder.getInstance().prepare(null);
        boolean startedOk;
        if (cameraEnabled) {
            int resolution = AppSettings.getResolution();
            startedOk = recorder.startRecording(
                    AppSettings.getBitrateForResolution(VideoConfig.ResolutionType.fromValue(resolution)),
                    VideoConfig.getPreviewSize(VideoConfig.getFrameRatio(), resolution));
        } else {
            startedOk = recorder.startRecording(AppConstants.CHANNEL_COUNT, null);
        }
        if (startedOk) {
            recordPath = recorder.getRecordFilePath();
        }
    }

    /**
     * true: the device's record button; false: a recording the device started in the background
     * is taken over by this page's recorder.
     */
    @Override
    public void setRecordingState(boolean isFromBlueTooth) {
        if (isFromBlueTooth) {
            toggleRecord(true);
        } else if (!isRecording()) {
            recorder = createRecorder();
            started = false;
            if (recorder.resumeRecording()) {
                recordPath = recorder.getRecordFilePath();
            }
        }
    }

    @Override
    public boolean isRecordPage(String activityName) {
        return true;
    }

    /**
     * Low free space: the page's own recording stops as well as the service's.
     */
    @Override
    public void showSpaceTip(String str) {
        doToggleRecord(false, true);
        super.showSpaceTip(str);
    }

    @Override
    public void onDeviceModified(String deviceName, boolean connectState, int connectPos) {
        super.onDeviceModified(deviceName, connectState, connectPos);
        if (connectState) {
            bindDevice(deviceName);
        }
    }

    /**
     * Runs just before a recording is stopped.
     */
    public void onBeforeStop() {
    }

    protected RecorderManager createRecorder() {
        return recorder;
    }

    protected void onRecordStarted() {
    }

    protected void onRecordStopped() {
    }

    protected void bindDevice(String deviceName) {
    }

    protected void onStateChanged(boolean state) {
    }

    /**
     * The finished recording's file.
     */
    protected void onRecordPathSet(String path) {
    }

    @Override
    public void onRecordStarted(boolean isConnect) {
        handler.post(() -> {
            if (started || !isRecording()) {
                return;
            }
            started = true;
            recordPath = recorder.getRecordFilePath();
            onRecordStarted();
            handler.sendEmptyMessage(MSG_RECORD_TIME);
            if (cameraEnabled) {
                TrackingReporter.reportVideoRecordStart(thisActivity);
            } else {
                TrackingReporter.reportAudioRecordStart(thisActivity);
            }
        });
    }

    @Override
    public void onRecordStopped(boolean isRunningBack) {
        handler.post(() -> {
            handler.removeMessages(MSG_RECORD_TIME);
            boolean wasStarted = started;
            started = false;
            onRecordStopped();
            if (wasStarted) {
                String seconds = String.valueOf(elapsedTime / 1000);
                if (cameraEnabled) {
                    TrackingReporter.reportVideoRecordEnd(thisActivity, seconds);
                } else {
                    TrackingReporter.reportAudioRecordEnd(thisActivity, seconds);
                }
                onRecordPathSet(recordPath);
            }
        });
    }

    @Override
    public void onRecordingChanged(boolean jump) {
        handler.post(() -> onStateChanged(jump));
    }

    public void setFirstListener(ToggleListener listener) {
        firstListener = listener;
    }

    public void setSecondListener(ToggleListener listener) {
        secondListener = listener;
    }

    /**
     * Device devocal changes are passed to the listener.
     */
    public void setDevocalListener(DevocalListener listener) {
        DeviceConnector.getInstance().setOnProgress(listener);
    }

    /**
     * Below Android 13 the files under external storage need its permission: asks for it when it is
     * missing.
     */
    public boolean checkStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || requestMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Asks for the permissions not granted yet; true when all are.
     */
    private boolean requestMissing(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
        return missing.isEmpty();
    }
}
