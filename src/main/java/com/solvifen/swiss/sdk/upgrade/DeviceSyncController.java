/*
 * Connects a two-slot device manager to app listeners and per-slot clock syncs through two
 * handlers and a reader thread. The constructor fixes the shared packet time base, starts the
 * swiss-sync worker thread, and hands the manager a connect listener plus both handlers. Device
 * messages land in onDeviceMessage on the main thread, and timestamp messages land in
 * onSyncMessage on the worker. The per-slot streaming flags (deviceReady) and linkLock decide
 * which slots the reader thread pulls from. Callers start a sync with setFlag; the static
 * ntpSyncing flag stays true while either slot syncs, and the signal listener hears how each sync
 * ended.
 */
package com.solvifen.swiss.sdk.upgrade;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.solvifen.swiss.config.SoundMode;
import com.solvifen.swiss.config.Tone;
import com.solvifen.swiss.listener.DevocalListener;
import com.solvifen.swiss.listener.EffectChangeListener;
import com.solvifen.swiss.listener.EffectPairListener;
import com.solvifen.swiss.listener.EventListener;
import com.solvifen.swiss.listener.IntEventListener;
import com.solvifen.swiss.listener.ResultListener;
import com.solvifen.swiss.listener.ReverberListener;
import com.solvifen.swiss.listener.StateListener;
import com.solvifen.swiss.listener.StatusListener;
import com.solvifen.swiss.listener.ToggleListener;
import com.solvifen.swiss.listener.VolumeListener;
import com.solvifen.swiss.sdk.common.stats.StatisticsCounter;
import com.solvifen.swiss.sdk.module.DualDeviceManager;
import com.solvifen.swiss.sdk.module.SwissDevice;
import com.solvifen.swiss.sdk.module.spp.ConnectStateListener;
import com.solvifen.swiss.sdk.protocol.PacketFactory;

/**
 * Owns the two device slots (DualDeviceManager), turns the messages the packet handlers post into
 * listener calls, keeps the device link read while no stream runs, and synchronises the device
 * clock (NTP_SYNC, the device's NTP_DELAY_REQ, NTP_DELAY_RESP_FINAL) before a recording.
 */
public abstract class DeviceSyncController implements DeviceApi {
    /** A slot whose flag is set has its frames decoded from the start of a recording. */
    public static boolean[] syncFlags = new boolean[2];
    /** Queued writes wait while a clock sync is under way. */
    public static boolean ntpSyncing = false;

    protected final String logTag = "DeviceSync";
    protected SwissDevice device;
    /** Set while a slot streams (start command 3 sent, stop 4 not yet). */
    protected boolean[] deviceReady = new boolean[2];
    protected int activePos = 0;

    protected EventListener callback;
    protected ResultListener dataListener;
    protected DevocalListener devocalListener;
    protected EffectChangeListener effectListener;
    protected VolumeListener monitorListener;
    protected EffectPairListener pitchListener;
    protected ReverberListener reverbListener;
    protected StatusListener statusListener;
    protected StateListener streamListener;
    protected ToggleListener voiceListener;
    private IntEventListener signalListener;

    /**
     * Per slot, true from the sync request until the device's reply or the 2 s timeout; endSync
     * uses it to report each sync only once.
     */
    private final boolean[] syncing = new boolean[2];
    /**
     * Held around each reader check-and-read and around sending start command 3, so the two never
     * overlap.
     */
    private final Object linkLock = new Object();
    private Thread linkReader;
    /**
     * Main-thread handler for device messages and UI callbacks; the worker handler below runs
     * timestamp messages and sync timeouts on the swiss-sync thread.
     */
    private Handler mainHandler;
    private Handler workHandler;

    public DeviceSyncController() {
        // The time base is static and set only while it is 0, so later controllers keep the first
        // zero and all packet times stay on one scale.
        if (PacketFactory.baseTime == 0) {
            PacketFactory.baseTime = SystemClock.elapsedRealtime();
        }
        HandlerThread worker = new HandlerThread("swiss-sync");
        worker.start();
        mainHandler = new Handler(Looper.getMainLooper(), this::onDeviceMessage);
        workHandler = new Handler(worker.getLooper(), this::onSyncMessage);
        device = new DualDeviceManager();
        device.init(new ConnectStateListener() {
            @Override
            public void onConnectChanged(final boolean connected, final int index) {
                // A connect starts the link reader; startLinkReader returns early while a reader
                // is alive, so repeated connects share one thread.
                if (connected) {
                    startLinkReader();
                    return;
                }
                // The slot no longer counts as streaming, so after a reconnect the reader pulls
                // from it again until the next start command.
                deviceReady[index] = false;
                // The name is cleared and the disconnect callback fires on the main thread, the
                // same thread as the connect report in message 30000.
                mainHandler.post(() -> {
                    UpgradeSupportChecker.getInstance().setDeviceName(null, index);
                    if (callback != null) callback.onRecord("", false, index);
                });
            }
        }, mainHandler, workHandler);
    }

    /**
     * arg1 carries the slot index for every message; unknown codes fall through untouched, and the
     * handler always returns true.
     */
    private boolean onDeviceMessage(Message msg) {
        int index = msg.arg1;
        switch (msg.what) {
            case 30000:
                device.setEnabled(true, index);
                String name = device.getDeviceInfo(index).getDeviceName();
                UpgradeSupportChecker.getInstance().setDeviceName(name, index);
                if (callback != null) callback.onRecord(name, true, index);
                break;
            case 30002:
                if (callback != null) callback.onStatusChanged(index);
                break;
            case 30020:
                if (callback != null) callback.onModeChanged(index);
                break;
            case 30021:
                if (callback != null) callback.onLevelChanged(index);
                break;
            // obj and arg2 go to the listener as they are; the slot index in arg1 is not passed on
            // here.
            case 30004:
                if (pitchListener != null) pitchListener.onEffectChanged((Integer) msg.obj, msg.arg2);
                break;
            case 30010:
            case 30011:
            case 30012:
                if (voiceListener == null) break;
                // The three codes share this branch: obj true calls onDisabled(true), false calls
                // onEnabled(false), and the listener is not told which code fired.
                if ((Boolean) msg.obj) voiceListener.onDisabled(true, index);
                else voiceListener.onEnabled(false, index);
                break;
            case 30005:
                if (effectListener != null) effectListener.effectChange((Integer) msg.obj, index);
                break;
            case 30006:
                if (reverbListener != null) reverbListener.onReverber((Integer) msg.obj, index);
                break;
            case 30008:
                if (statusListener != null) statusListener.onWorkStatus((Boolean) msg.obj, index);
                break;
            case 30017:
                if (streamListener != null) streamListener.onStateChanged((Boolean) msg.obj);
                break;
            case 30018:
                if (dataListener != null) dataListener.onFrame((Tone) msg.obj, index);
                break;
            case 30019:
                if (dataListener != null) dataListener.onResult((SoundMode) msg.obj, index);
                break;
            case 30022:
                device.setSerialNumber((String) msg.obj, index);
                break;
        }
        return true;
    }

    /** 30015: the device's delay request arrived at elapsedRealtime obj. */
    private boolean onSyncMessage(Message msg) {
        int index = msg.arg1;
        // Milliseconds since baseTime, for example baseTime 10,000 and obj 12,500 give 2,500; it
        // is computed before the code is checked, so every message here must carry a Long.
        int time = (int) ((Long) msg.obj - PacketFactory.baseTime);
        // While the slot syncs, its first timestamp is answered with command 25 and ends the sync
        // as done; outside a sync each one is answered with command 24.
        if (msg.what == 30015 && syncing[index]) {
            // Cancels the 2 s timeout that startSync posted with this slot index as its token, so
            // it cannot also end this sync.
            workHandler.removeCallbacksAndMessages(index);
            sendParam(25, time, index);
            endSync(index, true);
        } else if (msg.what == 30015) {
            sendParam(24, time, index);
        }
        return true;
    }

    private void startSync(final int index) {
        // ntpSyncing goes true before the request goes out, so queued writes hold for the whole
        // exchange.
        syncing[index] = true;
        ntpSyncing = true;
        sendParam(22, 0, index);
        // If no reply comes within 2000 ms of uptime, endSync reports a failed sync; the slot
        // index as token lets onSyncMessage cancel this.
        workHandler.postAtTime(() -> endSync(index, false), index, SystemClock.uptimeMillis() + 2000);
    }

    private void endSync(int index, boolean done) {
        // Makes endSync idempotent: a timeout after a reply, or a reply after a timeout, reports
        // nothing more.
        if (!syncing[index]) return;
        syncing[index] = false;
        // Recomputed from both slots, so one slot finishing does not clear the flag while the
        // other still syncs.
        ntpSyncing = syncing[0] || syncing[1];
        if (signalListener == null) return;
        // A reply reports onProgress and the timeout reports onComplete.
        if (done) signalListener.onProgress(index);
        else signalListener.onComplete(index);
    }

    /** Reads the link of every slot that does not stream, so device info, buttons and replies arrive. */
    private synchronized void startLinkReader() {
        // Only one reader runs at a time; the method is synchronized, so two connects racing here
        // cannot both start one.
        if (linkReader != null && linkReader.isAlive()) return;
        linkReader = new Thread(() -> {
            // The loop ends once the manager reports inactive; the bytes read are dropped, and
            // only whether any arrived sets the pacing.
            while (device.isActive()) {
                boolean read = false;
                for (int i = 0; i < 2; i++) {
                    synchronized (linkLock) {
                        // The streaming check and the read share linkLock, so no read of a slot
                        // overlaps the send of its start command.
                        if (!deviceReady[i] && device.isActiveAt(i) && device.getDataAt(i) != null) read = true;
                    }
                }
                if (!read) {
                    try {
                        // Sleeps 2 ms only when no slot returned data, so busy links drain without
                        // pause; an interrupt ends the thread.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "swiss-link");
        linkReader.start();
    }

    protected void sendParam(int code, Integer value, int index) {
        // The streaming flag is set before taking linkLock, so once the lock is held any reader
        // pass in progress has finished and later passes skip this slot.
        if (code == 3) {
            deviceReady[index] = true;
            synchronized (linkLock) {
                device.sendCommand(code, value, index);
            }
            return;
        }
        device.sendCommand(code, value, index);
        // For stop command 4 the flag clears only after the send, so the reader resumes the slot
        // once the stop is out.
        if (code == 4) deviceReady[index] = false;
    }

    @Override
    public void sendRaw(int sampleRate, int index) {
        device.setSampleRate(sampleRate, index);
    }

    @Override
    public void selectDevice(int sampleRate) {
        device.setSampleRate(sampleRate);
    }

    @Override
    public byte[] readBuffer() {
        return device.getData();
    }

    @Override
    public byte[] readBufferAt(int index) {
        return device.getDataAt(index);
    }

    /** Sets the slot's sync flag and synchronises its clock; the signal listener hears the end. */
    @Override
    public void setFlag(int index, boolean flag) {
        syncFlags[index] = flag;
        startSync(index);
    }

    @Override
    public void release() {
        device.release();
        // quitSafely still delivers messages already due but drops future ones, such as a pending
        // 2 s sync timeout.
        workHandler.getLooper().quitSafely();
    }

    @Override
    public void setSignalListener(IntEventListener listener) {
        this.signalListener = listener;
    }

    /** Capture time (ms) of the newest packet of slot 0. */
    @Override
    public long getLength() {
        StatisticsCounter counter = device.getState(0);
        // Returns 0 when slot 0 has no counter.
        return counter == null ? 0 : counter.getCount();
    }

    @Override
    public void setIndex(int mode) {
        device.setSensitivity(mode);
    }

    @Override
    public String getFirmwareName(int index) {
        // Returns an empty string for a slot that is not connected, without reading its device
        // info.
        return device.isConnectedAt(index) ? device.getDeviceInfo(index).getDeviceName() : "";
    }

    /** The slot's Bluetooth address read as a 48-bit number; 0 without a device. */
    @Override
    public long getDeviceId(int index) {
        // Example: 00:11:22:33:44:55 becomes 001122334455, parsed as hex to 73,588,229,205; twelve
        // hex digits fit in 48 bits, so the long stays positive.
        String mac = device.getMacAddress(index).replace(":", "");
        return mac.isEmpty() ? 0 : Long.parseLong(mac, 16);
    }
}
