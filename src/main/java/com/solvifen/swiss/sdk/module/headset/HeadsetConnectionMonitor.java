/*
 * Tracks headset connections and reports each change to a single ConnectionCallback. start
 * registers a receiver for three broadcasts: adapter state, A2DP connection state and another
 * app's connect announcement. It then finds already-connected bonded devices through reflection
 * and reports them with staggered delays. StateReceiver keeps connectedDevices in step with the
 * broadcasts and notifies the callback. The otherAppConnecting flag is set when another app
 * announces a connection and blocks connect handling. It is cleared by resume, which re-scans, or
 * by a true report that reaches a callback.
 */
package com.solvifen.swiss.sdk.module.headset;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.solvifen.swiss.dsp.log.Logger;
import com.solvifen.swiss.dsp.log.Logger2;
import com.solvifen.swiss.sdk.SDKHelper;
import com.solvifen.swiss.sdk.util.BroadcastUtils;
import com.solvifen.swiss.sdk.util.ErrorReporter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 蓝牙连接的管理
 */
public class HeadsetConnectionMonitor {
    private final String TAG = com.solvifen.swiss.sdk.module.headset.HeadsetConnectionMonitor.class.getSimpleName();
    private BluetoothAdapter adapter;
    // 其他app是否连接中
    private boolean otherAppConnecting = false;
    private List<BluetoothHeadset> headsets = new ArrayList<>();
    /**
     * Filled by refreshConnectedDevices and by A2DP connect broadcasts. Connect broadcasts for a
     * device already listed, matched by address, are dropped.
     */
    private List<BluetoothDevice> connectedDevices = new ArrayList<>();
    private ProfileListener profileListener;
    private StateReceiver stateReceiver;
    private ConnectionCallback callback;

    /**
     * A true state with a null device is reported as false. The flag is cleared only when a true
     * report actually reaches a callback, so with no callback set it stays as it was.
     */
    private void notifyCallback(boolean connstate, BluetoothDevice device) {
        connstate = connstate && null != device;
        if (callback != null) {
            callback.onConnectionChanged(connstate, device);
            if (connstate) {
                otherAppConnecting = false;
            }
        }
    }

    /**
     * Unregisters the receiver left from an earlier start before registering a new one, so
     * repeated start calls do not stack receivers on the SDK context.
     */
    private void registerReceiver2() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("action_swiss_other_app_connect");
        if (stateReceiver != null) {
            SDKHelper.getContext().unregisterReceiver(stateReceiver);
        }
        stateReceiver = new StateReceiver();
        SDKHelper.getContext().registerReceiver(stateReceiver, filter);
    }

    /**
     * Requests a HEADSET proxy, which ProfileListener closes again on arrival, then reports
     * devices already connected. Each report is posted on a new Handler, so the caller's thread
     * needs a Looper. Reports fire at (i+1)*800 ms; with three devices they land at 800, 1600 and
     * 2400 ms.
     */
    private void connectProfiles() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Logger.e("10002", "Device does not support Bluetooth");
            // The receiver registered by start stays in place even when there is no adapter.
            return;
        }
        profileListener = new ProfileListener();
        adapter.getProfileProxy(SDKHelper.getContext(), profileListener, BluetoothProfile.HEADSET);
        refreshConnectedDevices();
        for (int i = 0; i < connectedDevices.size(); i++) {
            BluetoothDevice connected = connectedDevices.get(i);
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    notifyCallback(true, connected);
                }
            };

            handler.postDelayed(r, (i + 1) * 800);
        }
    }

    /**
     * Rebuilds the list from scratch. It reads the adapter-wide state through the hidden
     * getConnectionState method. Only when that is STATE_CONNECTED does it add each bonded device
     * whose hidden isConnected returns true. Any failure is swallowed after the clear, leaving the
     * list empty or partly filled.
     */
    private void refreshConnectedDevices() {
        connectedDevices.clear();

        try {
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            getConnectionState.setAccessible(true);
            int state = (int) getConnectionState.invoke(adapter);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "BluetoothAdapter.STATE_CONNECTED");
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                Log.i(TAG, "devices:" + devices.size());
                for (BluetoothDevice device : devices) {
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    getConnectionState.setAccessible(true);
                    boolean isCon = (boolean) isConnected.invoke(device);
                    if (isCon) {
                        Log.i(TAG, "connected:" + device.getName());
                        connectedDevices.add(device);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver is registered before devices are probed, so broadcasts arriving during the
     * probe are caught. Set the callback first, since reports made with no callback are dropped.
     */
    public void start() {
        registerReceiver2();
        connectProfiles();
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * 检测其他app连接的设备
     */
    public void resume() {
        // Acts only after another app claimed a connection. It clears the flag, re-reads connected
        // devices and reports each with the same 800 ms stagger as start.
        if (!otherAppConnecting) {
            return;
        }

        otherAppConnecting = false;
        refreshConnectedDevices();
        for (int i = 0; i < connectedDevices.size(); i++) {
            BluetoothDevice connected = connectedDevices.get(i);

            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    notifyCallback(true, connected);
                }
            };

            handler.postDelayed(r, (i + 1) * 800);
        }
    }

    /**
     * The HEADSET proxy is closed as soon as it arrives and is never kept.
     */
    private class ProfileListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (proxy == null) {
                return;
            }
            switch (profile) {
                case BluetoothProfile.HEADSET:
                    Logger2.i(TAG, "onServiceConnected");
                    adapter.closeProfileProxy(profile, proxy);
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }
    }

    protected final class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action_disconnect = intent.getAction();

            switch (action_disconnect) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Only the OFF transition is handled. It reports a disconnect with no device
                    // and empties the list; other adapter states are ignored.
                    if (BluetoothAdapter.STATE_OFF == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothDevice.ERROR)) {
                        Logger2.i(TAG, "STATE OFF");
                        Logger.e(TAG, "蓝牙开关关闭，蓝牙全部断开");
                        notifyCallback(false, null);
                        connectedDevices.clear();
                    }
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        Logger2.i(TAG, "STATE CONNECTED");
                        // While another app holds the link, connect broadcasts are neither
                        // reported nor added to the list.
                        if (otherAppConnecting) {
                            Logger2.i(TAG, "disconnectFormOhter not connect");
                            return;
                        }
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device == null || device.getName() == null) {
                            return;
                        }

                        Logger.e(TAG, "蓝牙设备连接 connected name = " + device.getName());
                        // A device already listed, for example one found by
                        // refreshConnectedDevices and then broadcast again, gets no second report.
                        for (BluetoothDevice connected : connectedDevices) {
                            if (connected.getAddress().equals(device.getAddress())) {
                                return;
                            }
                        }

                        connectedDevices.add(device);
                        notifyCallback(true, device);
                    } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        Logger2.i(TAG, "STATE DISCONNECTED");
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        Logger.e(TAG, "蓝牙设备断开连接 disconnect name = " + device.getName());
                        ErrorReporter.report(100201, "DeviceName : " + device.getName());
                        if (connectedDevices.contains(device)) {
                            connectedDevices.remove(device);
                        }
                        notifyCallback(false, device);
                    }
                    break;
                case "action_swiss_other_app_connect":
                    String appTag = BroadcastUtils.getIntentKey(intent);

                    // Announcements tagged with this SDK's own serial number are ignored, so the
                    // SDK does not react to its own broadcast.
                    if (SDKHelper.getSerialNumber().equals(appTag)) {
                        return;
                    }

                    Logger2.i(TAG, "swiss disconncet AppTag ：" + appTag);
                    Logger.e(TAG, "其他app申请连接设备 appTag : " + appTag);

                    // After this, connect reports wait until resume re-scans.
                    otherAppConnecting = true;
                    notifyCallback(false, null);
                    break;
            }
        }
    }
}
