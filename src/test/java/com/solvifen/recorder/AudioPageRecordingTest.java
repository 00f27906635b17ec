/*
 * Records from RecordActivity while the StandInMic connected by RecordTestApp streams a tone, with
 * SWRecordService started the same way. The first test cycles through AAC, WAV and MP3, and each
 * pass uses the previous file as a backing track. The second test starts a recording with the
 * device button while the app is reported cached, then opens the page and expects it to continue
 * into the same file. Private recorder state is read by reflection. Each saved file is decoded
 * with Tone and checked for length and 440 Hz pitch. tearDown undoes every static change made by
 * setUp and the tests, so tests do not leak into each other.
 */
package com.solvifen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.util.SharedPrefsUtils;
import com.solvifen.audiowow.R;
import com.solvifen.service.SWRecordService;
import com.solvifen.standin.StandInMediaProbe;
import com.solvifen.standin.StandInMic;
import com.solvifen.standin.StandInPhoneMic;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.torbelio.voice.mobile.ui.ActAudioPlayer;
import com.torbelio.voice.mobile.ui.RecordActivity;
import com.torbelio.voice.mobile.ui.RecordTestApp;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Recording on the audio page with the stand-in mic streaming a 440 Hz tone, and the page
 * taking over a recording the device started in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecordTestApp.class)
public class AudioPageRecordingTest {
    /**
     * Application from Robolectric, used for permissions and system services.
     */
    private Application app;
    /**
     * Mic connected in setUp; its packetsSent count measures how long it streamed.
     */
    private StandInMic mic;
    /**
     * Service started in setUp and destroyed in tearDown.
     */
    private ServiceController<SWRecordService> service;
    /**
     * Stays null until open() runs; tearDown only tears down a page that was built.
     */
    private ActivityController<RecordActivity> page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth, audio, storage and phone-state permissions up front so no
        // permission prompt blocks the page or the service.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // deviceName is static and keeps its value between tests in the same JVM, so it is reset
        // first.
        SWRecordService.deviceName = "";
        StandInMediaProbe.install();
        StandInPhoneMic.install();
        // The service is started before the mic connects, in the same order RecordTestApp uses
        // elsewhere.
        service = RecordTestApp.startRecordService();
        mic = RecordTestApp.connectMicStreamingTone();
    }

    @After
    public void tearDown() throws Exception {
        if (page != null) {
            // A page still recording is stopped through its recorder before the lifecycle
            // teardown, so nothing keeps writing after the test.
            if (page.get().isRecording()) recorder(page.get()).stop();
            page.pause().stop().destroy();
        }
        service.destroy();
        StandInMic.resetAll();
        // DeviceConnector keeps a private static instance; clearing it means the next test's
        // Application does not reuse the connector built against this one.
        Field instance = DeviceConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private RecordActivity open() {
        // setup() drives the activity through create, start and resume until it is visible, as a
        // user opening the page would.
        page = Robolectric.buildActivity(RecordActivity.class).setup();
        return page.get();
    }

    /**
     * Reads the page's private "recorder" field; the return type is inferred from the method's
     * declared type.
     */
    private static RecordAudioManager recorder(RecordActivity activity) {
        return ReflectionHelpers.getField(activity, "recorder");
    }

    /** The player of the backing track the recorder started, or null. */
    private static MediaPlayer backingTrack(RecordActivity activity) {
        // The recorder's "soundRecorder" may not exist yet, and then there is no player to return.
        Object soundRecorder = ReflectionHelpers.getField(recorder(activity), "soundRecorder");
        return soundRecorder == null ? null : ReflectionHelpers.getField(soundRecorder, "player");
    }

    /** Stops from the page; waits for the saved row and the audio player it opens. */
    private FileBean stopAndSave(RecordActivity activity) {
        // The same control both starts and stops a recording, so this tap stops it.
        activity.findViewById(R.id.ll_control_record).performClick();
        assertFalse(activity.isRecording());
        // A one-element array lets the lambda keep the intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] player = new Intent[1];
        assertTrue(StandInMic.await(() -> (player[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        assertEquals(ActAudioPlayer.class.getName(), player[0].getComponent().getClassName());
        // Rows list newest first by create time, so index 0 is the file just saved.
        return FileRecordManager.getInstance().getAllFiles().get(0);
    }

    /**
     * The file is as long as the page's clock counted when it was stopped, and its tone no longer
     * than the mic streamed it (20 ms a packet).
     */
    private static void assertHoldsTone(FileBean row, long clockMs, int streamed) throws Exception {
        // Decoded PCM is 48000 Hz × 2 channels × 2 bytes, which is 192000 bytes a second or 192
        // bytes a millisecond, so pcm.length / 192 is the file length in ms.
        byte[] pcm = Tone.decode(new File(row.getFilePath()));
        long ms = pcm.length / 192, sounding = Tone.soundMs(pcm, 48000, 2, 0);
        // the AAC encoder keeps its last frames; codecs pad their last frame
        assertTrue(ms + " ms, clock " + clockMs, ms >= clockMs - 150 && sounding <= streamed * 20 + 250);
        // Both channels must measure within 5 Hz of 440.
        assertEquals(440, Tone.frequency(pcm, 48000, 2, 0), 5);
        assertEquals(440, Tone.frequency(pcm, 48000, 2, 1), 5);
    }

    @Test
    public void theRecordButtonRecordsTheToneAsAacWavAndMp3WithTheBackingTrack() throws Exception {
        // One page serves all three formats, so each pass starts from the state the previous stop
        // left.
        RecordActivity activity = open();
        // Null on the first pass; after each pass it holds the file just saved, so the AAC file
        // backs the WAV recording and the WAV file backs the MP3.
        String backingTrack = null;
        // key_audio_format: 0 AAC, 1 WAV, 2 MP3
        String[] extensions = {".aac", ".wav", ".mp3"};
        for (int format = 0; format < 3; format++) {
            // The format is stored before the tap so the recording that follows picks it up.
            SharedPrefsUtils.set("key_audio_format", format);
            // Gives the recorder the previous recording's path, after which a backing-track player
            // is expected to start.
            if (backingTrack != null) recorder(activity).setFilePath(backingTrack);
            // The condition is never true, so this is a plain 600 ms wait, long enough to clear
            // the 500 ms tap guard.
            StandInMic.await(() -> false, 600); // the page ignores a tap within 500 ms of the last
            // Counted at the tap, so the countdown's packets are included and the upper bound in
            // assertHoldsTone stays generous.
            int clicked = mic.packetsSent();
            activity.findViewById(R.id.ll_control_record).performClick();
            // 3-2-1, then recording
            assertTrue(StandInMic.await(() -> BaseRecorderManager.recordingFlag
                    && ReflectionHelpers.<Integer>callInstanceMethod(activity.findViewById(R.id.aw_audio_wave), "getIndex") == 0, 10000));
            MediaPlayer track = null;
            if (backingTrack != null) {
                // Only passes with a backing track wait for its player, then check that it is
                // playing.
                assertTrue(StandInMic.await(() -> backingTrack(activity) != null, 3000));
                track = backingTrack(activity);
                assertTrue(track.isPlaying());
            }
            // Waits until the page's clock reaches at least 1200 ms; the clock is read again just
            // before the stop, because it may have moved on.
            assertTrue(StandInMic.await(() -> recorder(activity).getTotalTime() >= 1200, 30000));
            long clock = recorder(activity).getTotalTime();
            FileBean row = stopAndSave(activity);
            // Saved names are 8 digits, an underscore and 6 digits, with the extension for the
            // chosen format; the file on disk has the same name, and a page recording stores
            // call-record value 0.
            assertTrue(row.getName(), row.getName().matches("\\d{8}_\\d{6}\\" + extensions[format]));
            assertEquals(row.getName(), new File(row.getFilePath()).getName());
            assertEquals(0, row.getCallRecords());
            assertHoldsTone(row, clock, mic.packetsSent() - clicked);
            // the backing track stopped with the recording
            if (track != null) assertNull(backingTrack(activity));
            backingTrack = row.getFilePath();
        }
    }

    @Test
    public void thePageTakesOverARecordingTheDeviceStartedInTheBackground() throws Exception {
        // Reports this process with IMPORTANCE_CACHED, meaning no screen of the app is shown when
        // the device button is pressed.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        // The device button starts the service's own recording, which sets the static
        // RecorderManager.state to START.
        mic.pressButton(StandInMic.RECORD_BUTTON);
        assertTrue(StandInMic.await(() -> com.solvifen.service.RecorderManager.state
                == com.solvifen.service.RecorderManager.State.START, 5000));
        // The path the service writes to and the current row count, for comparison after the
        // handover.
        String file = SWRecordService.currentRecordFile.getFilePath();
        int rows = FileRecordManager.getInstance().getAllFiles().size();
        int first = mic.packetsSent();
        // At 20 ms per packet, 50 packets give the service about a second of audio before the page
        // opens.
        assertTrue(StandInMic.await(() -> mic.packetsSent() - first >= 50, 30000));

        // The user opens the app: the record page continues into the same file.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        RecordActivity activity = open();
        // The open page must pick up the recording on its own, write to the service's file and
        // leave the service's state no longer at START.
        assertTrue(StandInMic.await(() -> activity.isRecording(), 5000));
        assertEquals(file, recorder(activity).getRecordFilePath());
        assertFalse(com.solvifen.service.RecorderManager.State.START == com.solvifen.service.RecorderManager.state);
        // the page's clock goes on from the service's part
        long handedOver = recorder(activity).getTotalTime();
        // A clock above zero shows the page carried over the service's time instead of starting
        // from nothing.
        assertTrue(handedOver > 0);
        assertTrue(StandInMic.await(() -> recorder(activity).getTotalTime() >= handedOver + 1000, 30000));
        long clock = recorder(activity).getTotalTime();
        FileBean row = stopAndSave(activity);
        // Packets since the service started, covering both the service's part and the page's part.
        int packets = mic.packetsSent() - first;
        // The handover adds exactly one row, not one for each part.
        assertEquals(rows + 1, FileRecordManager.getInstance().getAllFiles().size());
        assertTrue(row.getName().matches("\\d{8}_\\d{6}\\.aac"));
        // at least the page's part (the service's may start with alignment silence AAC drops)
        assertHoldsTone(row, clock - handedOver, packets);
    }
}
