package com.torbelio.voice.mobile.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.standin.StandInMic;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.torbelio.library.utils.AppSettings;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.mobile.ui.RecordTestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The device panels of the record screen, with the stand-in mic connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class SettingsPanelsTest {
    /** Commands and sub-commands as the mic reads them. */
    private static final int MIC_PARAM = 0x0C, SPK_PARAM = 0x0D, MONITOR = 0x0E, ANS_PARAM = 0x10,
            EFFECT_PARAM = 0x11, EXTEND_PARAM = 0x12;
    /**
     * Sub-command numbers repeat across commands (REVERB and ANS_LEVEL are both 0x01), so each one
     * is read only together with its command.
     */
    private static final int REVERB = 0x01, MUSIC_MIXER = 0x02, DSP_SIGFLOW = 0x05, SOUND_EFFECT = 0x06,
            ANS_LEVEL = 0x01, MONITOR_BOTH = 0x02, MONITOR_MUTE = 0x03, BAND3 = 12, BAND5 = 18, MIC_ACTIVE = 49,
            AUTO_SELECT = 50, LED_PATTERN = 0x00, DOUBLE_PRESS = 0x08, VOICE_PROMPT = 0x0A;
    /**
     * The values the mic is expected to hold after some of the controls.
     */
    private static final int DSP_DEVOCAL = 48, BOTH_MICS = 3, LED_TWINKLE = 2, PRESS_EVENT = 1;

    private ServiceController<SWRecordService> service;
    private StandInMic mic;
    private RecordActivity activity;
    /**
     * The first child of the record view pager, where the panels' views are looked up.
     */
    private View page;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.RECORD_AUDIO);
        // deviceName is a static of the service, so it is blanked before each test.
        SWRecordService.deviceName = "";
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        StandInMic.resetAll();
        Field instance = DeviceConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Opens the record screen, the service the app starts, and switches on a mic with this firmware. */
    private void connect(String firmware) {
        // The activity has to come first, because startRecordService expects the service start the
        // app has already asked for.
        activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        service = RecordTestApp.startRecordService();
        mic = StandInMic.pair().firmware(firmware);
        mic.announce();
        // The panel checks only make sense once the connector reports index 0 enabled.
        assertTrue(StandInMic.await(() -> DeviceConnector.getInstance().isEnabled(0), 15000));
        quiet();
        page = ((ViewPager) activity.findViewById(R.id.record_view_pager)).getChildAt(0);
    }

    /** Does what the user does and waits until the mic has taken what it was sent. */
    private void send(Runnable action) {
        // Counts the commands already received so the wait below ends on the first new one.
        int before = mic.received().size();
        action.run();
        // The result is not asserted: a control that sends nothing costs 3 s here and is then
        // caught by the setting checks.
        StandInMic.await(() -> mic.received().size() > before, 3000);
        quiet();
    }

    /** Waits until the mic has had no new command for half a second. */
    private void quiet() {
        // One-element arrays, so the lambda can update them between polls. last starts at -1, so
        // the first poll always records a start time.
        int[] last = {-1};
        long[] since = {0};
        StandInMic.await(() -> {
            int n = mic.received().size();
            if (n != last[0]) {
                last[0] = n;
                since[0] = System.currentTimeMillis();
            }
            // For example, if 5 commands are seen at t=0 and still 5 at t=501 ms, the wait ends.
            // Each new command restarts the count, and after 10 s the wait gives up without
            // failing.
            return System.currentTimeMillis() - since[0] > 500;
        }, 10000);
    }

    private View find(int id) {
        return page.findViewById(id);
    }

    @Test
    public void recordSettingsPanelSavesEachControlAndSendsItToTheDevice() {
        // 0.4.35 shows the monitor row; the third test shows 0.4.34 hides it.
        connect("0.4.35");
        open(R.id.ll_control_record_setting);
        assertEquals(View.VISIBLE, find(R.id.monitor_layout).getVisibility());

        // The test reads the current mix state first because the button toggles it. Turning mixing
        // on sends 100 and turning it off sends 0.
        boolean mix = AppSettings.isMixOn();
        send(() -> find(R.id.btn_mix).performClick());
        assertEquals(!mix, AppSettings.isMixOn());
        assertEquals(Integer.valueOf(mix ? 0 : 100), mic.setting(EFFECT_PARAM, MUSIC_MIXER));

        send(() -> find(R.id.btn_original).performClick());
        assertTrue(AppSettings.isDevocal());
        assertEquals(Integer.valueOf(DSP_DEVOCAL), mic.setting(EFFECT_PARAM, DSP_SIGFLOW));

        send(() -> find(R.id.btn_external_mic).performClick());
        assertTrue(AppSettings.isHeadsetOpen(0));
        assertEquals(Integer.valueOf(BOTH_MICS), mic.setting(MIC_PARAM, MIC_ACTIVE));

        send(() -> find(R.id.btn_wow_monitor).performClick());
        // Switching the monitor off sets MONITOR_MUTE to 1 on the mic.
        assertEquals(false, AppSettings.isMonitorSwitch(0));
        assertEquals(Integer.valueOf(1), mic.setting(MONITOR, MONITOR_MUTE));

        // A monitor level of 35 is stored as audio param (1, 0) and sent unchanged as
        // MONITOR_BOTH.
        send(() -> seek(R.id.monitor_seekbar, 35));
        assertEquals(35, AppSettings.getAudioParam(1, 0));
        assertEquals(Integer.valueOf(35), mic.setting(MONITOR, MONITOR_BOTH));

        // Not wrapped in send, because this bar sets the system music volume rather than a mic
        // setting. With a maximum of 15, 50% gives ceil(7.5) = 8.
        seek(R.id.music_seekbar, 50);
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals((int) Math.ceil(50f * max / 100), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The discs: a tap at the lower right is the last stop (3), at the bottom also 3.
        send(() -> tap(find(R.id.disc_reverb), 1f, 1f));
        assertEquals(3, AppSettings.getAudioParam(2, 0));
        // Reverb stop 3 reaches the mic as 100, while the noise disc's stop 3 is sent as ANS level
        // 3.
        assertEquals(Integer.valueOf(100), mic.setting(EFFECT_PARAM, REVERB));
        send(() -> tap(find(R.id.disc_noise), 0.5f, 1f));
        assertEquals(3, AppSettings.getAudioParam(3, 0));
        assertEquals(Integer.valueOf(3), mic.setting(ANS_PARAM, ANS_LEVEL));

        // On the tab open by default, list position 2 is stored as sound effect 2.
        send(() -> effect(2));
        assertEquals(2, AppSettings.getSoundEffect(0));
        assertEquals(Integer.valueOf(2), mic.setting(EFFECT_PARAM, SOUND_EFFECT));

        // Mic EQ tab: list position 2 is preset 3 (treble: band 5 at +12); reset goes back to flat.
        TabLayout tabs = (TabLayout) find(R.id.audio_setting_tab);
        tabs.getTabAt(0).select();
        send(() -> effect(2));
        assertEquals(3, AppSettings.getMicEq(0));
        assertEquals(Integer.valueOf(12), mic.setting(MIC_PARAM, BAND5));
        // Several bound pages can hold a reset button, so the one taken is the first that has a
        // click listener.
        send(() -> onPages(R.id.reset_btn, View::hasOnClickListeners).performClick());
        assertEquals(0, AppSettings.getMicEq(0));
        assertEquals(Integer.valueOf(0), mic.setting(MIC_PARAM, BAND5));

        // Headset EQ tab: position 3 is preset 4 (warm: band 3 +6, band 5 +5).
        tabs.getTabAt(2).select();
        send(() -> effect(3));
        assertEquals(4, AppSettings.getHeadsetEq(0));
        assertEquals(Integer.valueOf(6), mic.setting(SPK_PARAM, BAND3));
        assertEquals(Integer.valueOf(5), mic.setting(SPK_PARAM, BAND5));
    }

    @Test
    public void videoSettingsPanelSavesEachControlAndSendsItToTheDevice() {
        connect("0.4.35");
        // This button opens the video settings panel, whose hardware section must be visible.
        open(R.id.ll_audio_set);
        assertEquals(View.VISIBLE, find(R.id.audio_hardware_setting).getVisibility());

        send(() -> find(R.id.audio_format_wav).performClick());
        assertEquals(VideoConfig.AudioType.TYPE_WAV, AppSettings.getAudioFormat());
        send(() -> find(R.id.led_blink).performClick());
        assertEquals(0, AppSettings.getLightState());
        // The stored light state (0) differs from the value sent to the mic (LED_TWINKLE).
        assertEquals(Integer.valueOf(LED_TWINKLE), mic.setting(EXTEND_PARAM, LED_PATTERN));
        send(() -> find(R.id.double_select_add).performClick());
        assertEquals(2, AppSettings.getDoubleClick());
        assertEquals(Integer.valueOf(PRESS_EVENT), mic.setting(EXTEND_PARAM, DOUBLE_PRESS));
        // The tone goes with the voice effect (0) in the high byte.
        send(() -> find(R.id.up).performClick());
        assertEquals(1, AppSettings.getUpAndDown());
        // 1 << 8 is 256: tone 1 in the high byte and voice effect 0 in the low byte.
        assertEquals(Integer.valueOf(1 << 8), mic.setting(EFFECT_PARAM, SOUND_EFFECT));
        send(() -> find(R.id.btn_record_call).performClick());
        assertTrue(AppSettings.isRecordCall());
        send(() -> find(R.id.btn_beep).performClick());
        assertEquals(false, AppSettings.isBeepEnabled());
        assertEquals(Integer.valueOf(0), mic.setting(EXTEND_PARAM, VOICE_PROMPT));
        // btn_devocal switches auto check on, which reaches the mic as AUTO_SELECT 1.
        send(() -> find(R.id.btn_devocal).performClick());
        assertTrue(AppSettings.isAutoCheck());
        assertEquals(Integer.valueOf(1), mic.setting(MIC_PARAM, AUTO_SELECT));
    }

    @Test
    public void monitorRowNeedsFirmwareAbove0434AndMusicVolumeFollowsTheSystem() {
        // With 0.4.34 the monitor row is hidden.
        connect("0.4.34");
        open(R.id.ll_control_record_setting);
        assertEquals(View.GONE, find(R.id.monitor_layout).getVisibility());

        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is set directly and the volume-changed broadcast is sent by hand; idling the
        // main looper then delivers it to the panel.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idle();
        // Integer maths: with a maximum of 15, volume 3 gives 300 / 15 = 20.
        assertEquals(3 * 100 / max, ((SeekBar) find(R.id.music_seekbar)).getProgress());
    }

    private void open(int button) {
        // After the click the test lets one second of main-looper time pass, checks that the
        // bottom settings are showing, then waits for the mic to go quiet, since opening a panel
        // can itself send commands.
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, find(R.id.video_bottom_settings).getVisibility());
        quiet();
    }

    /** Moves a seek bar and lets go of it. */
    private void seek(int id, int progress) {
        // setProgress from code does not end a touch, so onStopTrackingTouch is called directly,
        // as letting go of the bar would.
        SeekBar bar = (SeekBar) find(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * The view with this id on the settings tab pages that the panel has bound (it binds the pages
     * of the selected tab, and all pages share the effect list's adapter).
     */
    private View onPages(int id, java.util.function.Predicate<View> bound) {
        // One second of looper time lets the pager bind the pages of the selected tab before they
        // are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager pager = (ViewPager) find(R.id.audio_setting_view);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i).findViewById(id);
            if (view != null && bound.test(view)) {
                return view;
            }
        }
        // Fails when no bound page has the view, rather than returning null.
        throw new AssertionError("not on the settings pages: " + id);
    }

    /** Taps an entry of the effect list. */
    private void effect(int position) {
        // Because the pages share the effect list's adapter, the list chosen is the one that
        // already has a holder at this position, meaning it is laid out.
        RecyclerView list = (RecyclerView) onPages(R.id.effect_list,
                v -> ((RecyclerView) v).findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** A tap on the disc at (x, y) in fractions of its size, then the draw that reports it. */
    private static void tap(View disc, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Fractions of the disc's size: (1, 1) is the lower right corner and (0.5, 1) the middle
        // of the bottom edge.
        float px = disc.getWidth() * x, py = disc.getHeight() * y;
        disc.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        disc.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        // The disc reports a tap when it is drawn. The bitmap is at least 1x1 because
        // Bitmap.createBitmap rejects a zero width or height.
        disc.draw(new Canvas(Bitmap.createBitmap(Math.max(1, disc.getWidth()), Math.max(1, disc.getHeight()), Bitmap.Config.ARGB_8888)));
    }
}
