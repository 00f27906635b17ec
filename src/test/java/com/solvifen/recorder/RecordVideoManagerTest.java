package com.solvifen.recorder;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.solvifen.alaya.views.SoundDanceView;
import com.solvifen.audio.core.AudioRecorder;
import com.solvifen.standin.StandInCamera;
import com.solvifen.standin.StandInMic;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.sdk.SDKHelper;
import com.torbelio.cameraview.CameraController;
import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.VideoCapture;
import com.torbelio.cameraview.controls.CameraMode;
import com.torbelio.cameraview.engine.orchestrator.CameraState;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.record.RecordConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6: video recording on the stand-in camera with the stand-in device's audio, behind the licence
 * check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordVideoManagerTest {

    @After
    public void tearDown() throws Exception {
        StandInMic.resetAll();
        Field instance = DeviceConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void recordingFeedsTheDevicePcmAtTheChosenSizeAndBitrateAndStopEndsTheFile() {
        SDKHelper.authState = 2;
        SDKHelper.authenticated = true;
        Application app = RuntimeEnvironment.getApplication();
        RecordConfig.init(app, "app-key", "app-value");
        StandInMic mic = StandInMic.pair();
        DeviceConnector.getInstance().connect();
        await(() -> DeviceConnector.getInstance().isConnected(0));
        AudioRecorder.getInstance().prepare(null);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StandInCamera.install(activity);
        CameraView cameraView = new CameraView(activity);
        activity.setContentView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cameraView.setLifecycleOwner(activity);
        cameraView.setMode(CameraMode.VIDEO);
        cameraView.setVideoSize(new CameraSize(1080, 1920), false);
        cameraView.setOpenCamera(true);

        List<String> events = new CopyOnWriteArrayList<>();
        RecordVideoManager manager = new RecordVideoManager();
        manager.start2(activity, new RecordStateListener() {
            @Override
            public void onRecordingChanged(boolean jump) {
            }

            @Override
            public void onRecordStarted(boolean isConnect) {
                events.add("started");
            }

            @Override
            public void onRecordStopped(boolean isRunningBack) {
                events.add("stopped");
            }
        }, cameraView, new SoundDanceView(activity), new SoundDanceView(activity), () -> events.add("opened"));
        List<Integer> bitrates = new CopyOnWriteArrayList<>();
        List<VideoCapture> videos = new CopyOnWriteArrayList<>();
        cameraView.addCameraListener(new CameraController() {
            @Override
            public void onVideoBitrateChanged(int videoBitrate) {
                bitrates.add(videoBitrate);
            }

            @Override
            public void onVideoTaken(VideoCapture video) {
                videos.add(video);
            }
        });
        await(() -> events.contains("opened") && cameraView.getCameraEngine().getState() == CameraState.PREVIEW);

        mic.streamTone(440);
        assertTrue(manager.startRecording(6000000, new CameraSize(1080, 1920)));
        File file = new File(manager.getRecordFilePath());
        await(() -> events.contains("started") && cameraView.getTimeStamp() > 500);
        assertEquals(List.of(6000000), bitrates);

        manager.stop();
        await(() -> events.contains("stopped") && videos.size() == 1);
        assertEquals(file, videos.get(0).file);
        assertEquals(new CameraSize(1080, 1920), videos.get(0).size);
        // Robolectric's encoders pass the PCM through and its muxer writes it as it comes.
        byte[] recorded = readAll(file);
        System.out.println("DBG len " + recorded.length + " ts " + cameraView.getTimeStamp());
        assertTrue(recorded.length > 48000 * 4 / 2);
        assertEquals(440, Tone.frequency(recorded, 48000, 2), 10);
        cameraView.close();
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
