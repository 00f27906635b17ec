package com.solvifen.swiss.listener;

import com.solvifen.swiss.config.SoundMode;
import com.solvifen.swiss.config.Tone;

/**
 * Callback delivering a sound mode result and per-frame tones, each with an index.
 */
public interface ResultListener {
    void onResult(SoundMode mode, int index);

    void onFrame(Tone tone, int index);
}
