/*
 * Callback with a single method signalling that reading has ended.
 */
package com.solvifen.alaya.audio.playback;

public interface ReadEndListener {
    /**
     * 播放结束回调
     */
    void onReadEnd();
}
