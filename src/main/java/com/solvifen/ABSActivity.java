/*
 * Base activity for the recording screens. In onCreate it registers a receiver for seven of the
 * app's broadcast actions and passes each one to a hook that subclasses implement or override.
 * onDestroy unregisters that receiver. On every resume it first triggers a device connection when
 * no device name is set and a Bluetooth headset is connected. Then, if a recording is running that
 * the device started, it clears that mark and, unless the current screen is a record page, asks
 * the subclass to change recording state 200 ms later.
 */
package com.solvifen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.torbelio.record.R;
import com.solvifen.AppConstants.ActionKeys;
import com.solvifen.alaya.util.BluetoothUtils;
import com.solvifen.alaya.util.LogUtils;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.alaya.util.TaskExecutor;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.service.RecorderManager;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.dsp.DeviceConnector;

public abstract class ABSActivity extends FragmentActivity {

    /**
     * Replaced in onCreate with the local class name, so log lines from onHomeBack and
     * onBlueRecord name the concrete subclass.
     */
    private String TAG = "ABSActivity";
    /**
     * Reference to this activity, used by the receiver for the top-activity check and by onResume
     * for the component class name.
     */
    public ABSActivity host;
    /**
     * Seeded from the service in onCreate, then overwritten by the receiver from the "device_name"
     * extra; it becomes null when a broadcast carries no such extra.
     */
    public String deviceName = "";
    private ActionReceiver actionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = this;
        TAG = host.getLocalClassName();
        deviceName = SWRecordService.deviceName;
        // Created before registration so onDestroy always has the same instance to unregister.
        actionReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionKeys.ACTION_COMMAND_BULLET);
        intentFilter.addAction(ActionKeys.ACTION_COMMAND_BULLET_BACKGROUND);
        intentFilter.addAction(ActionKeys.ACTION_MODIFY_DEVICE);
        intentFilter.addAction(ActionKeys.ACTION_PRESS_HOME);
        intentFilter.addAction(ActionKeys.ACTION_BATTERY_MODIFY);
        intentFilter.addAction(ActionKeys.ACTION_USABLE_SPACE);
        intentFilter.addAction(ActionKeys.ACTION_SOCKET_CAN_NOT_CONNECT);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; ACTION_VOLUME_MODIFY
        // is not in the filter, so that action never reaches these hooks.
        registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses an equality test against "" rather than an empty check, so a null device name does
        // not trigger a connect here.
        if ("".equals(SWRecordService.deviceName) && BluetoothUtils.isBluetoothHeadsetConnected()) {
            DeviceConnector.getInstance().connect();
        }
        // Runs only while recording is in the START state and only once per device-started
        // recording, because the startedByDevice flag is cleared before anything else happens.
        if (RecorderManager.State.START == RecorderManager.state) {
            if (!SWRecordService.startedByDevice) return;

            SWRecordService.startedByDevice = false;
            // On a record page nothing is scheduled; the flag stays cleared, so a later resume
            // does not come back here.
            if (isRecordPage(host.getComponentName().getClassName())) {
                return;
            }
            // A 200 ms delay before the subclass is asked to change state.
            TaskExecutor.getInstance().schedule( () -> restartRecordDelayed(), 200L);
        }
    }

    /**
     * Passes false, so the subclass sees a request that did not come from Bluetooth, unlike
     * onBlueRecord.
     */
    private void restartRecordDelayed() {
        setRecordingState(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != actionReceiver) {
            unregisterReceiver(actionReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the super implementation never sees it; exit()
        // ends the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // exit() runs after the default back handling, so a subclass that overrides exit also gets
        // this path.
        super.onBackPressed();
        exit();
    }

    /**
     * Both back-key paths end here, so a subclass can override this to add cleanup before finish.
     */
    public void exit() {
        finish();
    }

    /**
     * Default reaction to ACTION_PRESS_HOME only logs; subclasses override it.
     */
    public void onHomeBack() {
        LogUtils.error(TAG, "onHomeBack");
    }

    public void onBackgroundCommand() {
    }

    /**
     * Reached from the receiver only when this activity is on top, and passes true to mark the
     * request as coming from Bluetooth.
     */
    public void onBlueRecord() {
        LogUtils.error(TAG, "onBlueRecord");
        setRecordingState(true);
    }

    /**
     * Called with true for a device button press and with false for the delayed call scheduled in
     * onResume.
     */
    public abstract void setRecordingState(boolean isFromBlueTooth);

    public abstract void onSocketConnectFail();

    public abstract void showSpaceTip(String tip);

    public abstract boolean isRecordPage(String activityName);

    public abstract void showBatteryTip(String tip);

    public abstract void onBluetoothStateChanged();

    public abstract void onRecordFinished();

    /**
     * Receives the device name, connection state and position taken from the broadcast extras,
     * which default to false and 0 when absent.
     */
    public abstract void onDeviceModified(String deviceName, boolean connectState, int connectPos);

    /**
     * Context-registered without a handler, so onReceive runs on the main thread and each hook may
     * touch views directly.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionKeys.ACTION_COMMAND_BULLET.equals(action)) {
                deviceName = intent.getStringExtra("device_name");
                // Every open subclass instance gets this broadcast, and the top-activity check
                // keeps recording from starting on screens behind the visible one.
                if (SystemUtils.isTopActivity(host)) {
                    onBlueRecord();
                }
            } else if (ActionKeys.ACTION_COMMAND_BULLET_BACKGROUND.equals(action)) {
                onBackgroundCommand();
            } else if (ActionKeys.ACTION_MODIFY_DEVICE.equals(action)) {
                deviceName = intent.getStringExtra("device_name");
                boolean connectState = intent.getBooleanExtra("connect_state", false);
                int key_connect_pos = intent.getIntExtra("key_connect_pos", 0);
                onDeviceModified(deviceName, connectState, key_connect_pos);
            } else if (ActionKeys.ACTION_PRESS_HOME.equals(action)) {
                onHomeBack();
            } else if (ActionKeys.ACTION_BATTERY_MODIFY.equals(action)) {
                showBatteryTip(getString(R.string.str_tip_battary));
            } else if (ActionKeys.ACTION_USABLE_SPACE.equals(action)) {
                // Loop mode picks the video wording of the low-space tip; otherwise the audio
                // wording is used.
                if (AudioRecorder.getInstance().isLoopEnabled()) {
                    showSpaceTip(getString(R.string.str_tip_usable_space_video));
                } else {
                    showSpaceTip(getString(R.string.str_tip_usable_space_audio));
                }
            } else if (ActionKeys.ACTION_SOCKET_CAN_NOT_CONNECT.equals(action)) {
                onSocketConnectFail();
            } 
        }
    }
}
