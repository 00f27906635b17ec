/*
 * Drives a bottom settings panel inside a given root view whose controls set recording-device
 * options. These are the audio format, the LED mode, a double-press action, a numeric up/down
 * value and three on/off switches. Each change is saved to AppSettings and reported through
 * TrackingReporter, and taps on the steppers and switches vibrate for 30 ms. initState loads the
 * stored values into the views on construction and on each showPanel. showPanel and hidePanel
 * slide the panel along the orientation's axis and swap which child group is visible. The activity
 * is cast to RecordActivity for the record state.
 */
package com.torbelio.voice.mobile.widget.dialog;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Service;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbelio.library.utils.AppSettings;
import com.torbelio.library.utils.TrackingReporter;
import com.torbelio.voice.mobile.anim.AnimationUtil;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audiowow.R;

public class VideoSettingsPanel implements View.OnClickListener {
    private Activity activity;
    private FilterPanel.OnPanelListener listener;
    private int orientation = ORIENTATION_PORTRAIT;
    private boolean videoMode = false;

    private View panel;

    private ImageView callRecordButton;
    private ImageView beepButton;
    private ImageView devocalButton;
    private ImageView videoRecordButton;
    private TextView doubleSelectText;
    private TextView upDownText;
    private View doubleSelectAddButton;
    private View doubleSelectLessButton;
    private View upButton;
    private View downButton;
    private TextView breathButton;
    private TextView blinkButton;
    private TextView offButton;
    private TextView aacButton;
    private TextView mp3Button;
    private TextView wavButton;
    private View audioButtonsGroup;
    private View audioHardwareGroup;
    private View videoSettingsGroup;
    private Vibrator vibrator;

    /**
     * videoMode only picks the idle icon of the video button; see updateVideoButton.
     */
    public VideoSettingsPanel(Activity activity, View root, boolean videoMode) {
        this.activity = activity;
        this.videoMode = videoMode;
        this.vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        // initViews must run first, because initState writes into the buttons it looks up.
        initViews(root);
        initState();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The step is not bounded here. updateUpDown disables the up and down buttons at 8 and
            // -8, which stops further taps past those ends.
            case com.example.flac.R.id.up:
                vibrator.vibrate(30);
                upDownValue++;
                updateUpDown();
                break;
            case R.id.down:
                vibrator.vibrate(30);
                upDownValue--;
                updateUpDown();
                break;
            // The double-press mode steps between 0 and 3, and updateDoubleSelect disables the add
            // or less button at either end.
            case R.id.double_select_add:
                vibrator.vibrate(30);
                doubleSelectMode++;
                updateDoubleSelect();
                break;
            case R.id.double_select_less:
                vibrator.vibrate(30);
                doubleSelectMode--;
                updateDoubleSelect();
                break;
            case R.id.btn_devocal:
                vibrator.vibrate(30);
                // Both calls read the old value before either writes, so the view and the stored
                // setting get the same flipped value. The tracker then reads the new value and
                // reports open when the setting is now on.
                devocalButton.setSelected(!AppSettings.isAutoCheck());
                AppSettings.applyAutoCheckAll(!AppSettings.isAutoCheck());
                TrackingReporter.trackDeviceEliminateOriginalBySnap(activity, AppSettings.isAutoCheck() ? "open" : "close");
                break;
            case R.id.btn_record_call:
                vibrator.vibrate(30);
                callRecordButton.setSelected(!AppSettings.isRecordCall());
                AppSettings.setRecordCall(!AppSettings.isRecordCall());
                TrackingReporter.trackAutoRecordVoiceCall(activity, AppSettings.isRecordCall() ? "open" : "close");
                break;
            case R.id.btn_beep:
                vibrator.vibrate(30);
                beepButton.setSelected(!AppSettings.isBeepEnabled());
                AppSettings.setBeepEnabled(!AppSettings.isBeepEnabled());
                TrackingReporter.trackDevicePromptTone(activity, AppSettings.isBeepEnabled() ? "open" : "close");
                break;
            case R.id.led_breath:
                // The LED codes are 1 for breath, 0 for blink and 2 for off, the same values
                // initState matches from getLightState.
                selectLedMode(breathButton, 1);
                break;
            case R.id.led_blink:
                selectLedMode(blinkButton, 0);
                break;
            case R.id.led_off:
                selectLedMode(offButton, 2);
                break;
            case R.id.audio_format_aac:
                // The format indices are 0 for AAC, 1 for WAV and 2 for MP3, turned into a
                // VideoConfig.AudioType by fromValue.
                selectAudioFormat(aacButton, 0);
                break;
            case R.id.audio_format_wav:
                selectAudioFormat(wavButton, 1);
                break;
            case R.id.audio_format_mp3:
                selectAudioFormat(mp3Button, 2);
                break;
            case R.id.settings_video_recordss:
                // updateVideoButton reads isRecording before the toggle runs, then the panel hides
                // itself.
                updateVideoButton();
                ((RecordActivity) activity).toggleRecord(false);
                hidePanel(true);
                break;
            case R.id.video_hide_settingss:
                hidePanel(true);
                break;
        }
    }

    public void setListener(FilterPanel.OnPanelListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        if (panel != null) {
            return panel.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    public void showPanel(boolean isUser) {
        // Reloads the stored settings on every show. Because initState goes through the select and
        // update methods, this also writes the same values back to AppSettings and sends tracking
        // events.
        initState();
        updateVideoButton();
        // While the panel is shown, only the hardware group is visible. hidePanel's end callback
        // brings the audio buttons group back.
        audioButtonsGroup.setVisibility(View.GONE);
        videoSettingsGroup.setVisibility(View.GONE);
        audioHardwareGroup.setVisibility(View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        // Landscape slides in from the right by the panel width, portrait from below by its
        // height. For example, a 400 px tall panel in portrait moves translationY from 400 to 0 in
        // 500 ms.
        ObjectAnimator slideAnimator = orientation == ORIENTATION_LANDSCAPE ? ObjectAnimator.ofFloat(panel, "translationX", panel.getWidth(), 0)
                : ObjectAnimator.ofFloat(panel, "translationY", panel.getHeight(), 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(slideAnimator);
        animatorSet.setDuration(500);
        animatorSet.start();
        if (listener != null) {
            listener.onPanelShown(isUser, panel.getId());
        }
    }

    public void hidePanel(boolean isUser) {
        if (!isShowing()) return;
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            ObjectAnimator slideAnimator = orientation == ORIENTATION_LANDSCAPE ? ObjectAnimator.ofFloat(panel, "translationX", 0, panel.getWidth())
                    : ObjectAnimator.ofFloat(panel, "translationY", 0, panel.getHeight());
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(slideAnimator);
            animatorSet.setDuration(500);
            animatorSet.start();
            animatorSet.addListener(new AnimationUtil.AnimationEndListener() {
                @Override
                public void onComplete() {
                    panel.setVisibility(View.GONE);
                    // This is the reverse of showPanel's group layout: audio buttons visible,
                    // hardware group gone, and videoSettingsGroup left as it was.
                    audioButtonsGroup.setVisibility(View.VISIBLE);
                    audioHardwareGroup.setVisibility(View.GONE);
                }
            });
        }
        // The listener is notified at once, while GONE and the group swap wait for the 500 ms
        // slide to end.
        if (listener != null) {
            listener.onPanelHidden(isUser, panel.getId());
        }
    }

    private void initViews(View root) {
        // The container's click listener stays RecordSettingsPanel's, whose tap on the background
        // hides the panels.
        panel = ViewUtil.findChildView(root, R.id.video_bottom_settings);
        // These three child groups of the panel are what showPanel and hidePanel switch between.
        audioButtonsGroup = ViewUtil.findChildView(panel, R.id.audio_buttom_settings);
        audioHardwareGroup = ViewUtil.findChildView(panel, R.id.audio_hardware_setting);
        videoSettingsGroup = ViewUtil.findChildView(panel, R.id.video_settings);

        aacButton = panel.findViewById(R.id.audio_format_aac);
        aacButton.setOnClickListener(this);
        mp3Button = panel.findViewById(R.id.audio_format_mp3);
        mp3Button.setOnClickListener(this);
        wavButton = panel.findViewById(R.id.audio_format_wav);
        wavButton.setOnClickListener(this);
        breathButton = panel.findViewById(R.id.led_breath);
        breathButton.setOnClickListener(this);
        blinkButton = panel.findViewById(R.id.led_blink);
        blinkButton.setOnClickListener(this);
        offButton = panel.findViewById(R.id.led_off);
        offButton.setOnClickListener(this);

        doubleSelectLessButton = panel.findViewById(R.id.double_select_less);
        doubleSelectLessButton.setOnClickListener(this);
        doubleSelectText = panel.findViewById(R.id.double_select);
        doubleSelectAddButton = panel.findViewById(R.id.double_select_add);
        doubleSelectAddButton.setOnClickListener(this);
        upButton = panel.findViewById(com.example.flac.R.id.up);
        upButton.setOnClickListener(this);
        upDownText = panel.findViewById(R.id.up_and_down);
        downButton = panel.findViewById(R.id.down);
        downButton.setOnClickListener(this);

        callRecordButton = panel.findViewById(R.id.btn_record_call);
        callRecordButton.setOnClickListener(this);
        beepButton = panel.findViewById(R.id.btn_beep);
        beepButton.setOnClickListener(this);
        devocalButton = panel.findViewById(R.id.btn_devocal);
        devocalButton.setOnClickListener(this);
        panel.findViewById(R.id.video_hide_settingss).setOnClickListener(this);
        videoRecordButton = (ImageView) ViewUtil.findChildView(panel, R.id.settings_video_recordss);
        videoRecordButton.setOnClickListener(this);
    }

    private void initState() {
        // Only the matching case runs. An audio format or LED state outside the known values
        // leaves that row's colours as they were and writes nothing.
        switch (AppSettings.getAudioFormat()) {
            case TYPE_AAC:
                selectAudioFormat(aacButton, 0);
                break;
            case TYPE_WAV:
                selectAudioFormat(wavButton, 1);
                break;
            case TYPE_MP3:
                selectAudioFormat(mp3Button, 2);
                break;
            default:
                break;
        }

        switch (AppSettings.getLightState()) {
            case 1:
                selectLedMode(breathButton, 1);
                break;
            case 0:
                selectLedMode(blinkButton, 0);
                break;
            case 2:
                selectLedMode(offButton, 2);
                break;
            default:
                break;
        }
        // Both field defaults are overwritten here from AppSettings before any tap can use them.
        doubleSelectMode = AppSettings.getDoubleClick();
        updateDoubleSelect();
        upDownValue = AppSettings.getUpAndDown();
        updateUpDown();
        callRecordButton.setSelected(AppSettings.isRecordCall());
        devocalButton.setSelected(AppSettings.isAutoCheck());
        beepButton.setSelected(AppSettings.isBeepEnabled());
    }

    /**
     * The end icon shows while recording. When idle, btn_video is used if constructed with
     * videoMode true, else btn_record_start.
     */
    private void updateVideoButton() {
        if (!((RecordActivity) activity).isRecording()) {
            if (videoMode)
                videoRecordButton.setImageResource(R.mipmap.btn_video);
            else
                videoRecordButton.setImageResource(R.mipmap.btn_record_start);
        } else {
            videoRecordButton.setImageResource(R.mipmap.btn_record_end);
        }
    }

    private void selectAudioFormat(TextView view, int index) {
        // Sets all three format buttons to white and then highlights the chosen one, so exactly
        // one is highlighted after each call. The index is then saved as the audio format.
        aacButton.setTextColor(Color.parseColor("#" + "FFFFFF"));
        mp3Button.setTextColor(Color.parseColor("#" + "FFFFFF"));
        wavButton.setTextColor(Color.parseColor("#" + "FFFFFF"));
        view.setTextColor(Color.parseColor("#" + "20D9FA"));
        AppSettings.setAudioFormat(VideoConfig.AudioType.fromValue(index));
    }

    private void selectLedMode(TextView view, int type) {
        // Works the same way as selectAudioFormat: all three buttons turn white, the chosen one is
        // highlighted, and the type is applied through setLightStateAll.
        breathButton.setTextColor(Color.parseColor("#" + "FFFFFF"));
        blinkButton.setTextColor(Color.parseColor("#" + "FFFFFF"));
        offButton.setTextColor(Color.parseColor("#" + "FFFFFF"));
        view.setTextColor(Color.parseColor("#" + "20D9FA"));
        AppSettings.setLightStateAll(type);
        // Type 0 reports twinkle, 1 reports breath, and anything else reports close. For example,
        // the off button's 2 reports close.
        TrackingReporter.trackDeviceRecordLight(activity, type == 0 ? "twinkle" : type == 1 ? "breath" : "close");
    }

    //默认切换摄像头
    private int doubleSelectMode = 2;

    /**
     * Both stepper buttons are enabled again first, then the one at an end is disabled: add at 3,
     * less at 0. For example, going from 2 to 3 disables add, and a less tap back to 2 enables it
     * again.
     */
    private void updateDoubleSelect() {
        setButtonDisabled(doubleSelectAddButton, false);
        setButtonDisabled(doubleSelectLessButton, false);
        // A mode outside 0 to 3 leaves the text unchanged and reports an empty action, but it is
        // still stored.
        String action = "";
        switch (doubleSelectMode) {
            case 3:
                setButtonDisabled(doubleSelectAddButton, true);
                doubleSelectText.setText(activity.getString(R.string.phone_record));
                action = "callRecord";
                break;
            case 1:
                doubleSelectText.setText(activity.getString(R.string.switch_bgm));
                action = "music";
                break;
            case 2:
                doubleSelectText.setText(activity.getString(R.string.switch_camera));
                action = "switchCamera";
                break;
            case 0:
                setButtonDisabled(doubleSelectLessButton, true);
                doubleSelectText.setText(activity.getString(R.string.original_vocal_on));
                action = "ori";
                break;
            default:
                break;
        }
        AppSettings.applyDoubleClickAll(doubleSelectMode);
        TrackingReporter.trackDeviceDoublePress(activity, action);
    }

    /**
     * Set from AppSettings in initState and changed by one on each tap.
     */
    private int upDownValue = 0;

    private void updateUpDown() {
        // Only the end that was reached is disabled. For example, going from 7 to 8 disables up
        // while down stays enabled, and a down tap back to 7 takes the else branch and enables
        // both.
        if (upDownValue == 8) {
            setButtonDisabled(upButton, true);
        } else if (upDownValue == -8) {
            setButtonDisabled(downButton, true);
        } else {
            setButtonDisabled(upButton, false);
            setButtonDisabled(downButton, false);
        }
        // The shown text, the stored value and the reported value are all the plain integer, such
        // as -3.
        upDownText.setText(String.valueOf(upDownValue));
        AppSettings.applyUpAndDownAll(upDownValue);
        TrackingReporter.trackDeviceToneValue(activity, String.valueOf(upDownValue));
    }

    // true greys the button out and disables it, false restores it
    private void setButtonDisabled(View view, boolean disabled) {
        if (disabled) {
            view.setEnabled(false);
            view.setAlpha(0.4f);
        } else {
            view.setEnabled(true);
            view.setAlpha(1f);
        }
    }
}
