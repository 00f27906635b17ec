/*
 * Drives the video settings sheet of the recording screen. It binds the resolution, bitrate, frame
 * rate and frame ratio buttons inside a container found under a parent view, shows the stored
 * choices from AppSettings and shared preferences, and sends the button clicks through one onClick
 * switch. Bitrate and ratio taps only recolor and store or delegate. Resolution and frame rate
 * taps disable the controls, cover the preview with a blurred camera snapshot, then fade it out
 * and re-enable the controls after timed delays. show and hide slide the container in or out and
 * notify the optional callback.
 */
package com.torbelio.voice.mobile.widget.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.library.utils.AppSettings;
import com.torbelio.library.utils.AppSettings.BitRateMode;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.mobile.anim.AnimationUtil;
import com.torbelio.voice.mobile.anim.BitmapUtils;
import com.solvifen.alaya.util.DateTimeUtils;
import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.alaya.video.format.VideoConfig.FrameRatio;
import com.solvifen.alaya.video.format.VideoConfig.ResolutionType;
import com.solvifen.audiowow.R;

public class VideoSettingsPanel2 implements View.OnClickListener {
    /**
     * Milliseconds used three ways: how long the blurred snapshot stays before fading, the fade
     * length passed to alphaAnimate, and the throttle window for frame ratio taps.
     */
    private static final int DELAY_MS = 800;

    private boolean flagEnabled;
    /**
     * Selects the slide axis in show and hide: landscape slides along X by the container width,
     * any other value along Y by its height.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Ratio captured when a resolution change starts, so the preview size computed after the
     * snapshot arrives uses the ratio that was active at the tap.
     */
    private FrameRatio frameRatio = FrameRatio.FRAME_16_9;

    private Activity activity;
    private View bottomSettings;
    private View videoSettings, audioSettings, audioHardwareSettings;

    private TextView btnResolution540p, btnResolution720p, btnResolution1080p, btnResolution4k;
    private TextView btnBitRateLow, btnBitRateMedium, btnBitRateHigh;
    private TextView btnFps25, btnFps30, btnFps50, btnFps60;
    private TextView btnScreen11,btnScreen34,btnScreen169;
    private TextView optionText1, optionText2, optionText3;

    /**
     * Optional listener told about show and hide with the container id; null is allowed and is
     * checked before each call.
     */
    private FilterPanel.OnPanelListener callback;
    private ImageView recordButton;

    private CameraView cameraView;
    /**
     * Overlay placed over the preview that holds a blurred still while the camera applies a new
     * resolution or frame rate.
     */
    private ImageView snapshotView;

    private Vibrator vibrator;

    /**
     * Binds the views before syncing the buttons from stored settings; the order matters because
     * syncSettings recolors buttons that initViews assigns.
     */
    public VideoSettingsPanel2(Activity activity, View parent, CameraView cameraView, ImageView snapshotView) {
        this.activity = activity;
        this.cameraView = cameraView;
        this.snapshotView = snapshotView;
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        initViews(parent);
        syncSettings();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rst_540p:
                if (AppSettings.getResolution() == ResolutionType.RESOLUTION_540P.getValue()) {
                    return;
                }
                // highlightResolution stores the new value before applyResolution starts, so a
                // second tap on the same button during the snapshot sequence hits the early return
                // above.
                highlightResolution(btnResolution540p, ResolutionType.RESOLUTION_540P);
                applyResolution(ResolutionType.RESOLUTION_540P);
                break;
            case R.id.rst_720p:
                if (AppSettings.getResolution() == ResolutionType.RESOLUTION_720P.getValue()) {
                    return;
                }
                highlightResolution(btnResolution720p, ResolutionType.RESOLUTION_720P);
                applyResolution(ResolutionType.RESOLUTION_720P);
                break;
            case R.id.rst_1080p:
                if (AppSettings.getResolution() == ResolutionType.RESOLUTION_1080P.getValue()) {
                    return;
                }
                highlightResolution(btnResolution1080p, ResolutionType.RESOLUTION_1080P);
                applyResolution(ResolutionType.RESOLUTION_1080P);
                break;
            case R.id.rst_4k:
                if (AppSettings.getResolution() == ResolutionType.RESOLUTION_4K.getValue()) {
                    return;
                }
                highlightResolution(btnResolution4k, ResolutionType.RESOLUTION_4K);
                applyResolution(ResolutionType.RESOLUTION_4K);
                break;
            case R.id.settings_video_recordsss:
                // The icon is chosen from the state before toggleRecord runs: when idle it
                // switches to the end icon because recording is about to start, and when recording
                // it switches back to the video icon. The panel then hides.
                if ((((RecordActivity) activity).isRecording())) {
                    recordButton.setImageResource(R.mipmap.btn_video);
                } else {
                    recordButton.setImageResource(R.mipmap.btn_record_end);
                }
                ((RecordActivity) activity).toggleRecord(false);
                hide(true);
                break;
            case R.id.video_hide_settingsss:
                hide(true);
                break;
            case R.id.btn_fbs_25:
                if (!cameraView.isOpened()) {
                    return;
                }
                onFrameRateSelected(btnFps25, 25);
                break;
            case R.id.btn_fbs_30:
                if (!cameraView.isOpened()) {
                    return;
                }
                onFrameRateSelected(btnFps30, 30);
                break;
            case R.id.btn_fbs_50:
                if (!cameraView.isOpened()) {
                    return;
                }
                onFrameRateSelected(btnFps50, 50);
                break;
            case R.id.btn_fbs_60:
                if (!cameraView.isOpened()) {
                    return;
                }
                onFrameRateSelected(btnFps60, 60);
                break;

            // Ratio ids map to the ints passed to selectFrameRatio: btn_screen_11 to 1,
            // btn_screen_34 to 2 and btn_screen_169 to 3, which FrameRatio.fromValue turns back
            // into a ratio.
            case R.id.btn_screen_34:
                if (VideoConfig.getFrameRatio() == FrameRatio.FRAME_4_3) {
                    return;
                }
                selectFrameRatio(btnScreen34, 2);
                break;
            case R.id.btn_screen_169:
                if (VideoConfig.getFrameRatio() == FrameRatio.FRAME_16_9) {
                    return;
                }
                selectFrameRatio(btnScreen169, 3);
                break;
            case R.id.btn_screen_11:
                if (VideoConfig.getFrameRatio() == FrameRatio.FRAME_1_1) {
                    return;
                }
                selectFrameRatio(btnScreen11, 1);
                break;
            // Bitrate needs no camera work, so these cases only recolor the buttons and store the
            // mode.
            case R.id.btn_bit_rate_low:
                if (AppSettings.getVideoBitrate() == BitRateMode.BITRATE_LOW) {
                    return;
                }
                highlightBitRate(btnBitRateLow, BitRateMode.BITRATE_LOW);
                break;
            case R.id.btn_bit_rate_medium:
                if (AppSettings.getVideoBitrate() == BitRateMode.BITRATE_MEDIUM) {
                    return;
                }
                highlightBitRate(btnBitRateMedium, BitRateMode.BITRATE_MEDIUM);
                break;
            case R.id.btn_bit_rate_high:
                if (AppSettings.getVideoBitrate() == BitRateMode.BITRATE_HIGH) {
                    return;
                }
                highlightBitRate(btnBitRateHigh, BitRateMode.BITRATE_HIGH);
                break;
            default:
                break;
        }
    }

    public void setCallback(FilterPanel.OnPanelListener callback) {
        this.callback = callback;
    }

    /**
     * Returns false until initViews has found the container.
     */
    public boolean isShowing() {
        if (bottomSettings != null) {
            return bottomSettings.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    /**
     * Forces the video section visible and both audio sections gone, then refreshes the record
     * icon, resolution and frame rate buttons before sliding in over 500 ms. withAnimation is only
     * forwarded to the callback; the slide runs in either case.
     */
    public void show(boolean withAnimation) {
        updateRecordButton();
        audioSettings.setVisibility(View.GONE);
        audioHardwareSettings.setVisibility(View.GONE);
        videoSettings.setVisibility(View.VISIBLE);
        updateResolutionButtons();
        updateFrameRateButtons();
        bottomSettings.setVisibility(View.VISIBLE);
        ObjectAnimator animator;
        // Example: a container 600 px tall in portrait starts at translationY 600, fully below its
        // resting place, and animates to 0.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            animator = ObjectAnimator.ofFloat(bottomSettings, "translationX", bottomSettings.getWidth(), 0);
        } else {
            animator = ObjectAnimator.ofFloat(bottomSettings, "translationY", bottomSettings.getHeight(), 0);
        }
        AnimatorSet set = new AnimatorSet();
        set.play(animator);
        set.setDuration(500);
        set.start();
        if (callback != null) {
            callback.onPanelShown(withAnimation, bottomSettings.getId());
        }
    }

    /**
     * Returns at once when the container is not visible. The container stays visible during the
     * slide out; the end listener then hides it and the video section and restores the audio
     * section. The callback is notified right away, before the animation ends.
     */
    public void hide(boolean withAnimation) {
        if (!isShowing()) {
            return;
        }
        if (bottomSettings != null && bottomSettings.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                animator = ObjectAnimator.ofFloat(bottomSettings, "translationX", 0, bottomSettings.getWidth());
            } else {
                animator = ObjectAnimator.ofFloat(bottomSettings, "translationY", 0, bottomSettings.getHeight());
            }
            AnimatorSet set = new AnimatorSet();
            set.play(animator);
            set.setDuration(500);
            set.start();
            set.addListener(new AnimationUtil.AnimationEndListener() {
                @Override
                public void onComplete() {
                    // Restoring the audio section here returns the shared container to its audio
                    // layout, which show reverses the next time it runs.
                    bottomSettings.setVisibility(View.GONE);
                    videoSettings.setVisibility(View.GONE);
                    audioSettings.setVisibility(View.VISIBLE);
                }
            });
        }
        if (callback != null) {
            callback.onPanelHidden(withAnimation, bottomSettings.getId());
        }
    }

    /**
     * Finds the container under parent, then its three sections and every option button,
     * registering this object as their click listener. Each lookup assumes the id exists in the
     * layout, since the result is used without a null check.
     */
    private void initViews(View parent) {
        // The container's click listener stays RecordSettingsPanel's (tap on the background hides).
        bottomSettings = ViewUtil.findChildView(parent, R.id.video_bottom_settings);

        videoSettings = ViewUtil.findChildView(bottomSettings, R.id.video_settings);
        audioSettings = ViewUtil.findChildView(bottomSettings, R.id.audio_buttom_settings);
        audioHardwareSettings = ViewUtil.findChildView(bottomSettings, R.id.audio_hardware_setting);
        btnResolution540p = (TextView) bottomSettings.findViewById(R.id.rst_540p);
        btnResolution540p.setOnClickListener(this);
        btnResolution720p = (TextView) bottomSettings.findViewById(R.id.rst_720p);
        btnResolution720p.setOnClickListener(this);
        btnResolution1080p = (TextView) bottomSettings.findViewById(R.id.rst_1080p);
        btnResolution1080p.setOnClickListener(this);
        btnResolution4k = (TextView) bottomSettings.findViewById(R.id.rst_4k);
        btnResolution4k.setOnClickListener(this);
        btnBitRateLow = (TextView) bottomSettings.findViewById(R.id.btn_bit_rate_low);
        btnBitRateLow.setOnClickListener(this);
        btnBitRateMedium = (TextView) bottomSettings.findViewById(R.id.btn_bit_rate_medium);
        btnBitRateMedium.setOnClickListener(this);
        btnBitRateHigh = (TextView) bottomSettings.findViewById(R.id.btn_bit_rate_high);
        btnBitRateHigh.setOnClickListener(this);
        btnFps25 = (TextView) bottomSettings.findViewById(R.id.btn_fbs_25);
        btnFps25.setOnClickListener(this);
        btnFps30 = (TextView) bottomSettings.findViewById(R.id.btn_fbs_30);
        btnFps30.setOnClickListener(this);
        btnFps60 = (TextView) bottomSettings.findViewById(R.id.btn_fbs_60);
        btnFps60.setOnClickListener(this);
        btnFps50 = (TextView) bottomSettings.findViewById(R.id.btn_fbs_50);
        btnFps50.setOnClickListener(this);
        btnScreen11 = (TextView) bottomSettings.findViewById(R.id.btn_screen_11);
        btnScreen11.setOnClickListener(this);
        btnScreen11 = (TextView) bottomSettings.findViewById(R.id.btn_screen_11);
        btnScreen11.setOnClickListener(this);
        btnScreen34 = (TextView) bottomSettings.findViewById(R.id.btn_screen_34);
        btnScreen34.setOnClickListener(this);
        btnScreen169 = (TextView) bottomSettings.findViewById(R.id.btn_screen_169);
        btnScreen169.setOnClickListener(this);

        // The hide view and the record button share the same onClick switch as the option buttons.
        View settingView = bottomSettings.findViewById(R.id.video_hide_settingsss);
        settingView.setOnClickListener(this);

        recordButton = (ImageView) ViewUtil.findChildView(bottomSettings, R.id.settings_video_recordsss);
        recordButton.setOnClickListener(this);
    }

    /**
     * Restores the bitrate, resolution, frame rate and ratio highlights from storage. The
     * highlight methods write their value back, so syncing re-stores the same choices, and
     * highlightFrameRate also sends the rate to the camera.
     */
    private void syncSettings() {
        switch (AppSettings.getVideoBitrate()) {
            case BITRATE_LOW:
                highlightBitRate(btnBitRateLow, BitRateMode.BITRATE_LOW);
                break;
            case BITRATE_MEDIUM:
                highlightBitRate(btnBitRateMedium, BitRateMode.BITRATE_MEDIUM);
                break;
            case BITRATE_HIGH:
                highlightBitRate(btnBitRateHigh, BitRateMode.BITRATE_HIGH);
                break;
        }
        updateResolutionButtons();
        flagEnabled = AppSettings.isSpeedPreview();

        updateFrameRateButtons();
        // The ratio comes from the shared preference key "frame_size" rather than VideoConfig, and
        // defaults to the 16:9 value when the key is absent.
        FrameRatio frameRatio = FrameRatio.fromValue(SharedPrefsUtils.getInt("frame_size", FrameRatio.FRAME_16_9.getValue()));
        // selectFrameRatio may drop this call inside its throttle window, and it calls
        // applyFrameSize only when the stored ratio differs from VideoConfig's current one.
        switch (frameRatio) {
            case FRAME_1_1:
                selectFrameRatio(btnScreen11, 1);
                break;
            case FRAME_4_3:
                selectFrameRatio(btnScreen34, 2);
                break;
            case FRAME_16_9:
                selectFrameRatio(btnScreen169, 3);
                break;
        }
    }

    private void updateFrameRateButtons() {
        // 50 and 60 start hidden, then appear only on the normal back camera below 4K when the
        // camera reports high frame rate support.
        btnFps50.setVisibility(View.GONE);
        btnFps60.setVisibility(View.GONE);
        // 50/60 fps are only offered on the normal back camera below 4K
        if (cameraView.getFacing()[0] == CameraFacing.BACK_NORMAL && AppSettings.getResolution() != ResolutionType.RESOLUTION_4K.getValue()) {
            btnFps60.setVisibility(cameraView.isHighFrameRateSupported() ? View.VISIBLE : View.GONE);
            btnFps50.setVisibility(cameraView.isHighFrameRateSupported() ? View.VISIBLE : View.GONE);
        }
        // Maps the stored rate to a visible button and falls back to 30 when that button is
        // hidden. Example: stored 60 on the front camera leaves 60 hidden, so 30 is highlighted,
        // stored and sent to the camera. A stored rate outside 25, 30, 50 and 60 highlights
        // nothing.
        switch (AppSettings.getPreviewFrameRate()) {
            case 60:
                if (btnFps60.getVisibility() != View.VISIBLE) {
                    highlightFrameRate(btnFps30, 30);
                } else {
                    highlightFrameRate(btnFps60, 60);
                }
                break;
            case 50:
                if (btnFps50.getVisibility() != View.VISIBLE) {
                    highlightFrameRate(btnFps30, 30);
                } else {
                    highlightFrameRate(btnFps50, 50);
                }
                break;
            case 30:
                highlightFrameRate(btnFps30, 30);
                break;
            case 25:
                if (btnFps25.getVisibility() != View.VISIBLE) {
                    highlightFrameRate(btnFps30, 30);
                } else {
                    highlightFrameRate(btnFps25, 25);
                }
            default:
                break;
        }
    }

    /**
     * Shows the video icon when idle and the end icon while recording, matching the state read
     * from RecordActivity.
     */
    public void updateRecordButton() {
        if (!((RecordActivity) activity).isRecording()) {
            recordButton.setImageResource(R.mipmap.btn_video);
        } else {
            recordButton.setImageResource(R.mipmap.btn_record_end);
        }
    }

    /**
     * The 4K button is visible and enabled only when the camera supports 4K, with the accent color
     * when 4K is stored. Otherwise it is disabled, colored white at the partial alpha given by the
     * 60 prefix of the ARGB string, and gone. The stored resolution is then highlighted.
     */
    public void updateResolutionButtons() {
        if (cameraView.is4KSupported()) {
            btnResolution4k.setEnabled(true);
            btnResolution4k.setVisibility(View.VISIBLE);
            if (AppSettings.getResolution() == ResolutionType.RESOLUTION_4K.getValue()) {
                btnResolution4k.setTextColor(Color.parseColor("#20D9FA"));
            } else {
                btnResolution4k.setTextColor(Color.parseColor("#ffffff"));
            }
        } else {
            btnResolution4k.setEnabled(false);
            btnResolution4k.setTextColor(Color.parseColor("#60ffffff"));
            btnResolution4k.setVisibility(View.GONE);
        }
        switch (ResolutionType.fromValue(AppSettings.getResolution())) {
            case RESOLUTION_540P:
                highlightResolution(btnResolution540p, ResolutionType.RESOLUTION_540P);
                break;
            case RESOLUTION_720P:
                highlightResolution(btnResolution720p, ResolutionType.RESOLUTION_720P);
                break;
            case RESOLUTION_1080P:
                highlightResolution(btnResolution1080p, ResolutionType.RESOLUTION_1080P);
                break;
            case RESOLUTION_4K:
                highlightResolution(btnResolution4k, ResolutionType.RESOLUTION_4K);
                break;
        }
    }

    /**
     * Starts the resolution sequence: controls off, ratio remembered, snapshot requested. It
     * continues through onResolutionSnapshot, showResolutionSnapshot, hideResolutionSnapshotLater
     * and onResolutionApplied, with each step scheduled by the one before it.
     */
    private void applyResolution(final ResolutionType type) {
        setControlsEnabled(false);
        frameRatio = VideoConfig.getFrameRatio();
        // cover the preview with a blurred snapshot while the camera is reconfigured
        cameraView.takeSnapshot(bitmap -> onResolutionSnapshot(type, bitmap));
    }

    private void onResolutionSnapshot(ResolutionType type, Bitmap bitmap) {
        // Moves onto the UI thread before touching views, since the snapshot result arrives
        // through a callback whose thread is not assumed here.
        activity.runOnUiThread(() -> showResolutionSnapshot(bitmap, type));
    }

    private void showResolutionSnapshot(Bitmap bitmap, ResolutionType type) {
        snapshotView.setImageBitmap(BitmapUtils.scaleAndBlurBitmap(activity, bitmap, 0.1f, 25));
        snapshotView.setVisibility(View.VISIBLE);
        // The overlay is already visible when the resolution is stored and the new preview size,
        // computed from the remembered ratio, is applied to the camera, so the change happens
        // behind the blurred still.
        AppSettings.setResolution(type.getValue());
        VideoConfig.applyVideoSize(cameraView, VideoConfig.getPreviewSize(frameRatio, type.getValue()), true);
        // Timeline: the overlay appears at once, the fade starts DELAY_MS later, and the controls
        // return after the duration that alphaAnimate reports.
        snapshotView.postDelayed(() -> hideResolutionSnapshotLater(), DELAY_MS);
    }

    private void hideResolutionSnapshotLater() {
        int duration = AnimationUtil.alphaAnimate(snapshotView, 1, 0, DELAY_MS);
        ViewUtil.getHandler().postDelayed(() -> onResolutionApplied(), duration);
    }

    /**
     * Frame rate buttons are refreshed because whether 50 and 60 are offered depends on the new
     * resolution, for example switching to 4K hides them.
     */
    private void onResolutionApplied() {
        setControlsEnabled(true);
        updateFrameRateButtons();
    }

    /**
     * The rate is stored and sent to the camera right away by highlightFrameRate. The snapshot
     * sequence that follows only provides the cover and the timed re-enable of the controls.
     */
    private void onFrameRateSelected(final TextView button, final int fps) {
        if (AppSettings.getPreviewFrameRate() == fps) {
            return;
        }
        setControlsEnabled(false);
        highlightFrameRate(button, fps);
        cameraView.takeSnapshot(bitmap -> onFrameRateSnapshot(bitmap));
    }

    private void onFrameRateSnapshot(Bitmap bitmap) {
        activity.runOnUiThread(() -> showFrameRateSnapshot(bitmap));
    }

    private void showFrameRateSnapshot(Bitmap bitmap) {
        snapshotView.setImageBitmap(BitmapUtils.scaleAndBlurBitmap(activity, bitmap, 0.1f, 25));
        snapshotView.setVisibility(View.VISIBLE);
        snapshotView.postDelayed(() -> hideFrameRateSnapshotLater(), DELAY_MS);
    }

    private void hideFrameRateSnapshotLater() {
        int duration = AnimationUtil.alphaAnimate(snapshotView, 1, 0, DELAY_MS);
        ViewUtil.getHandler().postDelayed(() -> onFrameRateApplied(), duration);
    }

    /**
     * No button refresh is needed here, because the frame rate buttons' visibility does not depend
     * on the chosen rate.
     */
    private void onFrameRateApplied() {
        setControlsEnabled(true);
    }

    /**
     * Resets every button to white and then marks the chosen one. The 4K button is reset only when
     * supported, so an unsupported 4K keeps the dimmed color from updateResolutionButtons. The
     * choice is also stored.
     */
    private void highlightResolution(TextView btnResolution, ResolutionType resolutionType) {
        btnResolution540p.setTextColor(Color.parseColor("#ffffff"));
        btnResolution720p.setTextColor(Color.parseColor("#ffffff"));
        btnResolution1080p.setTextColor(Color.parseColor("#ffffff"));
        if (cameraView.is4KSupported()) {
            btnResolution4k.setTextColor(Color.parseColor("#ffffff"));
        }
        btnResolution.setTextColor(Color.parseColor("#20D9FA"));
        AppSettings.setResolution(resolutionType.getValue());
    }

    /**
     * Resets all three bitrate buttons to white, marks the chosen one in the accent color and
     * stores the mode.
     */
    private void highlightBitRate(TextView btnBitRate, BitRateMode bitRateMode) {
        btnBitRateLow.setTextColor(Color.parseColor("#ffffff"));
        btnBitRateMedium.setTextColor(Color.parseColor("#ffffff"));
        btnBitRateHigh.setTextColor(Color.parseColor("#ffffff"));
        btnBitRate.setTextColor(Color.parseColor("#20D9FA"));
        AppSettings.setVideoBitrate(bitRateMode);
    }

    /**
     * Besides recoloring and storing, this sends the rate to the camera. The onClick callers check
     * that the camera is open first, but the sync and update paths call it directly.
     */
    private void highlightFrameRate(TextView btnFrameRate, int fps) {
        btnFps30.setTextColor(Color.parseColor("#ffffff"));
        btnFps60.setTextColor(Color.parseColor("#ffffff"));
        btnFps25.setTextColor(Color.parseColor("#ffffff"));
        btnFps50.setTextColor(Color.parseColor("#ffffff"));
        btnFrameRate.setTextColor(Color.parseColor("#20D9FA"));
        AppSettings.setPreviewFrameRate(fps);
        cameraView.setPreviewFrameRate(fps);
    }

    /**
     * A tap within the window reported by DateTimeUtils.isThrottledSecond(DELAY_MS) is dropped
     * before any recoloring. Otherwise the buttons are recolored, and
     * RecordActivity.applyFrameSize runs only when the ratio for the given int differs from
     * VideoConfig's current one.
     */
    private void selectFrameRatio(TextView textView, int ratio){
        if (DateTimeUtils.isThrottledSecond(DELAY_MS)) {
            return;
        }
        btnScreen11.setTextColor(Color.parseColor("#ffffff"));
        btnScreen34.setTextColor(Color.parseColor("#ffffff"));
        btnScreen169.setTextColor(Color.parseColor("#ffffff"));
        textView.setTextColor(Color.parseColor("#20D9FA"));
        VideoConfig.FrameRatio frameRatio = VideoConfig.FrameRatio.fromValue(ratio);
        if (frameRatio != VideoConfig.getFrameRatio()){
            ((RecordActivity) activity).applyFrameSize(ratio);
        }
    }

    /**
     * Same white-then-accent pattern as the other highlight methods, applied to the three option
     * texts.
     */
    private void highlightOption(TextView selectedText, float pan) {
        optionText1.setTextColor(Color.parseColor("#ffffff"));
        optionText2.setTextColor(Color.parseColor("#ffffff"));
        optionText3.setTextColor(Color.parseColor("#ffffff"));
        selectedText.setTextColor(Color.parseColor("#20D9FA"));
    }

    /**
     * Disables only the resolution, frame rate and record buttons during a snapshot sequence. The
     * bitrate and ratio buttons stay active because they do not reconfigure the camera through
     * this path.
     */
    private void setControlsEnabled(boolean enabled) {
        setViewEnabled(enabled, btnResolution540p);
        setViewEnabled(enabled, btnResolution720p);
        setViewEnabled(enabled, btnResolution1080p);
        setViewEnabled(enabled, btnResolution4k);
        setViewEnabled(enabled, btnFps25);
        setViewEnabled(enabled, btnFps30);
        setViewEnabled(enabled, btnFps50);
        setViewEnabled(enabled, btnFps60);
        setViewEnabled(enabled, recordButton);
    }

    /**
     * Dims the view to 40% alpha and turns off clicks when disabled, and restores full alpha and
     * clicks when enabled.
     */
    private void setViewEnabled(boolean enabled, View view) {
        view.setAlpha(enabled ? 1f : 0.4f);
        view.setEnabled(enabled);
    }
}
