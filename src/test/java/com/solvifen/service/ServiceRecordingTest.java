package com.solvifen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.recorder.Tone;
import com.solvifen.standin.StandInMediaProbe;
import com.solvifen.standin.StandInMic;
import com.solvifen.standin.StandInPhoneMic;
import com.solvifen.swiss.sdk.SDKHelper;
import com.torbelio.voice.mobile.base.api.ApiApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Recording through SWRecordService: from the device button (J3), a call (J4), the guards (J5). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApiApplication.class)
public class ServiceRecordingTest {
    private Application app;
    private StandInMic mic;
    private ServiceController<SWRecordService> service;

    @Before
    public void setUp() {
        SDKHelper.authState = 2;
        SDKHelper.authenticated = true;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StandInMediaProbe.install();
        StandInPhoneMic.install();
        mic = StandInMic.pair();
        mic.streamTone(440);
        service = Robolectric.buildService(SWRecordService.class).create().startCommand(0, 1);
        assertTrue(StandInMic.await(() -> "AudioWow".equals(SWRecordService.deviceName), 15000));
    }

    @After
    public void tearDown() {
        service.destroy();
        StandInMic.resetAll();
    }

    private void inBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void theButtonRecordsInTheBackgroundAndSavesTheFile() throws Exception {
        inBackground();
        mic.pressButton(StandInMic.RECORD_BUTTON);
        assertTrue(StandInMic.await(() -> RecorderManager.state == RecorderManager.State.START, 5000));
        long start = System.currentTimeMillis();
        int sent0 = mic.packetsSent();
        StandInMic.await(() -> false, 3000);
        System.out.println("flags " + SWRecordService.isRecordingInProgress + SWRecordService.isCalling + SWRecordService.isCallRecording + SWRecordService.isRecordingCall);
        mic.pressButton(StandInMic.RECORD_BUTTON);
        long seconds = System.currentTimeMillis() - start;
        System.out.println("packets " + (mic.packetsSent() - sent0));
        assertTrue(StandInMic.await(() -> SWRecordService.recorderManager.getFilePath().isEmpty(), 5000));
        List<FileBean> files = FileRecordManager.getInstance().getAllFiles();
        FileBean bean = files.get(0);
        System.out.println("row " + bean.getName() + " " + bean.getFilePath() + " " + bean.getCallRecords() + " ms " + seconds + " dur " + bean.getDuration());
        assertTrue(bean.getName().matches("\\d{8}_\\d{6}\\.aac"));
        byte[] pcm = Tone.decode(new File(bean.getFilePath()));
        System.out.println("pcm ms " + pcm.length / 192);
        assertEquals(440, Tone.frequency(pcm, 48000, 2), 10);
    }
}
