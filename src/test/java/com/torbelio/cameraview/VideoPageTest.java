package com.torbelio.cameraview;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.solvifen.alaya.bean.FileBean;
import com.solvifen.alaya.database.FileRecordManager;
import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.audiowow.R;
import com.solvifen.recorder.Tone;
import com.solvifen.service.SWRecordService;
import com.solvifen.standin.StandInCamera;
import com.solvifen.standin.StandInMic;
import com.solvifen.standin.StandInPhoneMic;
import com.solvifen.swiss.dsp.DeviceConnector;
import com.solvifen.swiss.sdk.SDKHelper;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.engine.CameraEngine;
import com.torbelio.cameraview.engine.offset.Reference;
import com.torbelio.cameraview.engine.orchestrator.CameraState;
import com.torbelio.cameraview.size.CameraSize;
import com.torbelio.library.utils.AppSettings;
import com.torbelio.voice.KsongApplication;
import com.torbelio.voice.mobile.ui.ActVideoPlayer;
import com.torbelio.voice.mobile.ui.RecordActivity;

import org.junit.After;
import org.junit.Before;
import com.solvifen.standin.StandInMediaStore;
import com.torbelio.voice.mobile.ui.RecordTestApp;
import android.provider.MediaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording video and the camera controls on the record screen's video page, with the stand-in
 * cameras, behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VideoPageTest.App.class)
public class VideoPageTest {

    /** The app as the manifest names it, put behind the licence check. */
    public static class App extends KsongApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate() so any licence-gated call the application makes while
            // starting passes.
            SDKHelper.authState = 2;
            SDKHelper.authenticated = true;
            super.onCreate();
        }
    }

    private RecordActivity activity;
    private CameraView cameraView;
    /**
     * The CameraView's engine, whose state, preview size, frame rate and sensor orientation the
     * tests read directly.
     */
    private CameraEngine engine;
    /**
     * Set only by the record test; otherwise null, which tearDown checks.
     */
    private ServiceController<SWRecordService> service;
    private StandInMic mic;

    @Before
    public void openTheVideoPage() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera and microphone permissions are granted before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        StandInMediaStore.install();
        activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        StandInCamera.install(activity);
        TabLayout tabs = activity.findViewById(R.id.record_bottom_tab);
        // Clicks the text inside tab 1's custom view, the way a user switches to the video page.
        tabs.getTabAt(1).getCustomView().findViewById(R.id.item_record_bottom_tv).performClick();
        cameraView = activity.findViewById(R.id.gl_surface_view);
        engine = cameraView.getCameraEngine();
        // Tests start only once the engine is previewing and no state change is under way.
        awaitPreview();
    }

    @Test
    public void aLevelMeterLaidOutUnderThreePixelsHighStillMeasures() {
        View meter = activity.findViewById(R.id.audio_record_volume_left);
        // Exactly 40 × 2: the meter must keep the 2 px it is given.
        meter.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2, View.MeasureSpec.EXACTLY));
        assertEquals(2, meter.getMeasuredHeight());
    }

    @Test
    public void theCameraOpensWithItsOptionsAndTheSwitchTurnsItAround() {
        CameraOptions options = cameraView.getCameraOptions();
        assertTrue(options.getSupportedSizes().contains(new CameraSize(1080, 1920)));
        assertTrue(options.isZoomSupported());
        assertTrue(cameraView.is4KSupported());
        assertEquals(CameraFacing.BACK_NORMAL, cameraView.getFacing()[0]);
        assertEquals(90, engine.getSensorOrientation());
        assertEquals(new CameraSize(1080, 1920), engine.getPreviewStreamSize(Reference.VIEW));

        // Waits out the screen's one-second click filter before the switch.
        pause();
        activity.findViewById(R.id.ll_control_camera_switch).performClick();
        // Both the facing and the engine's orientation must change, so the engine has reopened on
        // the other camera.
        await(() -> cameraView.getFacing()[0] == CameraFacing.FRONT && engine.getSensorOrientation() == 270);
        awaitPreview();
    }

    @Test
    public void thePanelsChoicesAreSavedAndReachTheCamera() {
        pause();
        activity.findViewById(R.id.ll_video_set).performClick();
        // The panel is looked up from the CameraView's parent.
        View panel = ((View) cameraView.getParent()).findViewById(R.id.video_bottom_settings);
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.findViewById(R.id.rst_720p).performClick();
        // Choosing 720p reopens the preview at 720 × 1280, and the choice is written to
        // AppSettings.
        await(() -> new CameraSize(720, 1280).equals(engine.getPreviewStreamSize(Reference.VIEW)));
        awaitPreview();
        assertEquals(VideoConfig.ResolutionType.RESOLUTION_720P.getValue(), AppSettings.getResolution());

        panel.findViewById(R.id.btn_bit_rate_low).performClick();
        assertEquals(AppSettings.BitRateMode.BITRATE_LOW, AppSettings.getVideoBitrate());

        // Advances the main looper's clock by 2 s of simulated time, unlike pause(), which waits
        // in real time.
        idle(2000);
        panel.findViewById(R.id.btn_fbs_25).performClick();
        assertEquals(25, AppSettings.getPreviewFrameRate());
        // The frame rate reaches the engine as well as the setting.
        assertEquals(25f, engine.getPreviewFrameRate(), 0f);

        // Another real-time pause before the ratio click.
        pause();
        panel.findViewById(R.id.btn_screen_11).performClick();
        // A 1:1 ratio at the 720p chosen above gives a square 720 × 720 preview.
        await(() -> new CameraSize(720, 720).equals(engine.getPreviewStreamSize(Reference.VIEW)));
        awaitPreview();
        assertEquals(VideoConfig.FrameRatio.FRAME_1_1, VideoConfig.getFrameRatio());
    }

    @Test
    public void recordFeedsTheDevicesToneToTheRecorderAtTheChosenSizeAndBitrateStopSavesTheRowAndOpensThePlayer() throws Exception {
        // The player reads the recording's duration through MediaPlayer: the stand-in file's PCM bytes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) (new File((String) ReflectionHelpers.getField(source, "dataSource")).length() * 1000 / 192000), 0));
        connectMicStreamingTone();
        List<Integer> bitrates = new CopyOnWriteArrayList<>();
        List<VideoCapture> videos = new CopyOnWriteArrayList<>();
        // Collects bitrate changes and finished videos from the recorder.
        CameraController listener = new CameraController() {
            @Override
            public void onVideoBitrateChanged(int videoBitrate) {
                bitrates.add(videoBitrate);
            }

            @Override
            public void onVideoTaken(VideoCapture video) {
                videos.add(video);
            }
        };
        pause();
        activity.findViewById(R.id.ll_control_record).performClick();
        // The record button makes a new recorder, which drops the listeners it finds.
        cameraView.addCameraListener(listener);
        // Exactly one bitrate report, equal to AppSettings' bitrate for 1080p; this test picks no
        // resolution first.
        await(() -> activity.isRecording() && bitrates.size() == 1);
        assertEquals(AppSettings.getBitrateForResolution(VideoConfig.ResolutionType.RESOLUTION_1080P), (int) bitrates.get(0));
        // Counted from the packets sent when recording starts, so the await sees only packets
        // streamed while recording.
        int first = mic.packetsSent();
        await(() -> mic.packetsSent() - first >= 75);

        // A second click on the same button stops recording; more than a second has passed, so the
        // screen does not drop it.
        activity.findViewById(R.id.ll_control_record).performClick();
        await(() -> videos.size() == 1 && !activity.isRecording());
        assertEquals(new CameraSize(1080, 1920), videos.get(0).size);
        // Stopping opens the video player.
        Intent player = awaitStartedActivity();
        assertEquals(ActVideoPlayer.class.getName(), player.getComponent().getClassName());
        List<FileBean> rows = FileRecordManager.getInstance().getAllFiles();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).isVideo());
        // The saved name is 8 digits, an underscore and 6 digits, with .mp4.
        assertTrue(rows.get(0).getFilePath().matches(".*/\\d{8}_\\d{6}\\.mp4"));
        assertEquals("video/mp4", StandInMediaStore.ROWS.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Robolectric's encoders pass the PCM through and its muxer writes it as it comes: the
        // device's tone (75 packets of 20 ms streamed while recording) is what the recorder was fed.
        byte[] recorded = Files.readAllBytes(new File(rows.get(0).getFilePath()).toPath());
        // At least 1000 ms of sound at 48000 Hz stereo, and 440 Hz within 5 Hz on channel 0 and on
        // channel 1.
        assertTrue(Tone.soundMs(recorded, 48000, 2, 0) >= 1000);
        assertEquals(440, Tone.frequency(recorded, 48000, 2, 0), 5);
        assertEquals(440, Tone.frequency(recorded, 48000, 2, 1), 5);
    }

    /** The service as the app starts it, and the paired mic streaming a 440 Hz tone, connected. */
    private void connectMicStreamingTone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        StandInPhoneMic.install();
        // Emptied first so the await below passes only once the service reports the mic's name.
        SWRecordService.deviceName = "";
        // Started the way the app starts it, and kept in the field for tearDown.
        service = RecordTestApp.startRecordService();
        mic = StandInMic.pair();
        mic.streamTone(440);
        mic.announce();
        await(() -> StandInMic.DEFAULT_NAME.equals(SWRecordService.deviceName));
    }

    /** The app's device link belongs to this test's Application: the next test makes its own. */
    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        StandInMic.resetAll();
        Field instance = DeviceConnector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void aTapMetersThereASecondOnTheBoxLocksAThirdUnlocks() {
        List<PointF> focusStarts = new CopyOnWriteArrayList<>();
        List<Boolean> focusEnds = new CopyOnWriteArrayList<>();
        cameraView.addCameraListener(new CameraController() {
            @Override
            public void onAutoFocusStart(PointF point) {
                focusStarts.add(point);
            }

            @Override
            public void onAutoFocusEnd(boolean successful, PointF point) {
                focusEnds.add(successful);
            }
        });
        // Focus lock state is read from the settings instance for this activity.
        Camera2Settings settings = Camera2Settings.getInstance(activity);
        // First tap: autofocus runs at the tapped point and succeeds, and focus stays unlocked.
        tap(200, 300);
        await(() -> focusEnds.size() == 1);
        assertEquals(new PointF(200, 300), focusStarts.get(0));
        assertTrue(focusEnds.get(0));
        assertFalse(settings.isFocusLocked());

        // Drawing the focus layer places the box, so the second tap at the same point lands on it
        // and locks focus and exposure.
        drawFocusLayer();
        tap(200, 300);
        assertTrue(settings.isFocusLocked());
        assertFalse(engine.isAutoExposureEnabled());

        // A third tap on the redrawn box unlocks both again.
        drawFocusLayer();
        tap(200, 300);
        assertFalse(settings.isFocusLocked());
        assertTrue(engine.isAutoExposureEnabled());
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart: a tap with no movement.
        cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the focus box, which places it where the next tap is tested against. */
    private void drawFocusLayer() {
        cameraView.getFocusLayout().draw(new Canvas(Bitmap.createBitmap(cameraView.getWidth(), cameraView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Clicks closer than a second apart are thrown away by the screen (real time). */
    private static void pause() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Intent awaitStartedActivity() {
        // A one-slot array lets the lambda keep the intent it polled; getNextStartedActivity()
        // removes each intent it returns, so it must be kept on the first hit.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void idle(long ms) {
        // Runs main-looper tasks due within the next ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void awaitPreview() {
        // PREVIEW alone is not enough, since the engine may still be in a state change.
        await(() -> engine.getState() == CameraState.PREVIEW && !engine.isChangingState());
    }

    private static void await(BooleanSupplier condition) {
        // 20 s of real time; each round advances the looper 10 ms and sleeps 10 ms so background
        // threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
