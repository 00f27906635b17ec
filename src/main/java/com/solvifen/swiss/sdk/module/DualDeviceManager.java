/*
 * Routes calls to at most two device controllers kept in a list, where each controller's position
 * is its device index. Most per-index calls act only when isReady finds that controller present
 * and active. Several fall back to the controller at position 0 instead, and calls without an
 * index pick one through findPrimaryIndex. init creates the controllers and a
 * GuardedHeadsetManager, whose callback hands a newly connected Bluetooth device to a free
 * controller or disconnects the matching one. Controllers report through connectionListener, which
 * drops disconnected ones, renumbers the rest and forwards the event to the init caller's
 * listener.
 */
package com.solvifen.swiss.sdk.module;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.solvifen.swiss.device.DeviceController;
import com.solvifen.swiss.device.DeviceControllerImpl;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.ReadListener;
import com.solvifen.swiss.sdk.common.stats.StatisticsCounter;
import com.solvifen.swiss.sdk.module.headset.ConnectionCallback;
import com.solvifen.swiss.sdk.module.headset.GuardedHeadsetManager;
import com.solvifen.swiss.sdk.module.headset.HeadsetManager;
import com.solvifen.swiss.sdk.module.spp.ConnectStateListener;
import com.solvifen.swiss.sdk.parser.PacketDispatcher;

import java.util.ArrayList;
import java.util.List;

public final class DualDeviceManager implements SwissDevice {

    /**
     * Created by init; until then it is null and stopScanning does nothing.
     */
    private HeadsetManager scanner;
    /**
     * Position in this list is the index every per-index method takes. A removal shifts later
     * controllers down.
     */
    private List<DeviceController> devices = new ArrayList<>();
    /**
     * Static like timeBase, so setTimeBase on any instance changes the value for the whole
     * process.
     */
    public static long timeOffset;
    public static long timeBase;
    /**
     * The init caller's listener; connectionListener forwards each change to it.
     */
    private ConnectStateListener listener;

    /**
     * Picks 1 only when position 0 is inactive and position 1 exists and is active; otherwise it
     * picks 0, also for an empty list. For example, [inactive, active] gives 1 and [inactive,
     * inactive] gives 0.
     */
    private int findPrimaryIndex(List<DeviceController> deviceList) {
        if (deviceList == null || deviceList.size() == 0) return 0;
        int active = 0;
        if (deviceList.get(0).isActive()) {
            active = 0;
        } else if (deviceList.size() >= 2 && deviceList.get(1).isActive()) {
            active = 1;
        }
        return active;
    }

    /**
     * True only when index is inside the list and that controller reports active, so a connected
     * but inactive controller is not ready.
     */
    private boolean isReady(int index, List<DeviceController> deviceList) {

        if (deviceList == null)
            return false;

        if (index >= deviceList.size())
            return false;

        if (deviceList.get(index).isActive()) {
            return true;
        }
        return false;
    }

    /**
     * Goes through disconnect, so when the primary isn't ready the controller at position 0 is
     * disconnected.
     */
    @Override
    public void disconnectActive() {
        disconnect(findPrimaryIndex(devices));
    }

    @Override
    public void setSampleRate(int sampleRate) {
        setSampleRate(sampleRate, findPrimaryIndex(devices));
    }

    /**
     * Skipped when the slot isn't ready; there is no fallback here.
     */
    @Override
    public void setSampleRate(int sampleRate, int index) {
        if (isReady(index, devices)) {
            devices.get(index).setSampleRate(sampleRate);
        }
    }

    /**
     * Falls back to position 0 when the index isn't ready, whether or not that controller is
     * active, except for commands 3 and 4, which are then dropped. For example, with index 1
     * inactive, command 5 goes to position 0.
     */
    @Override
    public <T> void sendCommand(int command, T object, int index) {
        if (isReady(index, devices)) {
            devices.get(index).send(command, object);
        } else if (devices.size() !=0 && command != 4 && command != 3) {
            devices.get(0).send(command, object);
        }
    }

    /**
     * Delegates to the scanner's resume(); before init the scanner is null and nothing happens.
     */
    @Override
    public void stopScanning(long timeoutMillis) {
        if (scanner != null) {
            scanner.resume();
        }
    }

    @Override
    public <T> void sendCommandTo(DeviceController to, int command, T object) {
        // Slot 1 is checked only when the list holds a second controller. A controller matching
        // neither slot is sent nothing.
        if (to.equals(devices.get(0))) {
            // Because this goes through sendCommand, a matched but inactive target at position 1
            // can see the command go to position 0.
            sendCommand(command, object, 0);
        } else if (devices.size() > 1 && to.equals(devices.get(1))) {
            sendCommand(command, object, 1);
        }
    }

    /**
     * Creates a new scanner on every call but adds the two controllers, with indexes 0 and 1, only
     * when the list is empty, so repeated calls keep existing controllers.
     */
    @Override
    public void init(ConnectStateListener listener, final Handler handler, final Handler workHandler) {
        this.listener = listener;
        scanner = new GuardedHeadsetManager();
        if (devices.isEmpty()) {
            devices.add(new DeviceControllerImpl(handler, workHandler, 0));
            devices.add(new DeviceControllerImpl(handler, workHandler, 1));
        }
        scanner.start();
        scanner.setCallback(new ConnectionCallback() {
            @Override
            public void onConnectionChanged(boolean connected, BluetoothDevice device) {
                // A null device disconnects both positions. disconnect falls back to position 0,
                // so with position 1 not ready both calls reach position 0.
                if (device == null) {
                    disconnect(0);
                    disconnect(1);
                    return;
                }
                if (devices != null) {
                    // Scans positions 0 then 1 and refills a position the list lacks, for example
                    // after connectionListener removed one. It stops at the first controller that
                    // handles the event, so one event changes at most one controller.
                    for (int i = 0; i < 2; i++) {
                        if (i >= devices.size()) {
                            devices.add(new DeviceControllerImpl(handler, workHandler, i));
                        }
                        DeviceController deviceController = devices.get(i);
                        if (deviceController == null) {
                            deviceController = new DeviceControllerImpl(handler, workHandler, i);
                        }
                        deviceController.setConnectionListener(connectionListener);
                        // On a disconnect event, only a controller bound to the same address is
                        // disconnected.
                        if ( !connected && deviceController.getBoundDevice() != null && device.getAddress().equals(deviceController.getBoundDevice().getAddress())) {
                            deviceController.disconnect();
                            break;
                        }
                        // On a connect event, the first controller that isn't bound to this
                        // address and is neither active nor connecting starts connecting. For
                        // example, with position 0 active and position 1 idle, the device goes to
                        // position 1.
                        if (connected &&  (deviceController.getBoundDevice() == null || !device.getAddress().equals(deviceController.getBoundDevice().getAddress()))
                                &&  !deviceController.isActive() && !deviceController.isConnecting()) {
                            deviceController.connect(device, 1500);
                            break;
                        }
                    }
                }
            }
        });
        // The list may hold fewer than two entries here; the block above fills them only when the list was empty.
        for (DeviceController deviceController : devices) {
            // Controllers report to connectionListener, never directly to the caller's listener.
            deviceController.setConnectionListener(connectionListener);
        }
    }

    /**
     * On a disconnect, the controller at deviceIndex leaves the list and each remaining one gets
     * setIndex with its new position; when 0 drops, the former 1 becomes 0. The event is forwarded
     * with the index from before the removal.
     */
    private ConnectStateListener connectionListener = new ConnectStateListener() {
        @Override
        public void onConnectChanged(boolean connected, int deviceIndex) {
            if (!connected) {
                devices.remove(deviceIndex);
                for (int i = 0; i < devices.size(); i++) {
                    devices.get(i).setIndex(i);
                }
            }
            listener.onConnectChanged(connected, deviceIndex);
        }
    };

    @Override
    public void setSerialNumber(String sn, int index) {
        if (isReady(index, devices)) {
            devices.get(index).setSn(sn);
        }
    }

    /**
     * Applies setEnabled to every controller, active or not, whereas setEnabled with an index
     * calls setEnabledState and only on a ready controller.
     */
    @Override
    public void setEnabledAll(boolean enabled) {
        for (DeviceController deviceController : devices) {
            deviceController.setEnabled(enabled);
        }
    }

    @Override
    public void setEnabled(boolean enabled, int index) {
        if (isReady(index, devices)) {
            devices.get(index).setEnabledState(enabled);
        }
    }

    @Override
    public void writeData(byte[] bytes, int index) {
        if (isReady(index, devices)) {
            devices.get(index).write(bytes);
        }
    }

    /**
     * Uses the primary index and, through setChannels, changes nothing when that controller isn't
     * ready.
     */
    @Override
    public void setChannelCount(int channels) {
        setChannels(channels, findPrimaryIndex(devices));
    }

    /**
     * Every non-null controller gets the same nowTime through setTimeOffset.
     */
    @Override
    public void syncTime(long nowTime) {
        for (DeviceController deviceController : devices) {
            if (deviceController != null) {
                deviceController.setTimeOffset(nowTime);
            }
        }
    }

    @Override
    public void applyConfig(ReadListener readListener, int index) {
        if(isReady(index,devices)){
            devices.get(index).setReadListener(readListener);
        }else if(!devices.isEmpty()){
            devices.get(0).setReadListener(readListener);
        }
    }

    /**
     * Goes through getDataAt and then getBuffer, returning the primary controller's buffer, or
     * null when it isn't ready.
     */
    @Override
    public byte[] getData() {
        return getDataAt(findPrimaryIndex(devices));
    }

    /**
     * isConnectedAt also needs the controller active, so connected but inactive controllers count
     * as not connected.
     */
    @Override
    public boolean isConnected() {

        return isConnectedAt(0) || isConnectedAt(1);
    }

    /**
     * An index that isn't ready redirects to position 0, so disconnect(1) with position 1 inactive
     * disconnects position 0.
     */
    @Override
    public void disconnect(int index) {

        if(isReady(index,devices)){
            devices.get(index).disconnect();
        }else if(!devices.isEmpty()){
            devices.get(0).disconnect();
        }
    }

    public void setChannels(int channels, int index) {
        if(isReady(index,devices)){
            devices.get(index).setChannels(channels);
        }
    }

    /**
     * Converts decibels to a linear factor 10^(db/20): 0 gives 1.0, -20 gives 0.1 and 6 gives
     * about 2.0. Like disconnect, it falls back to position 0.
     */
    @Override
    public void setVolume(double db, int index) {
        double factor = Math.pow(10, db/20.0);
        if(isReady(index,devices)){
            devices.get(index).setVolume(factor);
        }else if(!devices.isEmpty()){
            devices.get(0).setVolume(factor);
        }
    }

    @Override
    public boolean isActive() {

        return isActiveAt(0)||isActiveAt(1);
    }

    /**
     * Releases only the primary controller, and only when it is ready.
     */
    @Override
    public void release() {

        releaseDevice(findPrimaryIndex(devices));
    }

    @Override
    public byte[] getBuffer(int index) {
        if(isReady(index,devices)){
            return devices.get(index).getBuffer();
        }
        return null;
    }

    @Override
    public void setTimeBase(long offset, long base) {
        DualDeviceManager.timeOffset = offset;
        DualDeviceManager.timeBase = base;
    }

    @Override
    public void setSensitivity(int sensitivity) {
        for (DeviceController deviceController : devices) {
            deviceController.setSensitivity(sensitivity);
        }
    }

    public void releaseDevice(int index) {
        if(isReady(index,devices)){
            devices.get(index).release();
        }
    }

    @Override
    public byte[] getDataAt(int index) {
        if(isReady(index,devices)){
            return getBuffer(index);
        }
        return null;
    }

    @Override
    public boolean isConnectedAt(int index) {
        if(isReady(index,devices)){
            return devices.get(index).isConnected();
        }
        return false;
    }

    @Override
    public boolean isActiveAt(int index) {
        if(isReady(index,devices)){
            return devices.get(index).isActive();
        }
        return false;
    }

    @Override
    public StatisticsCounter getState(int index) {
        if(isReady(index,devices)){
            return devices.get(index).getStatistics();
        }
        return null;
    }

    @Override
    public DeviceInfo getDeviceInfo(int index) {
        if(isReady(index,devices)){
            return devices.get(index).getDeviceInfo();
        }else if(!devices.isEmpty()){
            return devices.get(0).getDeviceInfo();
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when not ready; getMacAddress does the same.
     */
    @Override
    public String getSerialNumber(int index) {
        if(isReady(index,devices)){
            return devices.get(index).getSn();
        }
        return "";
    }

    /**
     * The index is also passed on to the controller's own getSettings.
     */
    @Override
    public PacketDispatcher getSettings(int index) {
        if(isReady(index,devices)){
            return devices.get(index).getSettings(index);
        }
        return null;
    }

    /**
     * May return the controller at position 0 in place of an unready one, and null only for an
     * empty list.
     */
    @Override
    public DeviceController getDeviceAt(int index) {
        if(isReady(index,devices)){
            return devices.get(index);
        }else if(!devices.isEmpty()){
            return devices.get(0);
        }
        return null;
    }

    @Override
    public String getMacAddress(int index) {
        if(isReady(index,devices)){
            return devices.get(index).getMacAddress();
        }
        return "";
    }

}
