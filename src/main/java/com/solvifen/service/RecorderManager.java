/*
 * Records audio from the capture device into a file and saves it to the file records when the
 * recording ends. start sets the static state to START, starts capture and creates an encoder for
 * the saved audio format. It then gets buffers from the AudioRecorder listener, and each one is
 * written while the state stays START. finishRecording switches the state to STOP and sets
 * stopRecorder. The next buffer, or the end of the stream, then runs stopRecord, which closes the
 * encoder, renames the file and saves it. init must run before start, because the encoder is
 * started with the context.
 */
package com.solvifen.service;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.solvifen.AppConstants;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.encoder.AacEncoder;
import com.solvifen.alaya.encoder.AudioEncoder;
import com.solvifen.alaya.encoder.Mp3Encoder;
import com.solvifen.alaya.encoder.WavEncoder;
import com.solvifen.alaya.receiver.PhoneStateManager;
import com.solvifen.alaya.util.LogUtils;
import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.audio.core.SwissRecordDevice;
import com.solvifen.swiss.dsp.DeviceConnector;

import java.io.File;
import java.io.IOException;

public class RecorderManager {

    public static final String TAG = "ServiceRecorderManager";
    /**
     * Static, so every instance shares it; the audio callback reads it to choose between writing a
     * buffer and stopping.
     */
    public static State state = State.STOP;
    private FileCreateListener fileCreateListener;
    /**
     * Bytes given to the encoder since the last finishRecording; it is read and updated only under
     * the instance lock.
     */
    private long bytesWritten;
    private String channelMode = "3D";

    private AudioEncoder recorder;

    private Context context;

    private Thread recordThread;

    /**
     * When false, stopRecord only clears recordThread and leaves capture and the encoder running.
     */
    private boolean stopRecorder;

    private int callState;

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Returns the byte count and resets it, e.g. after buffers of 4096 and 2048 bytes it returns
     * 6144 and the next call returns 0 if nothing more arrived.
     */
    public long finishRecording(boolean stopRecorder) {
        this.stopRecorder = stopRecorder;
        state = State.STOP;
        long fileLen;
        synchronized (this) {
            fileLen = bytesWritten;
            bytesWritten = 0;
        }
        return fileLen;
    }

    public void start() {
        state = State.START;
        // The file is saved with the call state the recording began in: a call's recording ends
        // after the phone is idle again.
        callState = PhoneStateManager.getInstance().callState;
        startRecord();
    }

    /**
     * 开始录音并把音频数据写入文件
     */
    private void startRecord() {
        LogUtils.e(TAG, "_startRecord: ");
        AudioRecorder.getInstance().start(false);
        // The capture start time is stored and also handed to DeviceConnector as its position.
        SwissRecordDevice.startTime = SystemClock.elapsedRealtime();
        DeviceConnector.getInstance().setPosition(SwissRecordDevice.startTime);
        createRecorder(AppConstants.CHANNEL_COUNT, AppConstants.SAMPLE_RATE, channelMode);
        AudioRecorder.getInstance().setListener(new AudioRecorder.AudioDataListener() {
            @Override
            public void onLevelChanged(int left, int right) {
            }

            @Override
            public void onReadEnd() {
                // The stream ended (stopped, or the device went away): no buffer will come to
                // finish the file, so the recording is finished and saved here.
                finishRecording(true);
                stopRecord();
            }

            @Override
            public void onAudioData(byte[] buffer) {
                // Buffers are written only while recording, with an encoder and a non-empty device
                // name; any other buffer goes to stopRecord instead.
                if (State.START == state && recorder != null && !"".equals(SWRecordService.deviceName)) {
                    writeData(buffer);
                } else {
                    stopRecord();
                }
            }
        });
    }

    /**
     * 创建音频编码器
     */
    private void createRecorder(int channel, int sampleRate, String channelMode) {
        try {
            // An encoder left from an earlier recording is stopped first; the field is cleared
            // before the stop, so a failed stop still leaves no old encoder in place.
            if (recorder != null) {
                AudioEncoder previous = recorder;
                recorder = null;
                try {
                    previous.stop();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            VideoConfig.AudioType audioType = VideoConfig.AudioType.fromValue(SharedPrefsUtils.getInt("key_audio_format", 0));
            // WAV and MP3 get their own encoders; every other format value falls through to AAC.
            switch (audioType) {
                case TYPE_WAV:
                    recorder = new WavEncoder();
                    break;
                case TYPE_MP3:
                    recorder = new Mp3Encoder();
                    break;
                default:
                    recorder = new AacEncoder(null);
                    break;
            }
            recorder.start(context, channel, sampleRate, channelMode);
            // The listener gets the new encoder only after it has started without error.
            if (fileCreateListener != null) {
                fileCreateListener.onCreateFile(recorder);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // With the encoder null, onAudioData sends later buffers to stopRecord rather than
            // writeData.
            recorder = null;
        }
    }

    /**
     * 写数据
     */
    private void writeData(byte[] audio) {
        try {
            // Null and empty buffers are skipped and not counted; if write throws, the count is
            // not raised because the addition comes after it.
            if (audio != null && audio.length > 0) {
                recorder.write(audio);
                synchronized (this) {
                    bytesWritten += audio.length;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止录音
     */
    private synchronized void stopRecord() {
        if (stopRecorder) {
            if (AudioRecorder.getInstance().isRecording()) {
                AudioRecorder.getInstance().stop();
            }
        }
        if (recordThread != null) {
            recordThread.interrupt();
            recordThread = null;
        }
        if (stopRecorder && recorder != null) {
            try {
                recorder.stop();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the file is still registered when the encoder's stop throws.
                String newFilePath = buildFileName(recorder.getFilePath());
                VideoConfig.AudioType audioType = VideoConfig.AudioType.fromValue(SharedPrefsUtils.getInt("key_audio_format", 0));
                FileBean fileBean = FileRecordManager.getInstance().createFileBean(recorder.getFilePath(), VideoConfig.getFrameRatio(), audioType, callState);
                // createFileBean gives null when the file is missing; then nothing is saved.
                if (fileBean != null && !TextUtils.isEmpty(newFilePath)) {
                    // Video files get .mp4; otherwise format 1 gives .wav, 2 gives .mp3 and any
                    // other value .aac.
                    fileBean = FileRecordManager.getInstance().renameFile(fileBean, newFilePath + (fileBean.isVideo() ? ".mp4" : (SharedPrefsUtils.getInt("key_audio_format", 0) == 1 ? ".wav" : (SharedPrefsUtils.getInt("key_audio_format", 0) == 2 ? ".mp3" : ".aac"))));
                }
                if (fileBean != null) FileRecordManager.getInstance().saveFile(fileBean);
                // Clearing the encoder makes getFilePath and getFileName return an empty string
                // afterwards.
                recorder = null;
            }
        }
    }

    public String getFilePath() {
        if (recorder != null) {
            return recorder.getFilePath();
        }
        return "";
    }

    public String getFileName() {
        if (recorder != null) {
            return recorder.getFileName();
        }
        return "";
    }
    /**
     * 根据路径生成新的文件名
     */
    private String buildFileName(String path) {
        if (TextUtils.isEmpty(path)) return "";
        int separateIndex = path.lastIndexOf(File.separator);
        int suffixIndex = path.lastIndexOf(".");
        if (separateIndex >= 0 && suffixIndex >= 0) {
            String fileName = path.substring(separateIndex + 1, suffixIndex);
            return fileName.substring(0, 8) + "_" + fileName.substring(8, 14);
        }
        // An empty result makes stopRecord skip the rename and save the file under its old name.
        return "";
    }

    public enum State {START, STOP}

    public void setFileCreateListener(FileCreateListener fileCreateListener) {
        this.fileCreateListener = fileCreateListener;
    }

    /**
     * Called with each new encoder right after it has started.
     */
    public interface FileCreateListener {
        void onCreateFile(AudioEncoder encoder);
    }
}
