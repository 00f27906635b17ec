/*
 * Callbacks through which a recorder reports start, stop and recording changes.
 */
package com.solvifen.recorder;

public interface RecordStateListener {

    void onRecordingChanged(boolean jump);

    void onRecordStarted(boolean isConnect);

    void onRecordStopped(boolean isRunningBack);

}
