package com.torbelio.voice.mobile.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lzy.okgo.callback.StringCallback;
import com.torbelio.cameraview.CameraController;
import com.torbelio.cameraview.CameraOptions;
import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.CameraMode;
import com.torbelio.cameraview.controls.GridMode;
import com.torbelio.cameraview.filter.DefaultFilter;
import com.torbelio.cameraview.filter.DualInputFilter;
import com.torbelio.cameraview.filter.ExtraFilter;
import com.torbelio.cameraview.filter.FilterType;
import com.torbelio.cameraview.filter.GlFilter;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.library.percent.PercentRelativeLayout;
import com.torbelio.library.percent.PercentHelper.PercentInfo.BaseMode;
import com.torbelio.library.percent.PercentHelper.PercentInfo.PercentValue;
import com.torbelio.library.utils.AppSettings;
import com.torbelio.library.utils.AppUpdateChecker;
import com.solvifen.alaya.util.ScreenOnManager;
import com.torbelio.library.utils.IdleTimer;
import com.torbelio.library.utils.TrackingReporter;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.mobile.anim.BitmapUtils;
import com.torbelio.voice.mobile.anim.MediaFileUtils;
import com.torbelio.voice.mobile.anim.ScreenUtils;
import com.torbelio.voice.mobile.base.AbsRecordActivity;
import com.torbelio.voice.mobile.base.BaseRecordActivity;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.base.net.FirmwareApi;
import com.torbelio.voice.mobile.base.net.LoggingCallback;
import com.torbelio.voice.mobile.common.VolumeMonitor;
import com.torbelio.voice.mobile.widget.dialog.DismissListener;
import com.torbelio.voice.mobile.widget.dialog.FilterPanel;
import com.torbelio.voice.mobile.widget.dialog.RecordSettingsPanel;
import com.torbelio.voice.mobile.widget.dialog.UpdateDialog;
import com.torbelio.voice.mobile.widget.dialog.VideoSettingsPanel;
import com.torbelio.voice.mobile.widget.dialog.VideoSettingsPanel2;
import com.solvifen.alaya.receiver.HeadsetReceiver;
import com.solvifen.alaya.util.DateTimeUtils;
import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.alaya.views.AudioWave;
import com.solvifen.alaya.views.SoundDanceView;
import com.solvifen.audiowow.R;
import com.solvifen.recorder.RecordAudioManager;
import com.solvifen.recorder.RecordVideoManager;
import com.solvifen.recorder.RecorderManager;
import com.solvifen.recorder.ScreenRecordManager;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.config.MediaKey;
import com.solvifen.swiss.listener.ToggleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Handles its own clicks and touches: onClick dispatches on view id for the top bar, bottom
 * controls and page background, and onTouch serves both the camera preview and the blurred overlay
 * shown during a camera switch.
 */
public class RecordActivity extends BaseRecordActivity implements View.OnClickListener, View.OnTouchListener {
    private View recordBottomLayout;
    private TabLayout bottomTabs;
    private ViewPager bottomPager;
    private View audioRecordView;
    private View videoRecordView;
    private View videoLeftView;
    private ImageView recordControlButton;
    private CameraView cameraView;

    private AudioWave audioWave;
    private ImageView blurPreview;

    private View videoSetLayout;
    private View audioSetLayout;

    public static final float DEFAULT_RATIO = 13.2f;


    private View controlSettingLayout;
    private View cameraSwitchView;

    private UpdateDialog noticeDialog;


    private View topListView;
    private View topSettingView;
    private TextView topLeftText;
    private ImageView deviceDot;
    private View notConnectView;

    private RecordSettingsPanel audioStatusPopup;
    private RecordSettingsPanel videoStatusPopup;
    private VideoSettingsPanel audioSettingPopup;
    private VideoSettingsPanel videoSettingPopup;
    private VideoSettingsPanel2 videoSettingPanel;

    private OrientationEventListener mOrientationListener;
    /**
     * Request codes that let onRequestPermissionsResult tell the camera request from the
     * microphone request; a camera grant chains into the microphone request when that permission
     * is still missing.
     */
    private final int cameraRequestCode = 1001;
    private final int audioRequestCode = 1002;

    private HeadsetReceiver headsetReceiver;
    private VolumeMonitor volumeMonitor;

    public static final String TAG = "RecordActivity";

    /**
     * What codes for handleMessage: show and hide carry the target View in msg.obj, and any other
     * object there is ignored.
     */
    private static final int MSG_SHOW_VIEW = 7001;
    private static final int MSG_HIDE_VIEW = 7002;

    /**
     * Periodic device check; each time it is handled it is posted again 30 seconds later, so one
     * initial post keeps the loop running.
     */
    private static final int MSG_DEVICE_CHECK = 3013;

    /**
     * Index 0 holds the audio page and index 1 the video page; onRecordFinished fills both before
     * the adapter is attached, and the tab indices, tabTitleIds and every
     * bottomPager.setCurrentItem call rely on this order.
     */
    private View[] pageViews = new View[2];

    /**
     * Serves the two prebuilt page views instead of creating new ones: instantiateItem attaches
     * the stored view and returns that same view as the page key, which is why isViewFromObject
     * can compare by identity.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = pageViews[position];
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only detaches the view; the instance stays in pageViews, so instantiateItem can
            // attach it again if the pager asks for that page later.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageViews.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    };

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_DEVICE_CHECK:
                // The automatic check is skipped while recording, but the loop keeps running, so
                // checks resume once recording ends.
                if (!isRecording()) {
                    AppSettings.applyAutoCheckAll(AppSettings.isAutoCheck());
                }

                // Posted again on every pass; 30 * 1000 ms is 30 seconds.
                handler.sendEmptyMessageDelayed(MSG_DEVICE_CHECK, 30 * 1000);
                break;

            case MSG_SHOW_VIEW:
                // instanceof also rejects a null obj, so a message without a view does nothing.
                if (msg.obj instanceof View) {
                    ((View) msg.obj).setVisibility(View.VISIBLE);
                }
                break;
            case MSG_HIDE_VIEW:

                if (msg.obj instanceof View) {
                    ((View) msg.obj).setVisibility(View.GONE);
                }
                break;
            default:

                break;
        }
    }

    @Override
    public void onBeforeStop() {
        // Only audio recordings get a snapshot: the waveform view is saved to the image path
        // MediaFileUtils derives from recordPath, before the stop goes on.
        if (!cameraEnabled) {
            if (audioWave != null) {
                String imagePath = MediaFileUtils.getImagePath(recordPath);
                BitmapUtils.saveViewCache(audioWave, imagePath, 500);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and unregistered in onPause, keeping
        // registrations paired across the lifecycle.
        headsetReceiver = new HeadsetReceiver(thisActivity);
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
        refreshCameraState();
        // Checked 100 ms later through the handler rather than immediately; the result is stored
        // in the shared KsongApplication.hasNavigationBar flag.
        handler.postDelayed(this::refreshNavigationBarFlag,100);
        // Paired with setBackground(true) in onPause.
        audioWave.setBackground(false);
    }

    private void refreshNavigationBarFlag() {
        KsongApplication.hasNavigationBar = ScreenUtils.hasNavigationBarView(thisActivity);
    }

    private void refreshCameraState() {
        // Camera state is left alone during a recording, so facing, grid and frame ratio change
        // only between recordings.
        if (!isRecording()) {
            // Passing true takes the immediate branch of switchCamera, which sets the facing
            // directly without capturing a frame or adding a listener.
            switchCamera(useBackCamera, true);
            cameraView.setGrid(AppSettings.isGridsOn() ? GridMode.DRAW_3X3 : GridMode.OFF);
            // Restores the frame ratio stored under the "frame_size" preference, using the 16:9
            // value when none is stored.
            VideoConfig.setFrameRatio(VideoConfig.FrameRatio.fromValue((SharedPrefsUtils.getInt("frame_size", VideoConfig.FrameRatio.FRAME_16_9.getValue()))));
            rightDanceView.resetLevel();
            leftDanceView.resetLevel();
            if (cameraEnabled) {
                // The preview layout is recomputed only in video mode; setVideoMode then reapplies
                // the current mode, which also reuses or rebuilds the recorder.
                applyFrameLayout(VideoConfig.getFrameRatio(), true);
            }
            setVideoMode(cameraEnabled);
        }
        // Runs even while recording, so queued firmware and app update checks still get a chance.
        showDeviceStatus();
    }


    /**
     * A true state means a device connected. pendingDeviceNames is a queue of device names: the
     * name is appended unless it is already queued. A name is only added if the slot reports one.
     */
    @Override
    public void onDeviceModified(String btName, boolean state, int index) {
        super.onDeviceModified(btName, state, index);
        if (noticeDialog != null) {
            // The dialog hears about every change, connect or disconnect, before this activity
            // updates its own state.
            noticeDialog.onConnectionChanged(state, index);
        }

        if (state) {//设备接入
            // Slots whose name is empty are ignored, so such a connection never enters the queue
            // or triggers a check.
            if (!TextUtils.isEmpty(DeviceConnector.getInstance().getName(index))) {
                if (!pendingDeviceNames.contains(DeviceConnector.getInstance().getName(index))) {
                    pendingDeviceNames.add(DeviceConnector.getInstance().getName(index));
                }
                // Only the top activity starts a check; otherwise the queued name waits for a
                // later call to showDeviceStatus, such as the one in refreshCameraState.
                if (SystemUtils.isTopActivity(thisActivity)) {
                    showDeviceStatus();
                }
            }
        } else {
            // A disconnect resets the service's retry counter to zero.
            SWRecordService.retryCount = 0;
            // Only slot 0 going away resyncs the settings panel's device state.
            if (index == 0) {
                RecordSettingsPanel.syncDeviceState();
            }
        }


        // The top-left label follows slot 0 alone, whatever index this event was for; when slot 0
        // is not enabled, onRecordStopped also returns the controls to their idle look.
        if (DeviceConnector.getInstance().isEnabled(0)) {
            topLeftText.setText(btName);
            deviceDot.setVisibility(View.VISIBLE);
            notConnectView.setVisibility(View.GONE);
        } else {
            topLeftText.setText("");
            deviceDot.setVisibility(View.GONE);
            notConnectView.setVisibility(View.VISIBLE);
            onRecordStopped();
        }

        // Recomputed here as well as shortly after each onResume.
        KsongApplication.hasNavigationBar = ScreenUtils.hasNavigationBarView(thisActivity);

        // Open status popups are refreshed so their controls show the new connection state.
        if (videoStatusPopup != null && videoStatusPopup.isShowing()) {
            videoStatusPopup.refreshAllControls();
        }

        if (audioStatusPopup != null && audioStatusPopup.isShowing()) {
            audioStatusPopup.refreshAllControls();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        if (headsetReceiver != null)
            unregisterReceiver(headsetReceiver);

        // A video recording is stopped here because the camera is closed a few lines below; an
        // audio recording is left running.
        if (cameraEnabled && isRecording()) {
            doToggleRecord(false, true);
        }

        if (cameraView != null) {
            // The current facing is saved under "key_camera_backforward" before the camera closes.
            SharedPrefsUtils.setBoolean("key_camera_backforward", cameraView.isBackCamera());
            cameraView.close();
        }

        // The status popup is showing, so toggleStatusPopup hides it; dismissPopups then closes
        // anything still open.
        if (videoStatusPopup != null && videoStatusPopup.isShowing()) {
            toggleStatusPopup(true);
        }

        dismissPopups();

        if (noticeDialog != null) {
            noticeDialog.stopUpdate();
        }
        audioWave.setBackground(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the orientation listener and the volume monitor set up in onCreate.
        mOrientationListener.disable();
        volumeMonitor.unregister();
    }


    @Override
    public void exit() {
        // Exit first closes any open panel; the activity exits only when nothing was open, so with
        // a panel showing a second exit is needed.
        if (dismissPopups()) {
            return;
        }

        super.exit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before onRecordFinished, which looks up views in it and inflates
        // the two pages.
        setContentView(R.layout.act_record);
        onRecordFinished();
        // Attaches click and touch listeners, so it has to follow the view binding above.
        onBluetoothStateChanged();
        // Also posts the first device check, 30 seconds out.
        setupOrientationListener();

        // Created once; register here is paired with unregister in onDestroy.
        if (volumeMonitor == null) {
            volumeMonitor = new VolumeMonitor(thisActivity);
        }

        volumeMonitor.setListener(volumeListener);
        volumeMonitor.register();


        ScreenOnManager.getInstance().allowScreenOff(thisActivity);

        // The status popups need the inflated page views, which exist only after onRecordFinished;
        // the audio popup is registered as the second device listener and the video popup as the
        // first.
        if (audioStatusPopup == null) {
            audioStatusPopup = new RecordSettingsPanel(thisActivity, audioRecordView, false);
            setSecondListener(audioStatusPopup.deviceStateListener);
        }

        if (videoStatusPopup == null) {
            videoStatusPopup = new RecordSettingsPanel(thisActivity, videoRecordView, true);
            setFirstListener(videoStatusPopup.deviceStateListener);
        }

        // De-vocal changes are pushed to both status popups.
        setDevocalListener((state, code) -> updatePopupState(state, code));
        SWRecordService.setDoubleClickListener(this::handleDoubleClick);


        // One toggle listener passes each enable and disable event on to the first and then the
        // second registered listener, skipping whichever is null.
        DeviceConnector.getInstance().addToggleListener(new ToggleListener() {
            @Override
            public void onEnabled(boolean iscloseOpt, int index) {
                if (firstListener != null) {
                    firstListener.onEnabled(iscloseOpt, index);
                }
                if (secondListener != null) {
                    secondListener.onEnabled(iscloseOpt, index);
                }
            }

            @Override
            public void onDisabled(boolean isOpenOpt, int index) {
                if (firstListener != null) {
                    firstListener.onDisabled(isOpenOpt, index);
                }
                if (secondListener != null) {
                    secondListener.onDisabled(isOpenOpt, index);
                }
            }
        });
    }


    private void updatePopupState(boolean state, int code) {
        // Both popups receive the state, whether or not they are showing.
        if (audioStatusPopup != null) {
            audioStatusPopup.setOriginalEnabled(state, code);
        }

        if (videoStatusPopup != null) {
            videoStatusPopup.setOriginalEnabled(state, code);
        }
    }

    private void handleDoubleClick() {
        // The double-click setting picks the action: 2 flips the camera, but only in video mode; 0
        // toggles de-vocal through applyDevocalAll and refreshes open popups; any other value does
        // nothing.
        if (AppSettings.getDoubleClick() == 2) {
            if (cameraEnabled) {
                switchCameraFacing();
            }
        } else if (AppSettings.getDoubleClick() == 0) {
            AppSettings.applyDevocalAll(!AppSettings.isDevocal());

            if (audioStatusPopup != null && audioStatusPopup.isShowing()) {
                audioStatusPopup.refreshOriginalButton();
            }

            if (videoStatusPopup != null && videoStatusPopup.isShowing()) {
                videoStatusPopup.refreshOriginalButton();
            }
        }
    }

    /** 初始化屏幕方向监听 */
    private void setupOrientationListener() {
        // Sensor angles are bucketed into the shared rotation field as 0 to 3 for readings within
        // 10 degrees of 0, 90, 180 and 270; readings in between leave rotation unchanged, so it
        // moves only once the device is clearly in a new position. For example, 95 gives 1, a
        // later 130 keeps 1, and 175 gives 2.
        mOrientationListener = new OrientationEventListener(thisActivity,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int rotate) {
                // ORIENTATION_UNKNOWN, reported when the device lies close to flat, is ignored.
                if (rotate == ORIENTATION_UNKNOWN) {
                    return;
                }
                // The 0 bucket wraps around: 351 to 359 and 0 to 9 both count.
                if (rotate > 350 || rotate < 10) {
                    rotation = 0;
                } else if (rotate > 80 && rotate < 100) {
                    rotation = 1;
                } else if (rotate > 170 && rotate < 190) {
                    rotation = 2;
                } else if (rotate > 260 && rotate < 280) {
                    rotation = 3;
                }
            }
        };

        // Enabled only when the device can report orientation; otherwise rotation keeps its
        // previous value.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }


        // Starts the device-check loop that handleMessage keeps rescheduling.
        handler.sendEmptyMessageDelayed(MSG_DEVICE_CHECK, 30 * 1000);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onRecordFinished() {
        // Binds and builds the screen's views; onCreate calls it right after setContentView and
        // before any listener is attached.
        recordBottomLayout = ViewUtil.findView(thisActivity, R.id.record_bottom_layout);
        videoLeftView = ViewUtil.findView(thisActivity, R.id.video_record_left_view);
        recordControlButton = (ImageView) ViewUtil.findView(thisActivity, R.id.ll_control_record);
        timeView = (TextView) ViewUtil.findView(thisActivity, R.id.video_record_time);
        topListView = ViewUtil.findView(thisActivity, R.id.fl_record_top_list);
        topSettingView = ViewUtil.findView(thisActivity, R.id.fl_record_top_setting);
        topLeftText = (TextView) ViewUtil.findView(thisActivity, R.id.tv_record_top_left);
        deviceDot = (ImageView) ViewUtil.findView(thisActivity, R.id.device_left_dot);
        notConnectView = ViewUtil.findView(thisActivity, R.id.not_connect_view);

        // Tapping the not-connected hint goes through onClick, which opens Bluetooth settings when
        // no device name is set.
        notConnectView.setOnClickListener(this);

        // Inflated without a parent; the pager adapter attaches them when it instantiates the
        // pages.
        audioRecordView = View.inflate(thisActivity, R.layout.layout_audio_record, null);
        videoRecordView = View.inflate(thisActivity, R.layout.layout_video_record, null);


        pageViews[0] = audioRecordView;
        pageViews[1] = videoRecordView;


        // The waveform lives in the audio page; the camera preview, blur overlay and level meters
        // below live in the video page.
        audioWave = (AudioWave) ViewUtil.findChildView(audioRecordView, R.id.aw_audio_wave);

        // Uses KsongApplication.hasNavigationBar as it is known at this point.
        adjustWaveLayout();


        cameraView = (CameraView) ViewUtil.findChildView(videoRecordView, com.torbelio.record.R.id.gl_surface_view);
        blurPreview = (ImageView) ViewUtil.findChildView(videoRecordView, R.id.blur_preview);

        // Touches on the blur overlay reach onTouch, which keeps them from the camera while the
        // overlay is visible.
        blurPreview.setOnTouchListener(this);

        audioSetLayout = ViewUtil.findView(thisActivity, R.id.ll_audio_set);
        videoSetLayout = ViewUtil.findView(thisActivity, R.id.ll_video_set);

        controlSettingLayout = ViewUtil.findView(thisActivity, R.id.ll_control_record_setting);
        cameraSwitchView = ViewUtil.findView(thisActivity, R.id.ll_control_camera_switch);

        leftDanceView = (SoundDanceView) ViewUtil.findChildView(videoRecordView, R.id.audio_record_volume_left);
        rightDanceView = (SoundDanceView) ViewUtil.findChildView(videoRecordView, R.id.audio_record_volume_right);

        leftDanceView.setMaxLevel(54);
        rightDanceView.setMaxLevel(54);

        bottomPager = (ViewPager) ViewUtil.findView(thisActivity, R.id.record_view_pager);
        // The adapter is attached only after pageViews is filled, because it reads its pages from
        // that array.
        bottomPager.setAdapter(pagerAdapter);

        bottomTabs = (TabLayout) ViewUtil.findView(thisActivity, R.id.record_bottom_tab);
        // The tabs are created from the pager's two pages.
        bottomTabs.setupWithViewPager(bottomPager);

        // Each tab gets a custom title view from createTabView, and the tab's own container is
        // disabled so that selection goes through the title's click listener, onTabClick, which
        // can hold back the video tab until permissions are granted. The first title is fully
        // opaque and the other is at 0.4, the same alphas tabSelectionListener uses for selected
        // and unselected tabs.
        for (int i = 0; i < bottomTabs.getTabCount(); i++) {
            TabLayout.Tab tab = bottomTabs.getTabAt(i);
            if (tab != null) {
                if (tab.getCustomView() == null) {
                    tab.setCustomView(createTabView(i));
                }

                ((View) tab.getCustomView().getParent()).setEnabled(false);

                if (i == 0) {
                    tab.getCustomView().setAlpha(1f);
                } else {
                    tab.getCustomView().setAlpha(0.4f);
                }
            }
        }
        bottomTabs.addOnTabSelectedListener(tabSelectionListener);

        bottomPager.setCurrentItem(0);


        // The screen starts in audio mode, matching page 0 above.
        cameraEnabled = false;


        // Sizes the preview and blur overlay for the current frame ratio even though the camera is
        // not in use yet.
        applyFrameLayout(VideoConfig.getFrameRatio(), true);

        // Installs the dual-input filter unless a non-default filter is already set.
        applyDefaultFilter();
    }

    @Override
    public void onBluetoothStateChanged() {
        super.onBluetoothStateChanged();
        // Hooks up this activity's click and touch handling; it relies on the views bound in
        // onRecordFinished. A tap on the audio page background reaches onClick as ll_parent and
        // closes panels.
        ViewUtil.findChildView(audioRecordView, R.id.ll_parent).setOnClickListener(this);
        cameraView.setOnTouchListener(this);
        recordControlButton.setOnClickListener(this);
        topSettingView.setOnClickListener(this);
        topListView.setOnClickListener(this);
        cameraSwitchView.setOnClickListener(this);
        audioSetLayout.setOnClickListener(this);
        controlSettingLayout.setOnClickListener(this);
        videoSetLayout.setOnClickListener(this);

        //set lifecycle owner
        cameraView.setLifecycleOwner(this);
        //set mode
        cameraView.setMode(CameraMode.VIDEO);
    }

    private void adjustWaveLayout() {
        // Only with a navigation bar and outside full screen does the waveform height become 1.2
        // times the screen width, for example 1296 px on a 1080 px wide screen; otherwise the
        // layout's own percentage stays.
        if (KsongApplication.hasNavigationBar && !ScreenUtils.isFullScreen()) {
            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) audioWave.getLayoutParams();
            layoutParams.getPercentLayoutInfo().heightPercent = new PercentValue(1.2f, BaseMode.BASE_SCREEN_WIDTH);
            audioWave.setLayoutParams(layoutParams);
        }
    }


    private void initVideoPanel() {
        // At 1080p the camera's speed preview value is copied into AppSettings before the panel is
        // built; the panel itself is created once and reused.
        if (AppSettings.getResolution() == VideoConfig.ResolutionType.RESOLUTION_1080P.getValue()) {
            AppSettings.setSpeedPreview(cameraView.getSpeedPreview());
        }

        if (videoSettingPanel == null) {
            videoSettingPanel = new VideoSettingsPanel2(thisActivity, videoRecordView, cameraView, blurPreview);
        }
    }

    public void showAudioPage() {
        if (bottomPager != null) {
            // Moving the pager to page 0 also selects the audio tab through setupWithViewPager,
            // and that tab's listener turns video mode off.
            bottomPager.setCurrentItem(0);
        }
    }

    /**
     * The tag stores the index, which onTabClick casts back to int. index must be 0 or 1 to index
     * tabTitleIds.
     */
    private View createTabView(int index) {
        View view = View.inflate(thisActivity, R.layout.item_record_bottom, null);
        TextView titleView = (TextView) ViewUtil.findChildView(view, R.id.item_record_bottom_tv);
        titleView.setTag(index);

        titleView.setText(tabTitleIds[index]);
        // Title taps go to onTabClick rather than straight to tab selection.
        titleView.setOnClickListener(this.tabClickListener);
        return view;
    }


    private TabLayout.OnTabSelectedListener tabSelectionListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Keeps the tab alphas in step with the selection and switches the mode: position 0
            // turns video mode off and any other position turns it on, while setVideoMode ignores
            // the change during a recording.
            if (tab.getCustomView() != null) {
                tab.getCustomView().setAlpha(1f);
            }

            // Both branches scroll the tab strip by half the selected title's width.
            if (tab.getPosition() == 0) {//录音页
                bottomTabs.scrollBy(tab.getCustomView().getWidth() / 2, 0);
                setVideoMode(false);
            } else {
                bottomTabs.scrollBy(tab.getCustomView().getWidth() / 2, 0);
                setVideoMode(true);//视频页
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (tab.getCustomView() != null) {
                tab.getCustomView().setAlpha(0.4f);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };


    /**
     * Order matches pageViews: the audio title at 0, the video title at 1.
     */
    private int[] tabTitleIds = {R.string.str_bottom_audio_recording, R.string.str_bottom_video_recording};

    private View.OnClickListener tabClickListener = this::onTabClick;

    private void onTabClick(View view) {
        // The tag is the Integer set in createTabView.
        int index = (int) view.getTag();
        // Opening the video page needs CAMERA and then RECORD_AUDIO, requested one at a time; when
        // either is missing, the tab stays as it is and onRequestPermissionsResult finishes the
        // switch once the grants come back.
        if (index == 1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);

                return;
            }


            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.RECORD_AUDIO}, audioRequestCode);
                return;
            }

        }

        // Both the tab and the pager are moved to the chosen index.
        TabLayout.Tab tab = bottomTabs.getTabAt(index);

        if (tab != null) {
            tab.select();
        }

        bottomPager.setCurrentItem(index);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == cameraRequestCode) {
            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera granted but microphone still missing: the microphone is requested next,
                // and the video page waits for that answer.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.RECORD_AUDIO}, audioRequestCode);
                } else {
                    TabLayout.Tab tab = bottomTabs.getTabAt(1);

                    if (tab != null) {
                        tab.select();
                    }

                    bottomPager.setCurrentItem(1);
                }
            } else {
                Toast.makeText(thisActivity, audioRecordView.getResources().getString(R.string.need_camera_permission), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == audioRequestCode) {
            // A microphone grant switches to the video page; on this path the camera permission
            // was already checked or granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TabLayout.Tab tab = bottomTabs.getTabAt(1);

                if (tab != null) {
                    tab.select();
                }

                bottomPager.setCurrentItem(1);
            } else {
                Toast.makeText(thisActivity, audioRecordView.getResources().getString(R.string.need_audio_permission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected RecorderManager createRecorder() {
        // The recorder follows the selected tab, not cameraEnabled: an existing recorder of the
        // right type is reused and any other is replaced. For example, on the video tab with a
        // RecordAudioManager in place, a new RecordVideoManager is built.
        if (bottomTabs.getSelectedTabPosition() == 1) {
            if (recorder == null || !(recorder instanceof RecordVideoManager)) {
                return createVideoProcessor();
            } else {
                return recorder;
            }
        } else {
            if (recorder == null || !(recorder instanceof RecordAudioManager)) {
                return createAudioProcessor();
            } else {
                return recorder;
            }
        }
    }


    private RecorderManager createAudioProcessor() {
        RecordAudioManager audioRecorder = new RecordAudioManager();
        audioRecorder.initWithRecordView(thisActivity, this, audioWave);
        return audioRecorder;
    }

    private RecorderManager createVideoProcessor() {
        RecordVideoManager videoRecorder = new RecordVideoManager();
        // ensureVideoPanel is handed to the recorder as a callback, so the settings panel is built
        // when the recorder calls it rather than here.
        videoRecorder.start2(thisActivity, this, cameraView, leftDanceView, rightDanceView, this::ensureVideoPanel);
        return videoRecorder;
    }

    private void ensureVideoPanel() {
        // Builds the panel at most once.
        if (videoSettingPanel == null) {
            initVideoPanel();
        }
    }

    private RecorderManager createWaveProcessor() {
        ScreenRecordManager waveRecorder = new ScreenRecordManager();
        waveRecorder.initWithRecordView(thisActivity, this, audioWave);
        return waveRecorder;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        // All clicks share one throttle: when DateTimeUtils reports a click inside the 500 ms
        // window, this one is dropped.
        if (DateTimeUtils.isThrottledSecond(500L)) {
            return;
        }

        switch (v.getId()) {

            case R.id.ll_control_record://开始/停止
                // In video mode the record button does nothing until the camera is open.
                if (cameraEnabled && !cameraView.isOpened()) {
                    return;
                }

                // Auto-test mode disables and dims the button and lets IdleTimer drive it:
                // recording toggles when the timer starts and again when it stops, and the button
                // comes back only on timeout.
                if (ActTestSetActivity.autoTestEnabled) {
                    recordControlButton.setEnabled(false);
                    recordControlButton.setAlpha(0.4f);
                    IdleTimer.getInstance().start(new IdleTimer.IdleCallback() {
                        @Override
                        public void onStart() {
                            toggleRecord(false);
                        }

                        @Override
                        public void onStop() {
                            toggleRecord(false);
                        }

                        @Override
                        public void onTimeout() {
                            recordControlButton.setEnabled(true);
                            recordControlButton.setAlpha(1f);
                        }
                    });
                } else {
                    toggleRecord(false);
                }
                break;
            case R.id.fl_record_top_list://主页面->作品列表
                // The works list opens only when storage permission is available; the visit is
                // tracked either way.
                if (checkStoragePermission()) {
                    startActivity(new Intent(thisActivity, ActWorks.class));
                }
                TrackingReporter.trackEnterClips(thisActivity);
                break;
            case R.id.fl_record_top_setting://主页面->设置页面
                startActivity(new Intent(thisActivity, ActSetting.class));
                break;
            // Bluetooth settings open only when no device name is known; with a device bound, the
            // tap is ignored.
            case R.id.not_connect_view:
            case R.id.tv_record_top_left:
                //蓝牙设置
                if (!TextUtils.isEmpty(deviceName)) {
                    return;
                }
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                break;
            case R.id.ll_control_record_setting://控制设置
                toggleStatusPopup(true);
                break;
            case R.id.ll_audio_set://音频设置
                toggleAudioSettings(true);
                break;
            case R.id.ll_video_set://视频设置
                // Video settings need an open camera.
                if (!cameraView.isOpened()) {
                    return;
                }
                toggleVideoSettings(true);
                break;
            case R.id.ll_control_camera_switch:
                switchCameraFacing();
                break;
            case R.id.ll_parent: //点击空白处时,还原为默认的界面
                dismissPopups();
                break;
            default:

                break;
        }
    }

    public void applyFrameSize(int frameType) {
        // Stores the new frame type through VideoConfig and lays the preview out for the resulting
        // ratio.
        applyFrameLayout(VideoConfig.setFrameRatioFromValue(frameType), true);
    }

    public void applyFrameLayout(VideoConfig.FrameRatio frameRatio, boolean preview) {
        // The same layout params object is edited and then given to both the preview and the blur
        // overlay, so the overlay covers exactly the preview area.
        PercentRelativeLayout.LayoutParams videoParams = (PercentRelativeLayout.LayoutParams) cameraView.getLayoutParams();

        // The camera is closed before its size and preview resolution change.
        if (cameraView.isOpened()) {
            cameraView.close();
        }

        // Sizes are percentages of the screen's short side: in portrait the height is the ratio
        // times the screen width, in landscape the width is the ratio times the screen height. On
        // a 1080 px wide portrait screen, 16:9 gives 1920 px, 4:3 gives 1440 px and 1:1 gives 1080
        // px.
        switch (frameRatio) {
            case FRAME_16_9:
                // 16:9 centers the preview; the other ratios remove both centering rules and place
                // it with margins instead.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    videoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    videoParams.getPercentLayoutInfo().widthPercent = new PercentValue(16 / 9.0f, BaseMode.BASE_SCREEN_HEIGHT);
                    videoParams.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, BaseMode.BASE_SCREEN_HEIGHT);
                    videoParams.getPercentLayoutInfo().leftMarginPercent = new PercentValue(0f, BaseMode.BASE_SCREEN_HEIGHT);
                    leftDanceView.setLevelMax(63);
                    rightDanceView.setLevelMax(63);
                } else {
                    videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    videoParams.getPercentLayoutInfo().heightPercent = new PercentValue(16 / 9.0f, BaseMode.BASE_SCREEN_WIDTH);
                    videoParams.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, BaseMode.BASE_SCREEN_WIDTH);
                    // Meter maxima differ by layout: 112 for portrait 16:9, 84 for portrait 4:3,
                    // and 63 for every landscape case and for portrait 1:1.
                    leftDanceView.setLevelMax(112);
                    rightDanceView.setLevelMax(112);
                }
                break;
            case FRAME_4_3:
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    videoParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                    videoParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);

                    videoParams.getPercentLayoutInfo().widthPercent = new PercentValue(4f / 3, BaseMode.BASE_SCREEN_HEIGHT);
                    videoParams.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, BaseMode.BASE_SCREEN_HEIGHT);
                    // Full screen shifts the 4:3 preview right by 0.117 of the screen height,
                    // about 126 px on a 1080 px tall landscape screen.
                    videoParams.getPercentLayoutInfo().leftMarginPercent = new PercentValue(KsongApplication.isFullScreen ? 0.117f : 0f, BaseMode.BASE_SCREEN_HEIGHT);

                    leftDanceView.setLevelMax(63);
                    rightDanceView.setLevelMax(63);
                } else {

                    videoParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                    videoParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);

                    videoParams.getPercentLayoutInfo().heightPercent = new PercentValue(4f / 3, BaseMode.BASE_SCREEN_WIDTH);
                    // Full screen pushes the 4:3 preview down by 0.15 of the screen width, 162 px
                    // on a 1080 px wide screen.
                    videoParams.getPercentLayoutInfo().topMarginPercent = new PercentValue(KsongApplication.isFullScreen ? 0.15f : 0f, BaseMode.BASE_SCREEN_WIDTH);
                    leftDanceView.setLevelMax(84);
                    rightDanceView.setLevelMax(84);
                }
                break;
            case FRAME_1_1:
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    videoParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                    videoParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);

                    videoParams.getPercentLayoutInfo().widthPercent = new PercentValue(1f, BaseMode.BASE_SCREEN_HEIGHT);
                    videoParams.getPercentLayoutInfo().topMarginPercent = new PercentValue(0f, BaseMode.BASE_SCREEN_HEIGHT);
                    // The square preview is offset by 0.328 of the short side in full screen and
                    // by 0.245 otherwise, about 354 px or 265 px when that side is 1080 px.
                    videoParams.getPercentLayoutInfo().leftMarginPercent = new PercentValue(KsongApplication.isFullScreen ? 0.328f : 0.245f, BaseMode.BASE_SCREEN_HEIGHT);

                    leftDanceView.setLevelMax(63);
                    rightDanceView.setLevelMax(63);
                } else {

                    videoParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                    videoParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);

                    videoParams.getPercentLayoutInfo().heightPercent = new PercentValue(1f, BaseMode.BASE_SCREEN_WIDTH);
                    videoParams.getPercentLayoutInfo().topMarginPercent = new PercentValue(KsongApplication.isFullScreen ? 0.328f : 0.245f, BaseMode.BASE_SCREEN_WIDTH);
                    leftDanceView.setLevelMax(63);
                    rightDanceView.setLevelMax(63);
                }
                break;
        }


        cameraView.setLayoutParams(videoParams);

        blurPreview.setLayoutParams(videoParams);

        setFrameSize(frameRatio);
        cameraView.getFocusLayout().resetFocus();

        // The preview size depends on both the ratio and the resolution stored in AppSettings.
        CameraSize previewSize = VideoConfig.getPreviewSize(frameRatio, AppSettings.getResolution());
        VideoConfig.applyVideoSize(cameraView, previewSize, true);

        // Zoom and exposure are reset only in video mode, where the preview is in use.
        if (cameraEnabled) {
            cameraView.setZoomLevel(0);
            resetExposure();
        }
    }


    public void switchCameraFacing() {

        //4k分辨率且处于录像状态时,不可切摄像头
        if (AppSettings.getResolution() == VideoConfig.ResolutionType.RESOLUTION_4K.getValue() && isRecording()) {
            return;
        }

        // A switch runs in three steps: a frame is captured; applyBlurredFrame then flips the
        // facing and lays a blurred copy of that frame over the preview; and once the camera
        // reports open, this one-shot listener records the facing and, 800 ms later, clears the
        // overlay, resets exposure and focus, and restores the switch button.
        if (cameraView != null) {
            cameraView.addCameraListener(new CameraController() {
                @Override
                public void onCameraOpened(@NonNull CameraOptions options) {
                    super.onCameraOpened(options);
                    runOnUiThread(this::onCameraOpenedUi);
                }

                private void onCameraOpenedUi() {
                    // useBackCamera ends up true only for the back camera. refreshCameraState and
                    // setVideoMode pass it to switchCamera as isBack, so the last facing chosen
                    // here is restored later.
                    AbsRecordActivity.useBackCamera = cameraView.getFacing()[0] == CameraFacing.BACK_NORMAL;
                    handler.postDelayed(this::finishCameraSwitch, 800);
                    // The listener removes itself, so later camera opens do not rerun this
                    // switch's cleanup.
                    cameraView.removeCameraListener(this);
                }

                private void finishCameraSwitch() {
                    resetExposure();
                    cameraView.getFocusLayout().resetFocus();
                    blurPreview.setVisibility(View.GONE);
                    cameraSwitchView.setAlpha(1f);
                    cameraSwitchView.setClickable(true);


                    if (videoSettingPanel != null) {
                        videoSettingPanel.updateResolutionButtons();
                    }
                }
            });


            cameraView.captureFrame(this::onCameraFrame);
        }
    }

    private void onCameraFrame(Bitmap bitmap) {
        runOnUiThread(() -> applyBlurredFrame(bitmap));
    }

    private void applyBlurredFrame(Bitmap bitmap) {
        // Flips between BACK_NORMAL and FRONT starting from whatever facing is current.
        cameraView.setFacing(new CameraFacing[]{cameraView.getFacing()[0] == CameraFacing.BACK_NORMAL ? CameraFacing.FRONT : CameraFacing.BACK_NORMAL}, 0, true);

        // The captured frame is downscaled and blurred by BitmapUtils and shown over the preview
        // while the camera changes.
        bitmap = BitmapUtils.scaleAndBlurBitmap(thisActivity, bitmap, 0.1f, 25f);
        blurPreview.setImageBitmap(bitmap);
        blurPreview.setVisibility(View.VISIBLE);

        // Outside a recording, a switch also resets the resolution to 1080p and resizes the
        // preview for it; during a recording the resolution stays and the new lens is reported to
        // tracking as "front" or "back".
        if (!isRecording()) {
            AppSettings.setResolution(VideoConfig.ResolutionType.RESOLUTION_1080P.getValue());
            CameraSize previewSize = VideoConfig.getPreviewSize(VideoConfig.getFrameRatio(), VideoConfig.ResolutionType.RESOLUTION_1080P.getValue());
            VideoConfig.applyVideoSize(cameraView, previewSize, true);
        } else {
            TrackingReporter.trackSwitchLens(thisActivity, cameraView.getFacing()[0] == CameraFacing.FRONT ? "front" : "back");
        }
    }

    private static void clearPreviewState() {
    }

    private void switchCamera(boolean isBack, boolean immediatelySwitch) {
        // Nothing to do when the camera already faces the requested side.
        if (cameraView.getFacing()[0] == CameraFacing.BACK_NORMAL && isBack || cameraView.getFacing()[0] == CameraFacing.FRONT && !isBack) {
            return;
        }

        if (cameraView != null) {
            // Immediate mode sets the facing directly, with no captured frame and no listener.
            if (immediatelySwitch) {
                cameraView.setFacing(new CameraFacing[]{isBack ? CameraFacing.BACK_NORMAL : CameraFacing.FRONT}, 0, true);
            } else {
                // Otherwise a one-shot listener waits for the camera to open and, 800 ms later,
                // hides the blur overlay and re-enables the switch button.
                cameraView.addCameraListener(new CameraController() {
                    @Override
                    public void onCameraOpened(@NonNull CameraOptions options) {
                        super.onCameraOpened(options);
                        runOnUiThread(this::onCameraOpenedUi);
                    }

                    private void onCameraOpenedUi() {
                        handler.postDelayed(this::finishCameraSwitch, 800);
                        cameraView.removeCameraListener(this);
                    }

                    private void finishCameraSwitch() {
                        blurPreview.setVisibility(View.GONE);
                        cameraSwitchView.setAlpha(1f);
                        cameraSwitchView.setClickable(true);
                    }
                });

                // The frame is requested before the facing changes.
                cameraView.captureFrame(this::onSwitchFinished);
                cameraView.setFacing(new CameraFacing[]{isBack ? CameraFacing.BACK_NORMAL : CameraFacing.FRONT}, 0, true);
            }
        }
    }

    private void onSwitchFinished(Bitmap bitmap) {
        runOnUiThread(RecordActivity::clearPreviewState);
    }

    /**
     * Exists only between onRecordStarted, when slot 1 is enabled, and onRecordStopped, which
     * cancels it.
     */
    private java.util.Timer blinkTimer;


    @Override
    protected void onRecordStarted() {
        // With slot 1 enabled, a background Timer starts after 3 seconds and then, every second
        // while isRecording() holds, sends MediaKey.STOP to slots 0 and 1; the task runs on the
        // Timer's own thread, not the UI thread.
        if (DeviceConnector.getInstance().isEnabled(1)) {
            TimerTask blinkTask = new TimerTask() {
                @Override
                public void run() {
                    if (isRecording()) {
                        DeviceConnector.getInstance().sendMediaKey(MediaKey.STOP, 0);
                        DeviceConnector.getInstance().sendMediaKey(MediaKey.STOP, 1);
                    }
                }
            };


            blinkTimer = new java.util.Timer();
            blinkTimer.schedule(blinkTask, 3000, 1000);
        }

        // The top buttons, tabs and settings entries are hidden for the recording; INVISIBLE keeps
        // their space in the layout.
        topSettingView.setVisibility(View.INVISIBLE);
        topListView.setVisibility(View.INVISIBLE);
        recordControlButton.setImageResource(R.mipmap.btn_record_end);

        deviceDot.setImageResource(R.drawable.divice_name_red_dot);

        bottomTabs.setVisibility(View.INVISIBLE);

        if (cameraEnabled) {
            ViewUtil.setVisible(timeView, true);
            // At 4K the camera switch is dimmed, matching switchCameraFacing, which refuses to
            // switch at 4K while recording.
            if (AppSettings.getResolution() == VideoConfig.ResolutionType.RESOLUTION_4K.getValue()) {
                cameraSwitchView.setAlpha(0.4f);
            }

            ViewUtil.setVisible(videoSetLayout, false);
        }

        ViewUtil.setVisible(audioSetLayout, false);


        // Any open panel is closed as recording begins.
        dismissPopups();
    }

    @Override
    protected void onRecordStopped() {

        // Cancelling the timer and setting it to null lets the next onRecordStarted create a new
        // one, since a cancelled Timer cannot take new tasks.
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }

        ViewUtil.setVisible(topSettingView, true);
        ViewUtil.setVisible(topListView, true);

        // The idle button icon depends on the mode: record-start for audio, the video icon for
        // video.
        if (!cameraEnabled) {
            recordControlButton.setImageResource(R.mipmap.btn_record_start);
        } else {
            recordControlButton.setImageResource(R.mipmap.btn_video);
        }

        deviceDot.setImageResource(R.drawable.device_name_blue_dot);

        recordControlButton.setClickable(true);
        ViewUtil.setVisible(bottomTabs, true);


        ViewUtil.setVisible(timeView, false);

        // The 4K dimming from onRecordStarted is undone whatever the mode.
        if (AppSettings.getResolution() == VideoConfig.ResolutionType.RESOLUTION_4K.getValue()) {
            cameraSwitchView.setAlpha(1f);
        }

        if (cameraEnabled) {
            ViewUtil.setVisible(videoSetLayout, true);
        }

        ViewUtil.setVisible(audioSetLayout, true);

        // Panels are closed and both level meters go back to their starting level.
        dismissPopups();
        leftDanceView.resetLevel();
        rightDanceView.resetLevel();
    }


    private boolean dismissPopups() {

        // Closes every open status and settings panel with animation and returns true if at least
        // one was open; exit uses the result to consume the back action.
        boolean dismissed = false;

        if (videoStatusPopup != null && videoStatusPopup.isShowing()) {
            videoStatusPopup.hideSettings(true);
            dismissed = true;
        }

        if (audioStatusPopup != null && audioStatusPopup.isShowing()) {
            audioStatusPopup.hideSettings(true);
            dismissed = true;
        }

        if (videoSettingPanel != null && videoSettingPanel.isShowing()) {
            videoSettingPanel.hide(true);
            dismissed = true;
        }

        if (videoSettingPopup != null && videoSettingPopup.isShowing()) {
            videoSettingPopup.hidePanel(true);
            dismissed = true;
        }

        if (audioSettingPopup != null && audioSettingPopup.isShowing()) {
            audioSettingPopup.hidePanel(true);
            dismissed = true;
        }

        return dismissed;
    }

    @Override
    protected void bindDevice(String deviceName) {
        // Moves the pager to the page of the current mode: 1 for video, 0 for audio.
        bottomPager.setCurrentItem(cameraEnabled ? 1 : 0);
    }


    private void setVideoMode(boolean enable) {

        // Refused during a recording, so the camera and recorder are not swapped mid-recording and
        // cameraEnabled keeps its value.
        if (isRecording()) return;

        // Set before anything else here, since panel and button logic elsewhere reads it.
        cameraEnabled = enable;
        if (enable) {//切换到视频
            if (cameraView != null) {
                // The saved facing is applied through the delayed path of switchCamera, which
                // waits for the camera to open before re-enabling the switch button.
                switchCamera(useBackCamera, false);

                cameraView.setOpenCamera(true);
                cameraView.setZoomLevel(0);
                resetExposure();
                cameraView.getFocusLayout().resetFocus();
                cameraView.setVisibility(View.VISIBLE);
            }


            ViewUtil.setVisible(videoLeftView, true);

            ViewUtil.setVisible(videoSetLayout, true);

            ViewUtil.setVisible(controlSettingLayout, true);
            ViewUtil.setVisible(cameraSwitchView, true);
            recordControlButton.setImageResource(R.mipmap.btn_video);

            // A recorder of the type matching the selected tab is reused or built.
            recorder = createRecorder();
        } else {
            // In audio mode the recorder is chosen first, then the camera is stopped and hidden;
            // the video-only controls go away, but the control-setting button stays.
            recorder = createRecorder();
            if (cameraView != null) {
                cameraView.setOpenCamera(false);
                cameraView.close();
                cameraView.setVisibility(View.INVISIBLE);
            }

            ViewUtil.setVisible(videoLeftView, true);

            ViewUtil.setVisible(videoSetLayout, false);
            ViewUtil.setVisible(controlSettingLayout, true);
            cameraSwitchView.setVisibility(View.INVISIBLE);
            recordControlButton.setImageResource(R.mipmap.btn_record_start);
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While the blur overlay shows during a camera switch, touches are kept from the camera,
        // so the preview gets no gestures until the switch ends.
        if (cameraView != null && blurPreview.getVisibility() != View.VISIBLE) {
            cameraView.onTouchEvent(event);
        }

        int action = event.getAction();
        // When a finger lifts or the gesture is cancelled, an open video status popup is closed.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
            if (videoStatusPopup != null && videoStatusPopup.isShowing()) {
                toggleStatusPopup(true);
            }
        }

        // Every event is consumed, so views beneath the preview or overlay do not receive it.
        return true;
    }

    /**
     * Volume changes from VolumeMonitor reach both status popups, whether or not they are showing.
     */
    private VolumeMonitor.VolumeListener volumeListener = this::setVolumeLevel;

    private void setVolumeLevel(int volume) {
        if (audioStatusPopup != null) {
            audioStatusPopup.setCurrentVolume(volume);
        }

        if (videoStatusPopup != null) {
            videoStatusPopup.setCurrentVolume(volume);
        }
    }


    private void toggleVideoSettings(boolean animate) {
        // The panel is created once; its callback is set again on each toggle, and the call shows
        // or hides the panel depending on its current state.
        if (videoSettingPanel == null) {
            videoSettingPanel = new VideoSettingsPanel2(thisActivity, videoRecordView, cameraView, blurPreview);
        }

        videoSettingPanel.setCallback(panelListener);

        if (videoSettingPanel.isShowing()) {
            videoSettingPanel.hide(animate);
        } else {
            videoSettingPanel.show(animate);
        }
    }

    private void toggleAudioSettings(boolean animate) {
        // The audio settings button opens a different panel per mode: videoSettingPopup on the
        // video page in video mode, audioSettingPopup on the audio page otherwise, each created
        // once.
        if (cameraEnabled) {
            if (videoSettingPopup == null) {
                videoSettingPopup = new VideoSettingsPanel(thisActivity, videoRecordView, true);
            }

            videoSettingPopup.setListener(panelListener);

            if (videoSettingPopup.isShowing()) {
                videoSettingPopup.hidePanel(animate);
            } else {
                videoSettingPopup.showPanel(animate);
            }
        } else {
            if (audioSettingPopup == null) {
                audioSettingPopup = new VideoSettingsPanel(thisActivity, audioRecordView, false);
            }

            audioSettingPopup.setListener(panelListener);

            if (audioSettingPopup.isShowing()) {
                audioSettingPopup.hidePanel(animate);
            } else {
                audioSettingPopup.showPanel(animate);
            }
        }
    }

    /**
     * Shared by every panel: showing one hides the bottom controls and tabs, and hiding one brings
     * them back 500 ms later.
     */
    private FilterPanel.OnPanelListener panelListener = new FilterPanel.OnPanelListener() {
        @Override
        public void onPanelShown(boolean isUser, int id) {
            recordBottomLayout.setVisibility(View.GONE);
            bottomTabs.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPanelHidden(boolean isUser, int id) {
            handler.postDelayed(this::restoreBottomBar, 500);
        }

        private void restoreBottomBar() {
            recordBottomLayout.setVisibility(View.VISIBLE);

            // Tabs stay hidden while recording, matching onRecordStarted.
            if (!isRecording()) {
                bottomTabs.setVisibility(View.VISIBLE);
            }
        }
    };


    private void toggleStatusPopup(boolean animate) {
        // Listener, orientation and record-button state are refreshed before each show or hide;
        // both popups are created in onCreate, so they exist by the time a click reaches here.
        bindPopupListener();
        if (cameraEnabled) {
            if (videoStatusPopup.isShowing()) {
                videoStatusPopup.hideSettings(animate);
            } else {
                videoStatusPopup.showSettings(animate);
            }
        } else {
            if (audioStatusPopup.isShowing()) {
                audioStatusPopup.hideSettings(animate);
            } else {
                audioStatusPopup.showSettings(animate);
            }
        }
    }

    private void bindPopupListener() {
        if (cameraEnabled) {
            videoStatusPopup.setSettingsListener(panelListener);
            // The popup is repositioned for the current orientation relative to its page view.
            videoStatusPopup.changeOrientation(videoRecordView, orientation);
            videoStatusPopup.updateRecordButton(isRecording());
        } else {
            audioStatusPopup.setSettingsListener(panelListener);
            audioStatusPopup.changeOrientation(audioRecordView, orientation);
            audioStatusPopup.updateRecordButton(isRecording());
        }
    }

    /**
     * First-in, first-out list of connected device names without duplicates: showDeviceStatus
     * works on the head, and dismissing a firmware dialog removes it.
     */
    private List<String> pendingDeviceNames = new ArrayList<>();

    /**
     * Set by showDeviceStatus, which matches the queue head against slot 0 first and then slot 1.
     */
    private int pendingDeviceIndex = 0;//0，1为左右装置，-1表示未匹配
    private DismissListener dismissListener = new DismissListener() {
        @Override
        public void onDismiss() {
            // Only a firmware dialog pops the queue head, so dismissing an app update dialog
            // leaves pending device names in place.
            if (noticeDialog != null) {
                if (noticeDialog.getUpdateType() == UpdateDialog.TYPE_FIRMWARE) {//更新固件
                    if (!pendingDeviceNames.isEmpty()) {
                        pendingDeviceNames.remove(0);
                    }
                }
            }
            // Clears the flag that showResultDialog set when the dialog opened.
            SWRecordService.isCallRecording = false;

            // Moves on to the next queued device, or to the app update check once the queue is
            // empty.
            showDeviceStatus();
        }
    };

    private void showDeviceStatus() {
        // If neither slot reports the head name, pendingDeviceIndex becomes -1 and the method
        // returns with that name still at the head, so later calls retry the same name.
        if (!pendingDeviceNames.isEmpty()) {
            String deviceName = pendingDeviceNames.get(0);
            if (!TextUtils.isEmpty(DeviceConnector.getInstance().getName(0)) && (DeviceConnector.getInstance().getName(0)).equals(deviceName)) {
                pendingDeviceIndex = 0;
            } else if (!TextUtils.isEmpty(DeviceConnector.getInstance().getName(1)) && DeviceConnector.getInstance().getName(1).equals(deviceName)) {
                pendingDeviceIndex = 1;
            } else {
                pendingDeviceIndex = -1;
                return;
            }
            // The firmware request is made for the matched slot; the dialog opens from its
            // callback.
            FirmwareApi.requestFirmware(thisActivity, pendingDeviceIndex, new LoggingCallback() {
                @Override
                public void onBefore(Object data, int id) {
                    // FirmwareApi calls onBefore once the firmware answer has arrived with status 0;
                    // the dialog opens for the slot found above.
                    showResultDialog(UpdateDialog.TYPE_FIRMWARE, pendingDeviceIndex);
                }
            });
        } else if (!KsongApplication.isAppUpdateAvailable()) {
            // Once the queue is empty, the app update check runs only while no update has been
            // recorded; showResultDialog records one for TYPE_APK, so the check stops after the
            // first success.
            AppUpdateChecker.checkAppUpdate(thisActivity, new StringCallback() {
                @Override
                public void onSuccess(String data, Call call, Response response) {
                    showResultDialog(UpdateDialog.TYPE_APK, 0);
                }
            });
        }
    }

    private void showResultDialog(int type, int deviceIndex) {
        // Dialogs open only while this activity is on top; otherwise the request is dropped.
        if (!SystemUtils.isTopActivity(thisActivity)) return;

        if (noticeDialog == null) {
            noticeDialog = new UpdateDialog(thisActivity);
        }

        // One dialog at a time, and none during a call.
        if (noticeDialog.isShowing() || SWRecordService.isCalling) return;

        // checkUpdate(false) decides whether the dialog actually opens, so isShowing is checked
        // again afterwards.
        noticeDialog.setUpdateType(type).setDeviceIndex(deviceIndex).setDismissListener(dismissListener).checkUpdate(false);

        if (noticeDialog.isShowing()) {
            // Marks the dialog as open in the service; dismissListener clears the flag.
            SWRecordService.isCallRecording = true;
        }

        // Set even when the dialog did not open, which stops showDeviceStatus from checking for an
        // app update again.
        if (type == UpdateDialog.TYPE_APK) {
            KsongApplication.setAppUpdateAvailable(true);
        }
    }

    private void applyDefaultFilter() {
        GlFilter filter = cameraView.getFilter();
        // Replaces only a missing or default filter, so a filter chosen elsewhere is kept; the
        // replacement chains a dual-input texture filter and an ExtraFilter.
        if (filter == null || filter instanceof DefaultFilter) {
            DualInputFilter dualInputFilter = new DualInputFilter();
            dualInputFilter.add(FilterType.DUAL_INPUT_TEXTURE.createTexture());
            dualInputFilter.add(new ExtraFilter());

            cameraView.setFilter(dualInputFilter);
        }
    }

    private void sendDeviceBroadcast(String action) {
        Intent deviceIntent = new Intent(action);
        deviceIntent.putExtra("device_name", deviceName);
        sendBroadcast(deviceIntent);
    }

    private void resetExposure() {
        // Sets the exposure correction to zero and resets the exposure marker in the focus layout;
        // called after zoom resets, camera switches and frame changes.
        cameraView.setExposureCorrection(0f);
        cameraView.getFocusLayout().resetExposure();
    }

    @Override
    public void onSocketConnectFail() {

    }

    @Override
    protected void onStateChanged(boolean state) {
    }
}
