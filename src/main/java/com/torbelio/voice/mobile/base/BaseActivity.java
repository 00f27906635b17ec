package com.torbelio.voice.mobile.base;

import android.app.Activity;
import android.widget.Toast;

import com.solvifen.ABSActivity;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.service.SWRecordService;
import com.torbelio.library.utils.TrackingReporter;

/**
 * Base of the app's pages: default bodies for ABSActivity's device and recording hooks, page
 * analytics, and the record pause a player holds while it plays.
 */
public class BaseActivity extends ABSActivity {

    protected Activity thisActivity = this;

    protected final RecordPause recordManager = new RecordPause();

    /**
     * While paused, the device settings sent through AppSettings go only to connected devices,
     * and the recorder's capture is marked paused.
     */
    public static class RecordPause {
        public void pause(Runnable then) {
            SWRecordService.isRecordingPaused = true;
            AudioRecorder.getInstance().setPaused(true);
            if (then != null) {
                then.run();
            }
        }

        public void resume() {
            SWRecordService.isRecordingPaused = false;
            AudioRecorder.getInstance().setPaused(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingReporter.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TrackingReporter.onPause(this);
    }

    @Override
    public void setRecordingState(boolean isFromBlueTooth) {
    }

    @Override
    public void onSocketConnectFail() {
        TrackingReporter.trackBluetoothSocketError(this);
    }

    @Override
    public void showSpaceTip(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isRecordPage(String activityName) {
        return false;
    }

    @Override
    public void showBatteryTip(String tip) {
        Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBluetoothStateChanged() {
    }

    @Override
    public void onRecordFinished() {
    }

    @Override
    public void onDeviceModified(String deviceName, boolean connectState, int connectPos) {
    }
}
