/*
 * Reports each finished seek bar drag once through onProgressCommitted, passing the final progress
 * and whether a touch start was seen; the flag is then reset.
 */
package com.torbelio.voice.mobile.widget;

import android.widget.SeekBar;

public abstract class TrackingSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private boolean touching = false;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touching = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        onProgressCommitted(seekBar.getProgress(), touching);
        touching = false;
    }

    protected abstract void onProgressCommitted(int progress, boolean touching);
}
