/*
 * Builds the settings page and routes each row tap to one action: an update-check dialog, a
 * SelectDialog, the auto-test page or the feedback web page. For each SelectDialog, the initial
 * selection and the callback translate between list positions and stored setting codes. onCreate
 * sets the layout before onRecordFinished wires the title bar and rows, because that lookup needs
 * the inflated views.
 */
package com.torbelio.voice.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torbelio.library.utils.AppSettings;
import com.torbelio.library.utils.TrackingReporter;
import com.torbelio.voice.mobile.base.BaseActivity;
import com.torbelio.voice.mobile.base.ViewUtil;
import com.torbelio.voice.mobile.widget.TitleBar;
import com.torbelio.voice.mobile.widget.dialog.SelectDialog;
import com.torbelio.voice.mobile.widget.dialog.UpdateDialog;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audiowow.R;

/**
 * Settings screen, opened from the record screen's top bar. One row for each part nothing else
 * reaches: the manual app and firmware update checks, the selector lists (device light, video
 * resolution, double-press action, audio format), the auto-test settings and the feedback page.
 */
public class ActSetting extends BaseActivity implements View.OnClickListener {
    /**
     * Each id here must exist in act_setting, or findViewById returns null and binding its
     * listener fails; a row left out of this array never receives taps.
     */
    private static final int[] ROWS = {R.id.setting_app_update, R.id.setting_firmware_update,
            R.id.setting_light, R.id.setting_resolution, R.id.setting_double_press,
            R.id.setting_audio_format, R.id.setting_auto_test, R.id.setting_feedback};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        onRecordFinished();
    }

    /**
     * This is also the base page hook, so any call to it rebuilds the title bar and binds the same
     * listener to every row again, which is harmless to repeat.
     */
    @Override
    public void onRecordFinished() {
        TitleBar titleBar = new TitleBar(this, findViewById(R.id.list_title_bar));
        titleBar.showBackButton();
        titleBar.setTitle(R.string.setting_title);
        for (int id : ROWS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_app_update:
                TrackingReporter.trackAppUpgradeManualCheck(thisActivity);
                // A fresh update dialog is built for each tap; checkUpdate(true) pairs with the
                // manual-check tracking event just before it.
                new UpdateDialog(thisActivity).setUpdateType(UpdateDialog.TYPE_APK).checkUpdate(true);
                break;
            case R.id.setting_firmware_update:
                TrackingReporter.trackOtaUpgradeManualCheck(thisActivity);
                // The firmware check is run for device index 0.
                new UpdateDialog(thisActivity).setUpdateType(UpdateDialog.TYPE_FIRMWARE).setDeviceIndex(0).checkUpdate(true);
                break;
            case R.id.setting_light:
                SelectDialog.show(thisActivity, getString(R.string.setting_light), SelectDialog.TYPE_LIGHT,
                        AppSettings.getLightState(), (position, label) -> AppSettings.setLightStateAll(position));
                break;
            case R.id.setting_resolution:
                // The list reads 540P, 720P, 1080P, 4K; the resolution codes are 3, 2, 1, 0.
                SelectDialog.show(thisActivity, getString(R.string.setting_resolution), SelectDialog.TYPE_RESOLUTION,
                        3 - AppSettings.getResolution(), (position, label) -> AppSettings.setResolution(3 - position));
                break;
            case R.id.setting_double_press:
                // The list reads camera, BGM, original vocal; the action codes are 2, 1, 0.
                SelectDialog.show(thisActivity, getString(R.string.setting_double_press), SelectDialog.TYPE_DOUBLE_PRESS,
                        2 - AppSettings.getDoubleClick(), (position, label) -> AppSettings.applyDoubleClickAll(2 - position));
                break;
            case R.id.setting_audio_format:
                SelectDialog.show(thisActivity, getString(R.string.setting_audio_format), SelectDialog.TYPE_AUDIO_FORMAT,
                        AppSettings.getAudioFormat().getValue(),
                        (position, label) -> AppSettings.setAudioFormat(VideoConfig.AudioType.fromValue(position)));
                break;
            case R.id.setting_auto_test:
                startActivity(new Intent(thisActivity, ActTestSetActivity.class));
                break;
            case R.id.setting_feedback:
                TrackingReporter.trackEnterFeedback(thisActivity);
                ViewUtil.openCommentWeb(thisActivity);
                break;
        }
    }
}
