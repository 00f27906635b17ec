/*
 * Runs as a long-lived Android service that turns device events, call-state changes and storage
 * checks into starting or stopping a recording. DeviceConnector delivers button, level, connection
 * and battery events to the inner DeviceListener and BatteryListener registered in onStartCommand,
 * and PhoneStateManager delivers call events to the service itself. Most triggers go through
 * startRecord, which applies guards and then either toggles RecorderManager directly in the
 * background or broadcasts a command action. State is shared through public static fields such as
 * deviceName, deviceConnected and currentRecordFile. onCreate must run before onStartCommand,
 * which uses the RecorderManager and listeners it builds.
 */
package com.solvifen.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.torbelio.cameraview.internal.CountDownLayout;
import com.torbelio.cameraview.log.CameraLog;
import com.torbelio.library.utils.AppSettings;
import com.torbelio.record.R;
import com.solvifen.alaya.listener.OnDoubleClickListener;
import com.solvifen.alaya.encoder.AudioEncoder;
import com.solvifen.alaya.receiver.PhoneStateManager;
import com.solvifen.alaya.util.LogUtils;
import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.alaya.util.TaskExecutor;
import com.solvifen.alaya.util.TimeFormatUtils;
import com.solvifen.alaya.views.AudioWave;
import com.solvifen.recorder.RecordAudioManager;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.listener.EffectPairListener;
import com.solvifen.swiss.listener.EventListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 后台服务：监听设备连接、按键、电量与通话状态，并据此触发录音
 */
public class SWRecordService extends Service implements PhoneStateManager.PhoneStateCallback {
    private static final String TAG = "SWRecordService";

    private Context mContext;
    private SoundPool soundPool;
    private int beepSoundId;
    private Vibrator vibrator;
    private boolean batteryWarned = false;
    private static OnDoubleClickListener doubleClickListener;
    /**
     * Empty means no device; startRecord and the device handlers treat "" as not connected, and
     * onRecord overwrites it on every disconnect and on connects it accepts.
     */
    public static String deviceName = "";
    /**
     * Set true when toggleRecord starts a recording and false when a recording is finished by
     * toggleRecord or by a device disconnect.
     */
    public static boolean startedByDevice;
    public static boolean recordDisabled;
    /**
     * Stays -1 until a connected device reports a non-empty firmware version string, then holds
     * its digits with the dots removed.
     */
    public static int deviceFirmwareVersion = -1;
    public static int batteryLevel;
    /**
     * Static so toggleRecord and the storage timer can reach it; null until onCreate runs, which
     * is why toggleRecord checks it.
     */
    public static RecorderManager recorderManager;
    /**
     * One flag per device slot, 0 and 1, written by onRecord.
     */
    public static boolean[] deviceConnected = new boolean[2];
    public static int retryCount = 0;
    private DeviceListener deviceListener;
    private BatteryListener batteryListener;
    /**
     * Cleared by toggleRecord before a start and set again by setCurrentRecord when
     * RecorderManager reports the new file.
     */
    public static AudioEncoder currentRecordFile;
    public  static boolean isRecordingPaused = false;
    public static boolean isRecordingCall = false;
    public static boolean isCalling;
    public static boolean isRecordingInProgress = false;
    public static boolean isCallRecording;
    private ScreenReceiver screenReceiver;
    private boolean screenOff = false;
    private IntentFilter screenFilter;

    @Override
    public void onCallRinging() {

    }

    /**
     * With a device connected and RecordAudioManager.recordingFlag set, only an analytics event
     * records whether calls are set to be recorded; otherwise key_record_call decides whether
     * startRecord runs, which still returns early while any call flag is set.
     */
    @Override
    public void onCallOffhook() {
        if (!"".equals(deviceName)) {
            if (RecordAudioManager.recordingFlag) {
                if (SharedPrefsUtils.getBoolean("key_record_call", false)) {
                    MobclickAgent.onEvent(mContext, "event_voice_call", "recording");
                } else {
                    MobclickAgent.onEvent(mContext, "event_voice_call", "ignore");
                }
            } else {
                if (SharedPrefsUtils.getBoolean("key_record_call", false)) {
                    startRecord();
                    MobclickAgent.onEvent(mContext, "event_voice_call", "auto_record");
                    CameraLog.e(TAG, "电话录音");
                }
            }
        }
    }

    @Override
    public void onCallEnded() {
        if (!"".equals(deviceName)) {
            if (RecordAudioManager.recordingFlag || RecorderManager.State.START == RecorderManager.state) {//通话结束时，录音是开着的
                if (SharedPrefsUtils.getBoolean("key_record_call", false)) {
                    // startRecord runs again while a recording is active, so it takes its stop or
                    // broadcast path rather than a fresh start.
                    if (PhoneStateManager.getInstance().inCall) {
                        startRecord();
                    }
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.error(TAG, "onCreate");
        // Called before mContext is assigned and uses this directly; after startForegroundService
        // on API 26 and up, startForeground must be called promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotification();
        }
        mContext = this;
        // Up to 10 simultaneous streams on the system stream; the beep loaded here is played by
        // BatteryListener.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        beepSoundId = soundPool.load(mContext, R.raw.beep, 1);
        vibrator = (Vibrator) mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        registerScreenReceiver();//注册监听锁屏广播
        deviceListener = new DeviceListener();
        batteryListener = new BatteryListener();
        // Created here, once per service instance; onStartCommand only calls init on it.
        recorderManager = new RecorderManager();
        // The listener is a static method, so the newest recording file lands in the static
        // currentRecordFile.
        recorderManager.setFileCreateListener(SWRecordService::setCurrentRecord);
        PhoneStateManager.getInstance().setCallback(this);
    }

    private static void setCurrentRecord(AudioEncoder audioEncoder) {
        currentRecordFile = audioEncoder;
        LogUtils.info(TAG, "currentFileName = " + currentRecordFile.getFileName());
    }

    public void registerScreenReceiver() {//开启一个动态的广播接收器，当广播来了后，监听特定action,做相应的处理
        screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenReceiver = new ScreenReceiver();
        mContext.registerReceiver(screenReceiver, screenFilter);
    }

    class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    screenOff = false;
                    break;
                case Intent.ACTION_SCREEN_OFF: //android.intent.action.SCREEN_OFF
                    screenOff = true; //是否熄灭了屏幕
                    CameraLog.e(TAG, "锁屏");
                    broadcastAction("action_press_home_audiowow");
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:    //用户按下了某个键 ，原因 有可能 是 home 和 Recent （任务列表）
                    String reason = intent.getStringExtra("reason");
                    // Only the "homekey" reason sends the broadcast; other reasons are ignored.
                    if ("homekey".equals(reason)) {
                        broadcastAction("action_press_home_audiowow");
                    }
                    break;
                case Intent.ACTION_USER_PRESENT:
                    CameraLog.e(TAG, "解屏");
                    screenOff = false;
                    break;
            }
        }
    }

    public static void setDoubleClickListener(OnDoubleClickListener listener) {
        SWRecordService.doubleClickListener = listener;
    }

    /**
     * All three must be granted for startRecord to proceed; hasPermissions stops at the first
     * missing one.
     */
    public String[] requiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.error(TAG, "onStartCommand");
        // Each start re-arms the low-battery warning and restarts the storage timer, so a later
        // start can warn again.
        batteryWarned = false;
        recorderManager.init(mContext);
        startUsableSpaceMonitor();
        DeviceConnector.getInstance().setOnEnd(deviceListener);
        DeviceConnector.getInstance().setOnEffectPair(batteryListener);
        // Compatibility form of START_STICKY: a restart after a kill is requested, but
        // onStartCommand may not be called again.
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * 录音总发起者。当连接属性变化、双击、一键、通话等录音方式过来时都到这里做录音。
     * */
    private void startRecord() {
        // Any active call or call recording blocks every trigger, including the call handlers.
        if (SWRecordService.isRecordingInProgress || SWRecordService.isCalling ||
                SWRecordService.isCallRecording || SWRecordService.isRecordingCall) {
            return;
        }
        if (!hasPermissions(mContext, requiredPermissions)) {// 权限判断
            return;
        }

        if (TextUtils.isEmpty(deviceName)) {// 没有连接设备
            return;
        }

        // The 1100 ms throttle comes after the permission and device guards, so a press rejected
        // by those never reaches TimeFormatUtils.
        if (TimeFormatUtils.isThrottledSecond(1100L)) {
            return;
        }

        // Storage is checked only when nothing is recording, with the limit of isSpaceLow(false):
        // below 104857600 free bytes a start is refused, while a stop is never blocked by low
        // space.
        if (!RecordAudioManager.recordingFlag && RecorderManager.State.START != RecorderManager.state) {//没录音的情况。也就是说要开始录音
            if (SWRecordService.isSpaceLow(false)) {//查看存储空间
                return;
            } else {
                PhoneStateManager.getInstance().refreshCallState();//刷新当前通话状态
            }
        }
        // In the background the recording is stopped or toggled here; in the foreground only a
        // broadcast is sent.
        if (SystemUtils.isAppInBackground(mContext)) {
            CameraLog.i(TAG, "后台");
            CameraLog.e(TAG, "onRecord: " + RecordAudioManager.recordingFlag);
            // A recording flagged by RecordAudioManager is stopped through AudioRecorder, clearing
            // the CountDownLayout and AudioWave countdown flags with it; otherwise toggleRecord
            // starts or finishes according to RecorderManager state.
            if (RecordAudioManager.recordingFlag) {// 结束录音
                RecordAudioManager.recordingFlag = false;
                CountDownLayout.running = false;
                AudioWave.countingDown = false;
                AudioRecorder.getInstance().stop();
            } else {// 开始录音
                broadcastAction("action_command_bulet_background_audiowow");
                toggleRecord();
            }
        } else {
            CameraLog.i(TAG, "前台");
            if (RecorderManager.State.START == RecorderManager.state) {
                // With RecorderManager running, the same broadcast is sent 500 ms later on
                // TaskExecutor instead of at once.
                TaskExecutor.getInstance().schedule(this::sendBulletAudiowow, 500L);
            } else {
                broadcastAction("action_command_bulet_audiowow");
            }
        }
    }

    private void sendBulletAudiowow() {
        broadcastAction("action_command_bulet_audiowow");
    }

    private void broadcastAction(String action) {
        Intent broadcast = new Intent(action);
        broadcast.putExtra("device_name", deviceName);
        sendBroadcast(broadcast);
    }

    /**
     * Any state other than STOP counts as running and ends with finishRecording(true).
     */
    public static void toggleRecord() {
        if (recorderManager == null) return;
        if (RecorderManager.State.STOP == RecorderManager.state) {// 开始录音
            currentRecordFile = null;
            startedByDevice = true;
            recorderManager.start();
        } else {// 结束录音
            recorderManager.finishRecording(true);
            startedByDevice = false;
        }
    }

    private class DeviceListener implements EventListener {
        /**
         * onStatusChanged and onModeChanged both go through startRecord and ignore their int
         * arguments.
         */
        @Override
        public void onStatusChanged(int levelId) {
            if (recordDisabled) return;
            if (deviceName.equals("")) return;
            CameraLog.e(TAG, "一键录音");
            startRecord();
        }

        @Override
        public void onModeChanged(int modeId) {
            if (recordDisabled) return;
            if (deviceName.equals("")) return;
            startRecord();
        }

        @Override
        public void onLevelChanged(int levelId) {
            if (isCalling || isCallRecording || isRecordingCall) return;
            if (recordDisabled) return;
            // key_double_click defaults to 1; only the value 3 makes this event a recording
            // trigger, and any other value hands it to the static doubleClickListener when one is
            // set.
            if (SharedPrefsUtils.getInt("key_double_click", 1) == 3) {
                CameraLog.e(TAG, "双击录音");
                startRecord();
            } else {
                if (doubleClickListener != null) {
                    doubleClickListener.onDoubleClick();
                }
            }
        }

        /**
         *  @param name 设备名称
         *  @param connected true:设备连接，false:设备断开连接
         *  @param slot  0 第一个设备 ，1 第二个设备
         *  */
        @Override
        public void onRecord(String name, boolean connected, int slot) {
            CameraLog.e(TAG, "deviceN: " + name + ", connect: " + connected + ", i: " + slot);
            // A connect from a device not named "AudioWow" only sets latency for that slot;
            // deviceName, the slot flag and the broadcast stay unchanged. Every disconnect takes
            // the else branch.
            if (connected && !name.equals("AudioWow") && !name.equals("")) {
                DeviceConnector.getInstance().setLatency(slot);
            } else {
                // deviceName takes whatever name arrives here, including on a disconnect, and
                // AudioRecorder is prepared for it before the broadcast.
                deviceName = name;
                deviceConnected[slot] = connected;
                AudioRecorder.getInstance().prepare(deviceName);
                Intent intent = new Intent("action_modify_device_audiowow");
                intent.putExtra("device_name", deviceName);
                intent.putExtra("connect_state", connected);
                intent.putExtra("key_connect_pos", slot);
                sendBroadcast(intent);

                // A running RecorderManager recording ends when the name is empty or this slot
                // disconnected, even if the other slot is still connected.
                if ((TextUtils.isEmpty(deviceName) || !connected)
                        && RecorderManager.State.START == RecorderManager.state) {
                    startedByDevice = false;
                    recorderManager.finishRecording(true);
                }

                if (!connected) return;
                // The stored settings go to the device that just connected.
                AppSettings.initChannel(slot);

                // The version comes from getStatus(), not from the slot argument; "1.3.1" becomes
                // 131, and a string with other non-digit characters makes parseInt throw.
                String vCode = DeviceConnector.getInstance().getStatus().getFirmwareVersion();
                if (!TextUtils.isEmpty(vCode)) {// 获取固件版本
                    deviceFirmwareVersion = Integer.parseInt(vCode.replace(".", ""));
                }
                LogUtils.info(TAG, "deviceVision = " + deviceFirmwareVersion);
            }
        }

        @Override
        public void onNotify(String name, int i) {
        }
    }

    private class BatteryListener implements EffectPairListener {
        @Override
        public void onEffectChanged(int effectStatus, int batteryState) {
            // effectStatus is taken as the battery percentage; batteryState is not used.
            batteryLevel = effectStatus;
            LogUtils.info(TAG, "deviceBattery = " + batteryLevel);
            // At 20 or below the beep and vibration fire once until onStartCommand clears
            // batteryWarned; a level rising above 20 does not re-arm it.
            if (batteryLevel <= 20) {// 当电量低于20%时警告,前提是还没有警告过
                if (!batteryWarned) {
                    // Full left and right volume, priority 0, no loop, at rate 2, the fastest
                    // SoundPool playback rate.
                    soundPool.play(beepSoundId, 1, 1, 0, 0, 2);
                    // Waits 500 ms, then vibrates for 2000 ms; -1 means the pattern does not
                    // repeat.
                    vibrator.vibrate(new long[]{500, 2000}, -1);
                    batteryWarned = true;
                    // The low-battery broadcast goes out only with the app in the foreground; the
                    // sound and vibration happen either way.
                    if (!SystemUtils.isAppInBackground(mContext)) {// 发送电量低报警
                        sendBroadcast(new Intent("action_battery_modify_audiowow"));
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app task stops the service, and onDestroy then schedules a new start.
        stopMyself();
    }

    @Override
    public void onLowMemory() {
        // Schedules a new start after 500 ms without stopping this instance first.
        restartService();
    }


    @TargetApi(Build.VERSION_CODES.O)
    private void createForegroundNotification() {
        String name = getString(R.string.background);
        String NOTIFICATION_CHANNEL_ID = "com.solvifen.audiowow";
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(notificationChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = builder.setOngoing(true)
                .setSmallIcon(R.drawable.app_notification)
                .setContentTitle("App is running in background")
                .setPriority(1)
                .setCategory("service").build();
        startForeground(2, notification);
    }


    @Override
    public void onDestroy() {
        LogUtils.error(TAG, "onDestroy");
        // The receiver registered in onCreate is removed first; the timer and sound pool are
        // released before the 500 ms restart is posted.
        unregisterReceiver(screenReceiver);
        if (usableSpaceTimer != null) {
            usableSpaceTimer.cancel();
            usableSpaceTimer = null;
        }
        screenFilter = null;
        screenReceiver = null;
        deviceListener = null;
        batteryListener = null;
        if (soundPool != null)
            soundPool.release();
        restartService();
    }

    public void restartService() {
        // new Handler() uses the calling thread's Looper, so callers must be on a thread that has
        // one, such as the main thread.
        new Handler().postDelayed(SWRecordService.this::startSelf, 500);
    }

    private void startSelf() {
        Intent intent = new Intent(mContext, SWRecordService.class);
        // From API 26 the start goes through startForegroundService, which onCreate answers by
        // calling startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public void stopMyself() {
        CameraLog.i(TAG, "SWRecordService stopMyself");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            // stopSelf(int) stops the service only if 2 is the id of its most recent start
            // request.
            stopSelf(2);
        } else {
            stopSelf(2);
        }
    }

    boolean usableSpaceWarned = false;
    private Timer usableSpaceTimer;

    /**
     * First check after 2 s, then every 20 s on the Timer thread. The limit is 300 MB when
     * isLoopEnabled (video), else 100 MB; 300 * 1024 * 1024 = 314572800 still fits in an int. Below it a
     * running recording is stopped, and the broadcast is sent once per start.
     */
    private void startUsableSpaceMonitor() {
        usableSpaceWarned = false;
        // Cancelling the previous Timer first keeps a single monitor thread across repeated
        // onStartCommand calls.
        if (usableSpaceTimer != null) usableSpaceTimer.cancel();
        Timer timer = new Timer();// 定时
        usableSpaceTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long free = Environment.getExternalStorageDirectory().getUsableSpace();
                long minFreeSize = (AudioRecorder.getInstance().isLoopEnabled() ? 300 : 100) * 1024 * 1024;
                if (free < minFreeSize) {
                    // Goes through toggleRecord, so a low-space stop also clears startedByDevice.
                    if (RecorderManager.State.START == RecorderManager.state)
                        toggleRecord();
                    if (!usableSpaceWarned) {
                        usableSpaceWarned = true;
                        mContext.sendBroadcast(new Intent("action_usable_space_audiowow"));
                    }
                }
            }
        }, 2000, 1000 * 20);
    }


    /**
     * true applies the 300 MB limit (314572800 bytes) and false the 100 MB limit (104857600
     * bytes), measured against free space on the external storage root.
     */
    public static boolean isSpaceLow(boolean isPause) {
        long free = Environment.getExternalStorageDirectory().getUsableSpace();
        long minFreeSize = (isPause ? 300 : 100) * 1024 * 1024;
        return free < minFreeSize;
    }

    /**
     * Returns true for an empty array; otherwise every permission must be granted.
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
