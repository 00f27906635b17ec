package com.solvifen.recorder;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.solvifen.alaya.views.SoundDanceView;
import com.solvifen.standin.StandInCamera;
import com.solvifen.swiss.sdk.SDKHelper;
import com.torbelio.cameraview.CameraController;
import com.torbelio.cameraview.CameraView;
import com.torbelio.cameraview.VideoCapture;
import com.torbelio.cameraview.controls.CameraMode;
import com.torbelio.cameraview.engine.orchestrator.CameraState;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.record.RecordConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6: video recording on the stand-in camera, behind the licence check. The PCM is handed to the
 * camera view as RecordVideoManager's audio listener hands on the device's PCM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordVideoManagerTest {

    @Test
    public void recordStartsTheRecorderAtTheChosenSizeAndBitrateFedPcmGoesInStopEndsTheFile() {
        SDKHelper.authState = 2;
        SDKHelper.authenticated = true;
        Application app = RuntimeEnvironment.getApplication();
        RecordConfig.init(app, "app-key", "app-value");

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

        assertTrue(manager.startRecording(6000000, new CameraSize(1080, 1920)));
        File file = new File(manager.getRecordFilePath());
        await(() -> events.contains("started"));
        assertEquals(List.of(6000000), bitrates);
        byte[] tone = Tone.pcm(440, 48000, 2, 1000);
        for (int i = 0; i < tone.length; i += 3840) {
            cameraView.feedAudioData(Arrays.copyOfRange(tone, i, i + 3840), 3840, false);
        }
        assertTrue(cameraView.getTimeStamp() >= 1000);

        manager.stop();
        await(() -> events.contains("stopped") && videos.size() == 1);
        assertEquals(file, videos.get(0).file);
        assertEquals(new CameraSize(1080, 1920), videos.get(0).size);
        // Robolectric's encoders pass the PCM through and its muxer writes it as it comes.
        byte[] recorded = readAll(file);
        assertEquals(tone.length, recorded.length);
        assertEquals(440, Tone.frequency(recorded, 48000, 2, 0), 5);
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
