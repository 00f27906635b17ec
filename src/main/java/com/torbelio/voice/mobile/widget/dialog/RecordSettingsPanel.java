/*
 * Runs a slide-in recording settings panel made of a three-page ViewPager tied to a TabLayout,
 * with mix, devocal, microphone-source, monitor, music volume, reverb and noise controls. Each
 * control reads its state from AppSettings for the channel held in the static
 * SWRecordService.retryCount (set to 0 or 1 here) and writes changes back through AppSettings, so
 * refreshAllControls can redraw everything from stored values after a channel switch. initViews
 * must run before any other method, and it runs again when the orientation changes. The field
 * index follows the selected tab and decides which page's effect list, parameter view and channel
 * selectors are bound, and how a list position becomes a stored value. Device events arrive
 * through deviceStateListener, which updates the static deviceConnected flags that decide whether
 * the external-mic button is enabled.
 */
package com.torbelio.voice.mobile.widget.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torbelio.library.ui.views.DiscView;
import com.torbelio.library.ui.views.ParamAdjustView;
import com.torbelio.library.utils.AppSettings;
import com.torbelio.library.utils.TrackingReporter;
import com.torbelio.voice.mobile.adapter.EffectNameAdapter;
import com.torbelio.voice.mobile.anim.AnimationUtil;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.solvifen.alaya.util.CustomToast;
import com.solvifen.alaya.util.SystemUtils;
import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.config.Level;
import com.solvifen.swiss.listener.ToggleListener;
import com.solvifen.swiss.sdk.util.HashUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for clicks, seek bars, tabs, disc calibration and effect selection, so
 * each callback tells its source apart by view id or by the current tab index.
 */
public class RecordSettingsPanel implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TabLayout.OnTabSelectedListener, DiscView.OnCalibrationListener, EffectNameAdapter.EffectSelectListener {
    public static final String TAG = "i";
    protected Activity activity;
    private boolean mixEnabled;           //混音开启标识
    private boolean originalEnabled;           //原音开启标识
    private boolean externalMicEnabled;  // 开启外置麦克风
    private boolean wowMicEnabled;       //开启wow麦克
    /**
     * When true, the video settings row is shown and the idle record button uses the video icon
     * instead of the record-start icon.
     */
    private boolean videoMode;

    private View monitorLayout;    //返听模式切换layout
    private SeekBar musicSeekBar, monitorSeekBar;
    private TextView musicProgressText;    //音乐音量seekbarp进度数字
    private TextView monitorProgressText;  //返听seekbar进度数字

    private ImageView mixButton, originalButton, wowMicButton, externalMicButton, wowMonitorButton;   //混音, 原音，wowmic开关，外置麦克开关,返听开关
    private ImageView recordButton, hideSettingButton;   //录音按键,隐藏按键

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Icon resources indexed by tab position; createTabView reads entry i for tab i.
     */
    private int[] tabIconIds = new int[]{R.drawable.record_tab_mic, R.drawable.record_tab_parameters, R.drawable.record_tab_headset};
    private ImageView tabIcons[] = new ImageView[3];

    /**
     * Besides the tab, it selects the effect-list mode: 0 shows mic EQ names, 1 shows sound-effect
     * icons, 2 shows headset EQ names.
     */
    private int index = 1;   // 默认选中 tab

    private View settingsPanel;
    private View audioSettingsButton;
    private View hardwareSettingView;   //音频硬件设备设置view

    private View videoSettingView, videoSettingsView;   //视频设置view,视频仪表参数设置view

    /**
     * Told about show and hide with the panel's view id; both calls happen when the slide starts,
     * not when it ends.
     */
    private FilterPanel.OnPanelListener settingsListener;

    private View pageViews[] = new View[3];   //Viewpager的各个item view对象

    private DiscView noiseDisc, reverbDisc;   //降噪仪表view,混响仪表view

    /**
     * A single adapter shared by all three pages; initEffectRecycler moves it to the list being
     * bound and initEffectLists swaps its data.
     */
    private EffectNameAdapter effectAdapter; //音效列表adapter

    /**
     * Refers to the view on the page most recently bound by initEffectRecycler; the reset button
     * and slider callbacks act on that instance.
     */
    private ParamAdjustView paramAdjustView;   //参数调节view

    private List<Integer> effectIconIds;    //音效名称图标
    private List<String> micEffectNames, speakerEffectNames;    //麦克音效名称, 耳机音效名称

    private int orientation = Configuration.ORIENTATION_PORTRAIT;    //横竖屏标识

    private TextView wowOneText, wowTwoText;    //wow镜1和镜2

    private View lineOneIndicator, lineTwoIndicator;    //镜1线条, 镜2线条

    private Vibrator vibrator;

    /**
     * Connection flags, one slot for each of channels 0 and 1, indexed by
     * SWRecordService.retryCount in refreshWowButtons and written by deviceStateListener. Being
     * static, they are shared by every instance of this panel.
     */
    private static boolean[] deviceConnected = new boolean[2];

    /**
     * Copies the channel 1 flag into the channel 0 slot and leaves channel 1 unchanged.
     */
    public static void syncDeviceState() {
        deviceConnected[0] = deviceConnected[1];
    }

    /**
     * Builds and wires all views at once, so contentLayout must already hold the panel, tab layout
     * and pager ids that initViews looks up.
     */
    public RecordSettingsPanel(Activity activity, View contentLayout, boolean videoMode) {
        this.activity = activity;
        vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
        this.videoMode = videoMode;
        initViews(contentLayout);
    }

    /**
     * Inflates fresh pager pages on every call and reattaches all listeners, so the seek bars,
     * buttons and discs kept in fields are replaced by those of the new pages.
     */
    private void initViews(View contentLayout) {
        settingsPanel = ViewUtil.findChildView(contentLayout, R.id.video_bottom_settings);
        settingsPanel.setOnClickListener(this);

        audioSettingsButton = ViewUtil.findChildView(settingsPanel, R.id.audio_buttom_settings);
        hardwareSettingView = ViewUtil.findChildView(settingsPanel, R.id.audio_hardware_setting);
        videoSettingsView = ViewUtil.findChildView(settingsPanel, R.id.video_settings);

        videoSettingView = ViewUtil.findChildView(settingsPanel, R.id.setting_video_view);
        recordButton = (ImageView) ViewUtil.findChildView(settingsPanel, R.id.settings_video_record);
        hideSettingButton = (ImageView) ViewUtil.findChildView(settingsPanel, R.id.video_hide_setting);

        // Both setting_1 pages are inflated as separate instances so that each EQ tab owns its own
        // list, parameter view and channel selectors.
        View pageView1 = View.inflate(activity, R.layout.layout_parameter_setting, null);
        View pageView2 = View.inflate(activity, R.layout.layout_parameter_setting_1, null);
        View pageView3 = View.inflate(activity, R.layout.layout_parameter_setting_1, null);

        // The middle page (tab 1, the default) gets the layout with the shared controls; tabs 0
        // and 2 get the EQ layout.
        pageViews[0] = pageView2;
        pageViews[1] = pageView1;
        pageViews[2] = pageView3;

        // Makes the page body clickable with this listener. onClick has no case for this id, so
        // such taps are consumed without any action.
        ViewUtil.findChildView(pageView2, R.id.no_transparent_layout).setOnClickListener(this);
        ViewUtil.findChildView(pageView1, R.id.no_transparent_layout).setOnClickListener(this);
        ViewUtil.findChildView(pageView3, R.id.no_transparent_layout).setOnClickListener(this);

        musicSeekBar = (SeekBar) ViewUtil.findChildView(pageView1, R.id.music_seekbar);
        monitorSeekBar = (SeekBar) ViewUtil.findChildView(pageView1, R.id.monitor_seekbar);

        musicProgressText = (TextView) ViewUtil.findChildView(pageView1, R.id.music_progress);
        monitorProgressText = (TextView) ViewUtil.findChildView(pageView1, R.id.monitor_progress);

        mixButton = (ImageView) ViewUtil.findChildView(pageView1, R.id.btn_mix);
        originalButton = (ImageView) ViewUtil.findChildView(pageView1, R.id.btn_original);
        wowMicButton = (ImageView) ViewUtil.findChildView(pageView1, R.id.btn_wow_mic);
        wowMonitorButton = (ImageView) ViewUtil.findChildView(pageView1, R.id.btn_wow_monitor);
        externalMicButton = (ImageView) ViewUtil.findChildView(pageView1, R.id.btn_external_mic);

        noiseDisc = (DiscView) ViewUtil.findChildView(pageView1, R.id.disc_noise);
        reverbDisc = (DiscView) ViewUtil.findChildView(pageView1, R.id.disc_reverb);

        monitorLayout = ViewUtil.findChildView(pageView1, R.id.monitor_layout);

        // The music bar works in percent (0 to 100); the volume conversions below scale it against
        // SystemUtils.getMaxVolume().
        musicSeekBar.setMax(100);
        musicSeekBar.setOnSeekBarChangeListener(this);
        monitorSeekBar.setOnSeekBarChangeListener(this);

        mixButton.setOnClickListener(this);
        originalButton.setOnClickListener(this);
        wowMicButton.setOnClickListener(this);
        externalMicButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        hideSettingButton.setOnClickListener(this);
        noiseDisc.setOnCalibrationListener(this);
        reverbDisc.setOnCalibrationListener(this);
        wowMonitorButton.setOnClickListener(this);

        tabLayout = (TabLayout) ViewUtil.findChildView(contentLayout, R.id.audio_setting_tab);
        viewPager = (ViewPager) ViewUtil.findChildView(contentLayout, R.id.audio_setting_view);

        // The adapter serves the pageViews array built above, and setupWithViewPager then creates
        // one tab for each page.
        viewPager.setAdapter(new SettingsPagerAdapter());
        tabLayout.setupWithViewPager(viewPager);

        // Tabs created by setupWithViewPager get the icon item view here; the null check keeps any
        // custom view that is already attached.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab.getCustomView() == null)
                tab.setCustomView(createTabView(i));
        }

        // initViews runs again on each orientation change, so the old registration is dropped first.
        tabLayout.removeOnTabSelectedListener(this);
        tabLayout.addOnTabSelectedListener(this);

        // Selected after the listener is registered, so onTabSelected sets index and moves the
        // icon highlight to the default page.
        viewPager.setCurrentItem(1);

        // Only shown here, never hidden, because videoMode is fixed at construction.
        if (videoMode) {
            videoSettingView.setVisibility(View.VISIBLE);
        }
    }

    //创建Tabitem
    private View createTabView(int position) {
        // Each icon is stored in tabIcons so that selectTabIcon can toggle it later. Position 0
        // starts highlighted until a tab selection moves the highlight.
        View itemView = View.inflate(activity, R.layout.layout_tab_item, null);
        tabIcons[position] = itemView.findViewById(R.id.tablayout_icon);
        tabIcons[position].setImageResource(tabIconIds[position]);
        if (position == 0) {
            tabIcons[position].setSelected(true);
        }

        return itemView;
    }

    //设置wow镜与外置麦克切换按键状态
    private void refreshWowButtons() {
        // While recording, both source switches are locked and dimmed to 0.4 alpha. Otherwise the
        // external mic is enabled only if deviceConnected is true for the current channel, and the
        // wow mic is always enabled.
        if (((RecordActivity) activity).isRecording()) {
            externalMicButton.setEnabled(false);
            wowMicButton.setEnabled(false);
            externalMicButton.setAlpha(0.4f);
            wowMicButton.setAlpha(0.4f);

        } else {
            if (deviceConnected[SWRecordService.retryCount]) {
                externalMicButton.setEnabled(true);
                externalMicButton.setAlpha(1f);
            } else {
                externalMicButton.setEnabled(false);
                externalMicButton.setAlpha(0.4f);
            }

            wowMicButton.setEnabled(true);
            wowMicButton.setAlpha(1f);
        }
    }

    //设置音乐音量seekbar当前进度
    public void setCurrentVolume(int volume) {
        if (musicSeekBar != null) {
            // Turns the bar's percent back into a system volume step, rounding up, and rewrites
            // the bar only when that step differs from volume. With a max volume of 15, a bar at
            // 41 gives ceil(6.15)=7, so volume 7 leaves 41 alone instead of snapping it to
            // 7*100/15=46.
            int progress = (int) Math.ceil((musicSeekBar.getProgress() + 0f) * SystemUtils.getMaxVolume() / musicSeekBar.getMax());
            if (progress != volume) {
                progress = volume * musicSeekBar.getMax() / SystemUtils.getMaxVolume();
                musicSeekBar.setProgress(progress);
            }
        }
    }

    //设置原音状态及切换ui
    public void setOriginalEnabled(boolean enable, int deviceID) {
        // Writes the devocal flag, then reads the stored value back so the button shows what
        // AppSettings actually holds.
        AppSettings.applyDevocalAll(enable);
        originalEnabled = AppSettings.isDevocal();

        if (originalButton != null) {
            originalButton.setSelected(originalEnabled);
        }
    }

    //展示设置界面
    public void showSettings(boolean animation) {
        //初始设置录制按键状态
        updateRecordButtonState();
        //初始化显示设置项状态
        refreshAllControls();
        // Each time the panel opens, the hardware and video sub-views start hidden and only the
        // audio button row is shown.
        hardwareSettingView.setVisibility(View.GONE);
        videoSettingsView.setVisibility(View.GONE);
        audioSettingsButton.setVisibility(View.VISIBLE);
        settingsPanel.setVisibility(View.VISIBLE);

        ObjectAnimator showAnimator = null;
        // Slides in from the right in landscape and from the bottom in portrait, starting at the
        // panel's current width or height. Before the first layout that size is 0, so the panel
        // appears without moving.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showAnimator = ObjectAnimator.ofFloat(settingsPanel, "translationX", settingsPanel.getWidth(), 0);
        } else {
            showAnimator = ObjectAnimator.ofFloat(settingsPanel, "translationY", settingsPanel.getHeight(), 0);
        }

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.play(showAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();

        // The animation flag is only passed on to the listener; the slide runs either way.
        if (settingsListener != null) {
            settingsListener.onPanelShown(animation, settingsPanel.getId());
        }
    }

    public void hideSettings(boolean anim) {
        // Returns early when the panel is not visible, so the listener hears onPanelHidden only
        // for an actual hide.
        if (!isShowing()) return;

        if (settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE) {
            ObjectAnimator dismissAnimator = null;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                dismissAnimator = ObjectAnimator.ofFloat(settingsPanel, "translationX", 0, settingsPanel.getWidth());
            } else {
                dismissAnimator = ObjectAnimator.ofFloat(settingsPanel, "translationY", 0, settingsPanel.getHeight());
            }

            AnimatorSet animatorSet = new AnimatorSet();

            animatorSet.play(dismissAnimator);
            animatorSet.setDuration(500);
            animatorSet.start();

            // Visibility becomes GONE only when the slide finishes, so isShowing() stays true for
            // the whole 500 ms animation.
            animatorSet.addListener(new AnimationUtil.AnimationEndListener() {
                @Override
                public void onComplete() {
                    settingsPanel.setVisibility(View.GONE);
                }
            });
        }

        // Called straight away, while the slide-out is still running.
        if (settingsListener != null) {
            settingsListener.onPanelHidden(anim, settingsPanel.getId());
        }
    }

    public void setSettingsListener(FilterPanel.OnPanelListener listener) {
        this.settingsListener = listener;
    }

    /**
     * Only VISIBLE counts as showing; INVISIBLE, GONE or a panel that was never found all return
     * false.
     */
    public boolean isShowing() {
        if (settingsPanel != null) {
            return settingsPanel.getVisibility() == View.VISIBLE;
        }

        return false;
    }

    /**
     * Rebuilds only on a real change. The new orientation is stored first, so later show and hide
     * calls slide along the matching axis.
     */
    public void changeOrientation(View contentLayout, int screenOrientation) {
        if (screenOrientation != orientation) {
            orientation = screenOrientation;
            initViews(contentLayout);
        }
    }

    //设置录制按键ui状态
    public void updateRecordButton(boolean isRecording) {
        if (!isRecording) {
            if (videoMode) {
                recordButton.setImageResource(R.mipmap.btn_video);
            } else {
                recordButton.setImageResource(R.mipmap.btn_record_start);
            }
        } else {
            recordButton.setImageResource(R.mipmap.btn_record_end);
        }
    }

    //初始化设置各设置项状态
    public void refreshAllControls() {
        // Reloads every control from AppSettings for the channel in SWRecordService.retryCount.
        // The audio param slots used are 0 for music volume in system steps, 1 for monitor level,
        // 2 for reverb and 3 for noise. It ends by rebinding the current tab's effect list and
        // re-applying the source-switch lock.
        updateMonitorVisibility();

        mixEnabled = AppSettings.isMixOn();
        mixButton.setSelected(mixEnabled);

        refreshOriginalButton();

        wowMonitorButton.setSelected(AppSettings.isMonitorSwitch(SWRecordService.retryCount));

        wowMicButton.setSelected(AppSettings.isMikeOpen(SWRecordService.retryCount));
        externalMicButton.setSelected(AppSettings.isHeadsetOpen(SWRecordService.retryCount));

        int volume = AppSettings.getAudioParam(0, SWRecordService.retryCount);
        // Uses the same step comparison as setCurrentVolume, so a stored step that already matches
        // the bar leaves its percent unchanged.
        int progress = (int) Math.ceil((musicSeekBar.getProgress() + 0f) * SystemUtils.getMaxVolume() / musicSeekBar.getMax());
        if (progress != volume) {
            progress = volume * musicSeekBar.getMax() / SystemUtils.getMaxVolume();
            musicSeekBar.setProgress(progress);
        }

        // The monitor level is stored and restored as the raw bar value, with no volume-step
        // conversion.
        monitorSeekBar.setProgress(AppSettings.getAudioParam(1, SWRecordService.retryCount));
        reverbDisc.setSelected(AppSettings.getAudioParam(2, SWRecordService.retryCount));
        noiseDisc.setSelected(AppSettings.getAudioParam(3, SWRecordService.retryCount));

        initEffectRecycler();

        refreshWowButtons();
    }

    public void refreshOriginalButton() {
        originalEnabled = AppSettings.isDevocal();
        originalButton.setSelected(originalEnabled);
    }

    //初始化音效名称显示list
    private void initEffectLists() {
        // The lists are built once and reused on later calls. The mic and headset name lists hold
        // the same six strings but remain separate lists.
        if (effectIconIds == null) {
            effectIconIds = new ArrayList<>();
            effectIconIds.add(R.drawable.vc_original);
            effectIconIds.add(R.drawable.vc_man);
            effectIconIds.add(R.drawable.vc_woman);
            effectIconIds.add(R.drawable.vc_baby);
            effectIconIds.add(R.drawable.vc_electric);
            effectIconIds.add(R.drawable.vc_robot);
        }

        if (micEffectNames == null) {
            micEffectNames = new ArrayList<>();
            micEffectNames.add(activity.getString(R.string.str_modify_customize));
            micEffectNames.add(activity.getString(R.string.str_mic_modify_low));
            micEffectNames.add(activity.getString(R.string.str_mic_modify_high));
            micEffectNames.add(activity.getString(R.string.str_mic_modify_beauty));
            micEffectNames.add(activity.getString(R.string.str_mic_modify_clear));
            micEffectNames.add(activity.getString(R.string.str_mic_modify_soft));
        }

        if (speakerEffectNames == null) {
            speakerEffectNames = new ArrayList<>();
            speakerEffectNames.add(activity.getString(R.string.str_modify_customize));
            speakerEffectNames.add(activity.getString(R.string.str_mic_modify_low));
            speakerEffectNames.add(activity.getString(R.string.str_mic_modify_high));
            speakerEffectNames.add(activity.getString(R.string.str_mic_modify_beauty));
            speakerEffectNames.add(activity.getString(R.string.str_mic_modify_clear));
            speakerEffectNames.add(activity.getString(R.string.str_mic_modify_soft));
        }

        // Relies on effectAdapter, which initEffectRecycler creates before calling this method.
        // Stored EQ values skip 1: value 0 is the custom entry at position 0 and a value v of 2 or
        // more shows at position v-1, the reverse of onSelected. For example, a stored mic EQ of 3
        // selects position 2.
        if (index == 0) {
            effectAdapter.updateData(micEffectNames, null);
            int effect = AppSettings.getMicEq(SWRecordService.retryCount);
            effectAdapter.setSelectedPosition(effect == 0 ? 0 : effect - 1);

        } else if (index == 1) {
            // Tab 1 shows icons without names, and its stored sound-effect value is used as the
            // position directly.
            effectAdapter.updateData(null, effectIconIds);
            effectAdapter.setSelectedPosition(AppSettings.getSoundEffect(SWRecordService.retryCount));

        } else {
            effectAdapter.updateData(speakerEffectNames, null);
            int effect = AppSettings.getHeadsetEq(SWRecordService.retryCount);
            effectAdapter.setSelectedPosition(effect == 0 ? 0 : effect - 1);
        }
    }

    /**
     * Rebinds the shared adapter, the parameter view and the channel selectors to the page of the
     * current tab.
     */
    private void initEffectRecycler() {
        // Binds to the page of the current index, not the visible one. index must already be
        // updated, as in onTabSelected, before refreshAllControls runs.
        RecyclerView effectListView = (RecyclerView) ViewUtil.findChildView(pageViews[index], R.id.effect_list);

        effectListView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return true;
            }
        });

        // The adapter is created once; its selection callback is this panel's onSelected.
        if (effectAdapter == null) {
            effectAdapter = new EffectNameAdapter(activity, vibrator);
            effectAdapter.setListener(this);
        }

        effectListView.setAdapter(effectAdapter);

        // Only the EQ tabs look up a parameter view and reset button; on tab 1, paramAdjustView
        // keeps whatever it last pointed to.
        if (index != 1) {
            paramAdjustView = (ParamAdjustView) ViewUtil.findChildView(pageViews[index], R.id.param_adjust_view);
            View resetButton = ViewUtil.findChildView(pageViews[index], R.id.reset_btn);

            // The type comes from the TabLayout selection while the page comes from index;
            // onTabSelected keeps both on the same tab.
            paramAdjustView.setParamType(tabLayout.getSelectedTabPosition());

            syncParamProgress();

            // Every slider move stores the full band array as the custom preset (EQ value 0),
            // through applyParamValues.
            paramAdjustView.setOnSeekProgressBar(this::applyParamValues);
            resetButton.setOnClickListener(this);
        }

        initEffectLists();

        initWowSelectors();
    }

    //设置自定义音效参数
    private void applyParamValues(int[] params) {
        // Saves the bands under EQ value 0, then reselects the list using the stored EQ of the
        // current channel. Tab 1 has no parameter view, so it has no case here.
        if (tabLayout.getSelectedTabPosition() == 0) {
            AppSettings.applyMicEqAll(0, params);
            effectAdapter.setSelectedPosition(AppSettings.getMicEq(SWRecordService.retryCount));

        } else if (tabLayout.getSelectedTabPosition() == 2) {
            AppSettings.applyHeadsetEqAll(0, params);
            effectAdapter.setSelectedPosition(AppSettings.getHeadsetEq(SWRecordService.retryCount));
        }
    }

    //切换返听模式ui
    private void updateMonitorVisibility() {
        // Monitor controls show only when HashUtils.compareVersion finds the current channel's
        // firmware version greater than the given version string; an equal version hides them.
        boolean support = HashUtils.compareVersion(DeviceConnector.getInstance().getFilter(SWRecordService.retryCount).getFirmwareVersion(), "0.4.34") > 0;
        if (support) {
            monitorLayout.setVisibility(View.VISIBLE);
        } else {
            monitorLayout.setVisibility(View.GONE);
        }
    }

    //初始化wow镜及线条选中状态
    private void initWowSelectors() {
        // Looks up the selectors on the current page, since each page has its own copy.
        // updateWowSelection runs last, so its colors and lines override those set by
        // updateWowAvailability.
        wowOneText = (TextView) ViewUtil.findChildView(pageViews[index], R.id.select_wow_1);
        wowTwoText = (TextView) ViewUtil.findChildView(pageViews[index], R.id.select_wow_2);

        lineOneIndicator = ViewUtil.findChildView(pageViews[index], R.id.select_line_1);
        lineTwoIndicator = ViewUtil.findChildView(pageViews[index], R.id.select_line_2);

        updateWowAvailability();

        wowOneText.setOnClickListener(this);
        wowTwoText.setOnClickListener(this);
        lineOneIndicator.setOnClickListener(this);
        lineTwoIndicator.setOnClickListener(this);

        updateWowSelection();
    }

    private void updateWowAvailability() {
        // The channel 1 selector is shown only when DeviceConnector reports channel 1 enabled.
        // Otherwise channel 1's text and line are hidden and channel 0 is drawn as selected.
        if (DeviceConnector.getInstance().isEnabled(1)) {
            wowTwoText.setVisibility(View.VISIBLE);
            wowTwoText.setEnabled(true);

        } else {
            wowTwoText.setVisibility(View.INVISIBLE);
            wowTwoText.setEnabled(false);
            lineTwoIndicator.setVisibility(View.INVISIBLE);
            wowOneText.setTextColor(Color.parseColor("#FF20D9FA"));
            wowOneText.setShadowLayer(12, 0f, 0f, Color.parseColor("#FF20D9FA"));
            lineOneIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void updateWowSelection() {
        // Channel 0 versus any other value. The selected text gets the highlight color and glow,
        // the other gets white with no shadow, and only the selected line stays visible.
        if (SWRecordService.retryCount == 0) {
            wowOneText.setTextColor(Color.parseColor("#FF20D9FA"));
            wowOneText.setShadowLayer(12, 0f, 0f, Color.parseColor("#FF20D9FA"));
            wowTwoText.setTextColor(Color.parseColor("#FFFFFFFF"));
            wowTwoText.setShadowLayer(0, 0f, 0f, Color.parseColor("#00000000"));
            lineOneIndicator.setVisibility(View.VISIBLE);
            lineTwoIndicator.setVisibility(View.INVISIBLE);

        } else {
            wowTwoText.setTextColor(Color.parseColor("#FF20D9FA"));
            wowTwoText.setShadowLayer(12, 0f, 0f, Color.parseColor("#FF20D9FA"));
            wowOneText.setTextColor(Color.parseColor("#FFFFFFFF"));
            wowOneText.setShadowLayer(0, 0f, 0f, Color.parseColor("#00000000"));
            lineTwoIndicator.setVisibility(View.VISIBLE);
            lineOneIndicator.setVisibility(View.INVISIBLE);
        }
    }

    //设置参数调节seekbar进度
    private void syncParamProgress() {
        // Loads the band values of the current channel's stored EQ into the sliders; tab 1 has no
        // case because it has no parameter view.
        if (tabLayout.getSelectedTabPosition() == 0) {
            paramAdjustView.setSeekProgress(AppSettings.getMicEqBands(AppSettings.getMicEq(SWRecordService.retryCount), SWRecordService.retryCount));
        } else if (tabLayout.getSelectedTabPosition() == 2) {
            paramAdjustView.setSeekProgress(AppSettings.getHeadsetEqBands(AppSettings.getHeadsetEq(SWRecordService.retryCount), SWRecordService.retryCount));
        }
    }

    @Override
    public void onSelected(int position) {
        if (index == 0) {
            position = position == 0 ? 0 : position + 1;
            AppSettings.applyMicEqAll(position, AppSettings.getMicEqBands(position, SWRecordService.retryCount));
            // Tracking events here and in the other handlers are sent only while recording.
            if (((RecordActivity) activity).isRecording()) {
                TrackingReporter.trackSwitchMikeEq(activity, position);
            }
            syncParamProgress();

        } else if (index == 1) {
            AppSettings.applySoundEffectAll(position);

        } else if (index == 2) {
            position = position == 0 ? 0 : position + 1;
            AppSettings.applyHeadsetEqAll(position, AppSettings.getHeadsetEqBands(position, SWRecordService.retryCount));
            if (((RecordActivity) activity).isRecording()) {
                TrackingReporter.trackSwitchEarphoneEq(activity, position);
            }
            syncParamProgress();
        }
    }

    private void clearTabIcons() {
        for (ImageView tab : tabIcons) {
            tab.setSelected(false);
        }
    }

    /**
     * The parameter index hides the field of the same name; it is the tab position passed in.
     */
    private void selectTabIcon(int index) {
        clearTabIcons();
        tabIcons[index].setSelected(true);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // index changes before refreshAllControls, which binds to pageViews[index]. While the
        // panel is hidden the refresh is left to showSettings, which calls refreshAllControls
        // itself.
        selectTabIcon(tab.getPosition());
        index = tab.getPosition();
        if (isShowing()) {
            refreshAllControls();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View v) {
        // Both source states are read fresh for the current channel before dispatch, because
        // deviceStateListener can change them outside of clicks.
        externalMicEnabled = AppSettings.isHeadsetOpen(SWRecordService.retryCount);
        wowMicEnabled = AppSettings.isMikeOpen(SWRecordService.retryCount);

        switch (v.getId()) {
            case R.id.btn_wow_mic:
                vibrator.vibrate(30);
                // At least one input must stay on. With the wow mic on and the external mic off,
                // the tap is refused with a toast; with both on, the wow mic turns off.
                if (wowMicEnabled && !externalMicEnabled) {
                    CustomToast.show(R.string.only_keep_mic);
                    break;
                } else {
                    AppSettings.applyMikeOpenAll(!AppSettings.isMikeOpen(SWRecordService.retryCount));
                    wowMicButton.setSelected(AppSettings.isMikeOpen(SWRecordService.retryCount));
                }

                break;
            case R.id.btn_external_mic:
                vibrator.vibrate(30);
                // The same rule in reverse: the external mic cannot be turned off while the wow
                // mic is off.
                if (externalMicEnabled && !wowMicEnabled) {
                    CustomToast.show(R.string.only_keep_mic);
                    break;
                } else {
                    AppSettings.applyHeadsetOpenAll(!AppSettings.isHeadsetOpen(SWRecordService.retryCount));
                    externalMicButton.setSelected(AppSettings.isHeadsetOpen(SWRecordService.retryCount));
                }
                break;
            case R.id.btn_mix:
                vibrator.vibrate(30);
                // Toggles the cached flag; refreshAllControls reloads it from AppSettings each
                // time the panel opens.
                mixEnabled = !mixEnabled;
                mixButton.setSelected(mixEnabled);
                AppSettings.applyMixAll(mixEnabled);
                if (((RecordActivity) activity).isRecording()) {
                    TrackingReporter.trackSwitchMusicMix(activity, String.valueOf(mixEnabled));
                }
                break;

            case R.id.btn_original:
                vibrator.vibrate(30);
                originalEnabled = !originalEnabled;
                originalButton.setSelected(originalEnabled);
                AppSettings.applyDevocalAll(originalEnabled);
                break;

            case R.id.btn_wow_monitor:
                vibrator.vibrate(30);
                // The monitor switch is toggled with the current channel passed explicitly.
                AppSettings.setMonitorSwitch(!AppSettings.isMonitorSwitch(SWRecordService.retryCount), SWRecordService.retryCount);
                wowMonitorButton.setSelected(AppSettings.isMonitorSwitch(SWRecordService.retryCount));
                break;

            case R.id.reset_btn:

                // Resets the current EQ tab to eqPresetFlat as the custom preset, selects position
                // 0 and moves the sliders to match.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    effectAdapter.setSelectedPosition(0);
                    AppSettings.applyMicEqAll(0, AppSettings.eqPresetFlat);
                    if (((RecordActivity) activity).isRecording()) {
                        TrackingReporter.trackResetEq(activity, "mic");
                    }
                    paramAdjustView.setSeekProgress(AppSettings.eqPresetFlat);
                } else if (tabLayout.getSelectedTabPosition() == 2) {
                    effectAdapter.setSelectedPosition(0);
                    AppSettings.applyHeadsetEqAll(0, AppSettings.eqPresetFlat);
                    if (((RecordActivity) activity).isRecording()) {
                        TrackingReporter.trackResetEq(activity, "speak");
                    }
                    paramAdjustView.setSeekProgress(AppSettings.eqPresetFlat);
                }

                break;

            case R.id.settings_video_record:
                // The icon is refreshed from the state before the toggle; then RecordActivity
                // toggles recording and the panel slides away.
                updateRecordButtonState();
                ((RecordActivity) activity).toggleRecord(false);
                hideSettings(true);
                break;

            case R.id.select_wow_1:
            case R.id.select_line_1:
                // Switching channel rewrites the shared static index, then reloads every control
                // for the new channel.
                SWRecordService.retryCount = 0;
                updateWowSelection();
                refreshAllControls();
                break;

            case R.id.select_wow_2:
            case R.id.select_line_2:
                SWRecordService.retryCount = 1;
                updateWowSelection();
                refreshAllControls();
                break;

            // A tap on the panel background or on the hide button closes the panel.
            case R.id.video_bottom_settings:
            case R.id.video_hide_setting:
                hideSettings(true);
                break;
        }
    }

    //更新录制按键状态
    private void updateRecordButtonState() {
        if (!((RecordActivity) activity).isRecording()) {
            if (videoMode) {
                recordButton.setImageResource(R.mipmap.btn_video);
            } else {
                recordButton.setImageResource(R.mipmap.btn_record_start);
            }
        } else {
            recordButton.setImageResource(R.mipmap.btn_record_end);
        }
    }

    @Override
    public void onIndexSelected(int id, int index) {
        if (id == noiseDisc.getId()) {
            AppSettings.setNoiseSuppression(Level.fromValue(index));
            if (((RecordActivity) activity).isRecording()) {
                TrackingReporter.trackAdjustDenoiseValue(activity, String.valueOf(index));
            }
        } else if (id == reverbDisc.getId()) {
            AppSettings.setReverbAll(index);
            if (((RecordActivity) activity).isRecording()) {
                TrackingReporter.trackAdjustReverbValue(activity, String.valueOf(index));
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the labels follow each change, including setProgress calls from refreshAllControls;
        // values are stored once per drag in onStopTrackingTouch.
        switch (seekBar.getId()) {
            case R.id.monitor_seekbar:
                monitorProgressText.setText(progress + "%");
                break;
            case R.id.music_seekbar:
                musicProgressText.setText(progress + "%");
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.monitor_seekbar:
                // Monitor stores the raw percent. Music stores the percent converted to a system
                // volume step, rounded up: 41% with a max volume of 15 stores 7.
                AppSettings.applyAudioParam(1, seekBar.getProgress());
                if (((RecordActivity) activity).isRecording()) {
                    TrackingReporter.trackAdjustMonitorValue(activity, seekBar.getProgress() + "%");
                }
                break;
            case R.id.music_seekbar:
                AppSettings.applyAudioParam(0, (int) Math.ceil((seekBar.getProgress() + 0f) * SystemUtils.getMaxVolume() / seekBar.getMax()));
                if (((RecordActivity) activity).isRecording()) {
                    TrackingReporter.trackAdjustMusicMixValue(activity, seekBar.getProgress() + "%");
                }
                break;
        }
    }

    //tablayout与viewpager适配器
    private class SettingsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = pageViews[position];
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return (view == object);
        }
    }

    /**
     * 音频设备连接状态监听，根据设备连接状态刷新界面状态
     */
    public ToggleListener deviceStateListener = new ToggleListener() {
        @Override
        public void onEnabled(boolean enable, int channel) {
            AppSettings.loadChannelKey(channel);
            if (!enable) {
                deviceConnected[channel] = false;
                AppSettings.setMikeOpen(true, channel);
                AppSettings.setHeadsetOpen(false, channel);
                if (channel == SWRecordService.retryCount) {
                    wowMicButton.setSelected(true);
                    externalMicButton.setSelected(false);
                    externalMicButton.setEnabled(false);
                    externalMicButton.setAlpha(0.4f);
                }
            }
        }

        @Override
        public void onDisabled(boolean disable, int channel) {
            AppSettings.loadChannelKey(channel);
            deviceConnected[channel] = disable;
            if (disable) {
                AppSettings.setHeadsetOpen(true, channel);
                AppSettings.setMikeOpen(false, channel);
                if (channel == SWRecordService.retryCount) {
                    externalMicButton.setSelected(true);
                    wowMicButton.setSelected(false);
                    // The external button is re-enabled only when not recording, which matches the
                    // lock that refreshWowButtons applies during recording.
                    if (!((RecordActivity) activity).isRecording()) {
                        externalMicButton.setEnabled(true);
                        externalMicButton.setAlpha(1f);
                    }
                }
            }
        }
    };
}
