/*
 * Playback controls shared by the AAC, PCM and MediaPlayer-based players, which report through a
 * PlaybackListener.
 */
package com.solvifen.alaya.audio;

import com.solvifen.alaya.audio.playback.PlaybackListener;

public interface AudioPlayer {
	// Controller
	void start();
	void setListener(PlaybackListener listener);
	void seekTo(long progress);
	void stop();
	void release();
	long getDuration();
}
