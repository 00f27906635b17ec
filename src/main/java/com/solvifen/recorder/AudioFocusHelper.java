/*
 * Lazily created singleton that requests transient audio focus on the music stream and turns focus
 * changes into pause or start calls on the latest callback. The AudioManager is fetched from
 * RecordConfig's context on the first request. The focus listener is built once and reused, and
 * releaseAudioFocus needs that same listener instance to abandon focus.
 */
package com.solvifen.recorder;

import android.content.Context;
import android.media.AudioManager;

import com.torbelio.record.RecordConfig;

/**
 * 音频焦点管理助手类。
 * 封装了对系统音频焦点的请求与释放，帮助在录制过程中正确处理音频焦点变化
 * 例如失去焦点时暂停录制、重新获得焦点时恢复录制等
 */
public class AudioFocusHelper {
    private static AudioFocusHelper instance;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioFocusCallback focusCallback;

    /**
     * The first call creates the instance, and every later call returns it.
     */
    public static AudioFocusHelper getInstance() {
        if (instance == null) {
            instance = new AudioFocusHelper();
        }
        return instance;
    }

    /**
     * Returns the AudioManager result code, AUDIOFOCUS_REQUEST_GRANTED or
     * AUDIOFOCUS_REQUEST_FAILED; the callback is stored even when the request fails.
     */
    public int requestAudioFocus(final AudioFocusCallback callback) {

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) RecordConfig.getContext().getSystemService(Context.AUDIO_SERVICE);

        }
        focusCallback = callback;
        if (focusListener == null) {
            // The listener is built only once and always dispatches to the most recent callback.
            focusListener = (int focusChange) -> dispatchFocusChange(focusCallback, focusChange);

        }
        return mAudioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    private static void dispatchFocusChange(final AudioFocusCallback callback,
                                            int focusChange) {
        // All three loss kinds pause, including the one that allows ducking, and all three gain
        // kinds start; any other value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (callback != null) {
                    callback.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (callback != null) {
                    callback.start();
                }
                break;
        }
    }

    public void releaseAudioFocus() {
        // Does nothing if requestAudioFocus was never called, because both fields are still null.
        if (mAudioManager != null && focusListener != null) {
            mAudioManager.abandonAudioFocus(focusListener);

        }
    }

    /**
     * 音频焦点状态变化回调接口。
     */
    public interface AudioFocusCallback {
        void pause();

        void start();
    }
}
