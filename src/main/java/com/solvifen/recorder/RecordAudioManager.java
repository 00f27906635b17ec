/*
 * Records PCM audio from AudioRecorder into an encoder picked by the audio-format preference.
 * startRecording and resumeRecording both go through prepareAndStart, which sets the wave view's
 * timer, opens or reuses the encoder, then calls beginRecording to set flags and install the data
 * listener. That listener writes each accepted buffer, counts its bytes and updates the duration.
 * On resume, the service's manager is finished first and its byte count seeds the duration, and
 * the service's open record file can become the encoder. stopRecordUi releases the encoder and
 * resets the counters and the view.
 */
package com.solvifen.recorder;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.record.R;
import com.torbelio.record.RecordConfig;
import com.solvifen.AppConstants;
import com.solvifen.alaya.encoder.AacEncoder;
import com.solvifen.alaya.encoder.AudioEncoder;
import com.solvifen.alaya.encoder.Mp3Encoder;
import com.solvifen.alaya.encoder.WavEncoder;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.alaya.views.WaveDataSink;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.service.SWRecordService;

import java.io.IOException;

/**
 * 实现音频录制功能。
 */
public class RecordAudioManager extends BaseRecorderManager {
    private String TAG = "RecordAudioManager";
    private Thread recordThread;

    private WaveDataSink recordView;
    /**
     * Static and rewritten by every initRecordFile call: true when the last file set-up was a
     * resume.
     */
    public static boolean useServiceRecorder;
    private AudioEncoder audioWriter;

    /**
     * Bytes written to the current file, including the count taken over from the service on
     * resume; it feeds updateDurationFromBytes.
     */
    private long recordedBytes = 0;

    @Override
    public String getRecordFilePath() {
        // While a writer exists the path is read from it; after release the last path stays,
        // because recordFilePath is never cleared.
        if (audioWriter != null) {
            recordFilePath = audioWriter.getFilePath();
        }
        return recordFilePath;
    }

    public void initWithRecordView(Activity activity, RecordStateListener listener, WaveDataSink recordView) {
        super.init(activity, listener);
        this.recordView = recordView;
    }

    @Override
    public boolean startRecording(int channelCount, CameraSize rateSize) {
        // Both arguments are ignored; the channel count and sample rate come from AppConstants.
        return prepareAndStart(true);
    }

    @Override
    public boolean resumeRecording() {
        if (SWRecordService.recorderManager != null) {
            // The service's recording is finished and its byte count taken over, so the timeline
            // continues: 960000 bytes shows as 5000 ms.
            recordedBytes = SWRecordService.recorderManager.finishRecording(false);
            updateDurationFromBytes(recordedBytes);
        }
        return prepareAndStart(false);
    }

    private boolean prepareAndStart(boolean isFirstTime) {
        // Time progress is shown only on a first start, and a new timer listener replaces any
        // earlier one each time.
        recordView.setShowTimeProgress(isFirstTime);
        recordView.setTimerListener(new RecordTimerListener());

        // The argument means "resuming", the opposite of isFirstTime.
        boolean fileReady = initRecordFile(!isFirstTime);
        if (!fileReady) return false;

        beginRecording(isFirstTime);
        return true;
    }

    protected void beginRecording(boolean isFirstTime) {
        super.startRecordUi();
        if (recordView != null) {
            recordView.start(AppConstants.CHANNEL_COUNT, AppConstants.SAMPLE_RATE);
        }
        if (isFirstTime) {
            // Only a first start calls AudioRecorder.start; a resume instead moves the view's
            // timeline to the duration already recorded.
            AudioRecorder.getInstance().start(false);
        } else {
            if (recordView != null) {
                recordView.setDataTime(getTotalTime());
            }
        }

        AudioRecorder.getInstance().setListener(new AudioRecorder.AudioDataListener() {
            @Override
            public void onAudioData(byte[] audioData) {
                try {
                    // A buffer is taken only while recording, with an open writer, a non-empty
                    // device name and a non-empty buffer.
                    if (recordingFlag
                            && audioWriter != null
                            && !"".equals(SWRecordService.deviceName)
                            && audioData != null
                            && audioData.length > 0) {
                        // Buffers that arrive while the view's index is not 0 are dropped
                        // entirely: nothing is written, counted or drawn.
                        if (recordView != null && recordView.getIndex() == 0) {
                            audioWriter.write(audioData);
                            recordedBytes += audioData.length;
                            // Duration is recomputed after every buffer; a 3840-byte buffer adds
                            // 20 ms.
                            updateDurationFromBytes(recordedBytes);
                            recordView.feedData(audioData);
                        }
                    }
                } catch (Exception exception) {
                    // Any failure in write or feed stops capture and runs the full stop, which
                    // releases and closes the writer.
                    exception.printStackTrace();
                    AudioRecorder.getInstance().stop();
                    stopRecordUi();
                }
            }

            @Override
            public void onReadEnd() {
                // End of the input stream runs the same stop path as an error.
                stopRecordUi();
            }

            @Override
            public void onLevelChanged(int leftLevel, int rightLevel) {
            }
        });

    }

    private boolean initRecordFile(boolean isResuming) {
        Log.e(TAG, "initRecordFile: " + isResuming);
        useServiceRecorder = isResuming;
        boolean initSuccess = true;
        try {
            // An existing writer is kept unchanged, and recordFilePath is then left as it was.
            if (audioWriter == null) {
                if (isResuming) {
                    // On resume the service's open file becomes the writer, so new data goes into
                    // it; if that is null, a new file is created below.
                    audioWriter = SWRecordService.currentRecordFile;
                }
                if (audioWriter == null) {
                    // The preference is read up to twice; with the default 0 the AAC branch is
                    // taken.
                    if(SharedPrefsUtils.getInt(AppConstants.PrefKeys.KEY_AUDIO_FORMAT,0) == 1){
                        audioWriter = new WavEncoder();
                    }else if(SharedPrefsUtils.getInt(AppConstants.PrefKeys.KEY_AUDIO_FORMAT,0) == 0){
                        audioWriter = new AacEncoder(null);
                    }else {
                        audioWriter = new Mp3Encoder();
                    }
                    // If start throws, the catch below nulls the writer, so the caller gets false
                    // and a toast is shown.
                    audioWriter.start(RecordConfig.getContext(), AppConstants.CHANNEL_COUNT, AppConstants.SAMPLE_RATE, channelMode);
                    onRecordFile(audioWriter.getFileName(), 0);
                }
                recordFilePath = audioWriter.getFilePath();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            audioWriter = null;
        }
        // Success means only that a writer exists after the steps above.
        initSuccess = (audioWriter != null);
        if (!initSuccess) {
            CustomToast.show(R.string.str_file_init_fail_tip);
        }
        return initSuccess;
    }

    private void releaseAudioWriter() {
        if (audioWriter == null) return;

        try {
            // The final size is reported before stop, while the writer is still open.
            onRecordFile(audioWriter.getFileName(), audioWriter.getSize());
            audioWriter.stop();
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            // The writer is cleared even if stop throws, so the next initRecordFile creates a new one.
            audioWriter = null;
        }
    }

    @Override
    public void stopRecordUi() {
        super.stopRecordUi();
        releaseAudioWriter();
        // The byte count is reset so the next recording starts from zero duration.
        recordedBytes = 0;
        if (recordView != null) recordView.reset();
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
    }

    /**
     * No-op here; the file name and size are passed in at open and at release.
     */
    @Override
    public void onRecordFile(String filePath, long fileSize) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * A new instance is set on every prepareAndStart; after notifying the listener it creates the
     * SoundRecorder, which is skipped when filePath is empty.
     */
    private class RecordTimerListener implements WaveDataSink.TimerListener {

        @Override
        public void onTick() {
            if (listener != null) {
                // This fires once: when the countdown ends, or at once without a countdown.
                listener.onRecordStarted(true);
            }
            initSoundRecorder();
        }
    }
}
