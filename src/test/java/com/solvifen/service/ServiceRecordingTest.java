/*
 * Records through SWRecordService while StandInMic streams a tone, with the service and mic
 * started as RecordTestApp does. Recordings are started by the device button, a double press, a
 * phone call and the record page; they are stopped by the button, the mic switching off, the call
 * ending or low storage. Each test waits on the static RecorderManager.state, lets packets stream,
 * then reads the newest database row. It checks the row's name and call-record value, and decodes
 * the file to check its length and pitch. showing() sets the process importance that decides
 * whether the app counts as in the foreground.
 */
package com.solvifen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.recorder.RecordAudioManager;
import com.solvifen.recorder.Tone;
import com.solvifen.standin.StandInMediaProbe;
import com.solvifen.standin.StandInMic;
import com.solvifen.standin.StandInPhoneMic;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.torbelio.record.R;
import com.torbelio.voice.mobile.ui.ActWorks;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.mobile.ui.RecordTestApp;
import com.torbelio.voice.mobile.ui.RecordingsListTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Recording through SWRecordService with the stand-in mic streaming a 440 Hz tone: from the device
 * button in the background, during a phone call, and its guards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class ServiceRecordingTest {
    private Application app;
    private StandInMic mic;
    private ServiceController<SWRecordService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted so the service can follow the call state in the call test.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // The static device name is reset, because a previous test in the same JVM may have set
        // it.
        SWRecordService.deviceName = "";
        StandInMediaProbe.install();
        StandInPhoneMic.install();
        // The service as the app starts it from its Application, then the mic is switched on.
        service = RecordTestApp.startRecordService();
        mic = RecordTestApp.connectMicStreamingTone();
    }

    @After
    public void tearDown() throws Exception {
        // A test that ends while still recording is stopped and waited on until saved, so the next
        // test does not start in the middle of a recording.
        if (recording()) {
            SWRecordService.toggleRecord();
            saved();
        }
        service.destroy();
        StandInMic.resetAll();
        // the SDK starts afresh with the next test's Application
        Field instance = DeviceConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Whether a screen of the app is shown, as the system reports it. */
    private void showing(boolean screen) {
        // Reports this process as the only one, with foreground importance when a screen is shown
        // and cached importance otherwise.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = screen ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private boolean recording() {
        // State is static on RecorderManager and shared with the service; START means a recording
        // is running.
        return RecorderManager.state == RecorderManager.State.START;
    }

    /** Waits until the service has saved the file it recorded; returns its database row. */
    private FileBean saved() {
        // Saved means the state has left START and the service's recorder has cleared its file
        // path; only then is the newest row read.
        assertTrue(StandInMic.await(() -> !recording() && SWRecordService.recorderManager.getFilePath().isEmpty(), 5000));
        return FileRecordManager.getInstance().getAllFiles().get(0);
    }

    /** Lets the recording run until the mic has streamed this many packets since it began. */
    private int recordWhileStreaming(int packets) {
        // Returns the number actually streamed, which can exceed the target because the condition
        // is polled.
        int first = mic.packetsSent();
        assertTrue(StandInMic.await(() -> mic.packetsSent() - first >= packets, 30000));
        return mic.packetsSent() - first;
    }

    /** The file holds the tone for as long as the mic streamed it (20 ms a packet). */
    private static void assertHoldsTone(FileBean row, int packets) throws Exception {
        byte[] pcm = Tone.decode(new File(row.getFilePath()));
        // The sounding part is measured on the left channel only.
        long ms = Tone.soundMs(pcm, 48000, 2, 0);
        // what was still on its way at the stop is not in the file; codecs pad their last frame
        assertTrue(ms + " ms", ms <= packets * 20 + 250 && ms >= packets * 10);
        // The duration stored in the row must be within 30 ms of the decoded length, which is
        // pcm.length / 192 ms.
        assertEquals(pcm.length / 192, row.getDuration(), 30);
        assertEquals(440, Tone.frequency(pcm, 48000, 2, 0), 5);
    }

    @Test
    public void theButtonRecordsInTheBackgroundAndSavesTheFileRenamed() throws Exception {
        // With no screen shown, the button press is handled by the service alone.
        showing(false);
        mic.pressButton(StandInMic.RECORD_BUTTON);
        assertTrue(StandInMic.await(this::recording, 5000));
        // the file the page would take over on resume
        assertTrue(SWRecordService.currentRecordFile.getFileName().matches("\\d{14}\\.aac"));
        int packets = recordWhileStreaming(75);
        // A second press of the same button stops the recording.
        mic.pressButton(StandInMic.RECORD_BUTTON);

        // While recording, the file is named with 14 digits; once saved, the row and the file on
        // disk take the 8_6-digit form.
        FileBean row = saved();
        assertTrue(row.getName().matches("\\d{8}_\\d{6}\\.aac"));
        assertEquals(row.getName(), new File(row.getFilePath()).getName());
        // A recording started by the button is not a call, so its call-record value is 0.
        assertEquals(0, row.getCallRecords());
        assertHoldsTone(row, packets);
    }

    @Test
    public void switchingTheMicOffMidRecordingSavesWhatWasRecorded() throws Exception {
        showing(false);
        mic.pressButton(StandInMic.RECORD_BUTTON);
        assertTrue(StandInMic.await(this::recording, 5000));
        int packets = recordWhileStreaming(50);
        // The mic switching off ends the recording, and what was captured up to then is still
        // saved.
        mic.switchOff();

        FileBean row = saved();
        assertTrue(row.getName().matches("\\d{8}_\\d{6}\\.aac"));
        assertHoldsTone(row, packets);
    }

    @Test
    public void twoMicsAreRecordedAsLeftAndRight() throws Exception {
        // The second mic shares the default name, streams 660 Hz and announces itself; it is ready
        // once the static deviceConnected[1] is true.
        StandInMic second = StandInMic.pair(StandInMic.DEFAULT_NAME, "00:11:22:33:44:02");
        second.streamTone(660);
        second.announce();
        assertTrue(StandInMic.await(() -> SWRecordService.deviceConnected[1], 15000));
        // Format 2 is stored, so the file is saved as MP3.
        SharedPrefsUtils.set("key_audio_format", 2);
        showing(false);
        mic.pressButton(StandInMic.RECORD_BUTTON);
        assertTrue(StandInMic.await(this::recording, 5000));
        int first = mic.packetsSent(), firstOfSecond = second.packetsSent();
        // Both mics must each stream 60 packets, so both channels hold enough tone to measure.
        assertTrue(StandInMic.await(() -> mic.packetsSent() - first >= 60
                && second.packetsSent() - firstOfSecond >= 60, 60000));
        mic.pressButton(StandInMic.RECORD_BUTTON);

        FileBean row = saved();
        assertTrue(row.getName().matches("\\d{8}_\\d{6}\\.mp3"));
        byte[] pcm = Tone.decode(new File(row.getFilePath()));
        // The first mic's 440 Hz must be on the left channel and the second mic's 660 Hz on the
        // right.
        assertEquals(440, Tone.frequency(pcm, 48000, 2, 0), 5);
        assertEquals(660, Tone.frequency(pcm, 48000, 2, 1), 5);
    }

    @Test
    public void aDoublePressReachesThePageOrRecordsWhenSetTo() {
        AtomicInteger pageHeard = new AtomicInteger();
        // The listener stands for the page; it counts the double presses that reach it.
        SWRecordService.setDoubleClickListener(pageHeard::incrementAndGet);
        // With the stored default and a screen not yet reported as hidden, the double press goes
        // to the listener and does not record.
        mic.pressButton(StandInMic.MFB_DOUBLE_PRESS);
        assertTrue(StandInMic.await(() -> pageHeard.get() == 1, 3000));
        assertTrue(!recording());

        showing(false);
        // After the app is marked as in the background and key_double_click is set to 3, the same
        // double press starts a recording and the listener count stays at 1.
        SharedPrefsUtils.set("key_double_click", 3);
        mic.pressButton(StandInMic.MFB_DOUBLE_PRESS);
        assertTrue(StandInMic.await(this::recording, 5000));
        assertEquals(1, pageHeard.get());
    }

    @Test
    public void aCallIsRecordedAndSavedAsACall() throws Exception {
        // Call recording is switched on and WAV (format 1) is chosen, so the off-hook state alone
        // starts the recording.
        SharedPrefsUtils.setBoolean("key_record_call", true);
        SharedPrefsUtils.set("key_audio_format", 1);
        showing(false);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(StandInMic.await(this::recording, 5000));
        int packets = recordWhileStreaming(75);
        // Returning to idle ends the call and the recording.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        FileBean row = saved();
        assertTrue(row.getName().matches("\\d{8}_\\d{6}\\.wav"));
        // The row stores the call state it was recorded in, CALL_STATE_OFFHOOK, where non-call
        // recordings store 0.
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, row.getCallRecords());
        assertHoldsTone(row, packets);

        // With the phone idle, a recording from the record page is no call.
        showing(true);
        // The page is opened with the app shown and the phone idle, to compare a page recording
        // with the call recording.
        ActivityController<RecordActivity> page = Robolectric.buildActivity(RecordActivity.class).setup();
        page.get().findViewById(R.id.ll_control_record).performClick();
        // 3-2-1, then a second of recording
        assertTrue(StandInMic.await(() -> ReflectionHelpers.<RecordAudioManager>getField(page.get(), "recorder")
                .getTotalTime() >= 1000, 30000));
        // The second tap stops the recording; the started player activity shows the save has
        // finished.
        page.get().findViewById(R.id.ll_control_record).performClick();
        assertTrue(StandInMic.await(() -> shadowOf(page.get()).getNextStartedActivity() != null, 10000));
        // The newest row is the page's recording, and it stores call-record value 0.
        assertEquals(0, FileRecordManager.getInstance().getAllFiles().get(0).getCallRecords());
        page.pause().stop().destroy();
        // With two rows saved, tapping title_right_tv leaves one name in the list, the call
        // recording's without its .wav extension.
        ActWorks works = Robolectric.buildActivity(ActWorks.class).setup().get();
        works.findViewById(R.id.title_right_tv).performClick();
        assertTrue(StandInMic.await(() -> RecordingsListTest.names(works).size() == 1, 15000));
        assertEquals(row.getName().replace(".wav", ""), RecordingsListTest.names(works).get(0));
    }

    @Test
    public void lowSpaceStopsTheRecordingAndLowBatteryBeepsWithTipsOnThePage() {
        showing(false);
        mic.pressButton(StandInMic.RECORD_BUTTON);
        assertTrue(StandInMic.await(this::recording, 5000));
        // The user opens the recordings list meanwhile.
        Robolectric.buildActivity(ActWorks.class).setup();
        showing(true);

        // The storage fills up; the next check (2 s after a start request) stops and saves.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(app.getCacheDir().getPath(), "gone"));
        // A start command with start id 2 sets off the space check that stops and saves the
        // recording.
        service.startCommand(0, 2);
        assertTrue(saved().getName().matches("\\d{8}_\\d{6}\\.aac"));
        // The low-space tip is the latest toast once the recording is saved.
        assertTrue(StandInMic.await(() -> app.getString(R.string.str_tip_usable_space_audio)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));

        // A battery at 15 % beeps, vibrates and shows its tip.
        mic.setBattery(15);
        assertTrue(StandInMic.await(() -> app.getString(R.string.str_tip_battary)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        SoundPool beeper = ReflectionHelpers.getField(service.get(), "soundPool");
        assertTrue(shadowOf(beeper).wasResourcePlayed(R.raw.beep));
    }
}
