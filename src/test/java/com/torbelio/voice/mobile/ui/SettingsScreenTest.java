/*
 * Opens the settings activity and clicks its rows in turn. The first two rows start other
 * activities, and each is checked through the next activity the shadow recorded. The four selector
 * rows go through pick, which opens the choice dialog, checks its first label and clicks a choice;
 * AppSettings then has to hold the stored value. The last step runs the manual update check with
 * no newer app known.
 */
package com.torbelio.voice.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audiowow.R;
import com.torbelio.library.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen's rows open what they name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class SettingsScreenTest {

    @Test
    public void eachRowOpensWhatItNames() {
        ActSetting setting = Robolectric.buildActivity(ActSetting.class).setup().get();

        setting.findViewById(R.id.setting_auto_test).performClick();
        // getNextStartedActivity takes the intent off the queue, so each check sees only the
        // activity started by the click just before it.
        assertEquals(ActTestSetActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.setting_feedback).performClick();
        assertEquals(ActCommentWeb.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        // each selector lists its choices and stores the one picked
        pick(setting, R.id.setting_light, R.string.str_light_twinkle, R.id.item_third);
        assertEquals(2, AppSettings.getLightState());
        pick(setting, R.id.setting_resolution, R.string.record_video_resolution_540P, R.id.item_first);
        // the app's default, 1080P, was the marked row
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.item_third).isSelected());
        assertEquals(VideoConfig.ResolutionType.RESOLUTION_540P.getValue(), AppSettings.getResolution());
        pick(setting, R.id.setting_double_press, R.string.switch_camera, R.id.item_first);
        assertEquals(2, AppSettings.getDoubleClick());
        // In the audio format dialog the first row reads AAC, so picking the second row stores
        // WAV.
        pick(setting, R.id.setting_audio_format, R.string.str_audio_type_aac, R.id.item_second);
        assertEquals(VideoConfig.AudioType.TYPE_WAV, AppSettings.getAudioFormat());

        // with no newer app known, the manual check says the app is up to date
        setting.findViewById(R.id.setting_app_update).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(R.string.str_app_versiong_lastest),
                ((TextView) dialog.findViewById(R.id.progress_message)).getText().toString());
    }

    /**
     * Clicks the row and takes the newest dialog as the one it opened. It checks that dialog's
     * first label and then clicks the given choice.
     */
    private static void pick(ActSetting setting, int row, int firstLabel, int choice) {
        setting.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(setting.getString(firstLabel), ((TextView) dialog.findViewById(R.id.item_first)).getText().toString());
        dialog.findViewById(choice).performClick();
    }
}
