/*
 * Callback reporting whether a volume value changed, along with its progress value.
 */
package com.solvifen.swiss.listener;

public interface VolumeListener {
    void onVolumeChanged(boolean hasChanged, int progress);
}
