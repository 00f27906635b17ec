package com.torbelio.cameraview;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.solvifen.alaya.video.format.VideoConfig;
import com.solvifen.alaya.video.format.VideoConfig.FrameRatio;
import com.solvifen.alaya.video.format.VideoConfig.ResolutionType;
import com.solvifen.standin.StandInCamera;
import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.CameraMode;
import com.torbelio.cameraview.engine.CameraEngine;
import com.torbelio.cameraview.engine.offset.Reference;
import com.torbelio.cameraview.engine.orchestrator.CameraState;
import com.torbelio.cameraview.size.CameraSize;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
 * J7: the video page's CameraView on the stand-in cameras, opened as the record page opens it
 * (video mode, the frame ratio's size applied, camera wanted).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraViewTest {
    private FragmentActivity activity;
    private CameraView cameraView;
    private CameraEngine engine;
    private final List<CameraOptions> opened = new CopyOnWriteArrayList<>();
    private final List<PointF> focusStarts = new CopyOnWriteArrayList<>();
    private final List<Boolean> focusEnds = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StandInCamera.install(activity);
        cameraView = new CameraView(activity);
        activity.setContentView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        engine = cameraView.getCameraEngine();
        cameraView.addCameraListener(new CameraController() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                opened.add(options);
            }

            @Override
            public void onAutoFocusStart(PointF point) {
                focusStarts.add(point);
            }

            @Override
            public void onAutoFocusEnd(boolean successful, PointF point) {
                focusEnds.add(successful);
            }
        });
        cameraView.setLifecycleOwner(activity);
        cameraView.setMode(CameraMode.VIDEO);
        applyRatio(FrameRatio.FRAME_16_9);
        cameraView.setOpenCamera(true);
        awaitPreview(1);
    }

    @After
    public void tearDown() {
        cameraView.close();
        await(() -> engine.getState() == CameraState.OFF);
    }

    @Test
    public void opensTheCameraReportsItsOptionsAndFollowsFacingAndFrameRatio() {
        CameraOptions options = opened.get(0);
        assertTrue(cameraView.isOpened());
        assertTrue(options.getSupportedSizes().contains(new CameraSize(1080, 1920)));
        // Compensation -12..12 steps of 1/6 EV, given as steps divided by the step.
        assertEquals(-72f, options.getExposureCorrectionMinValue(), 0.001f);
        assertEquals(72f, options.getExposureCorrectionMaxValue(), 0.001f);
        assertTrue(cameraView.is4KSupported());
        assertTrue(cameraView.isHighFrameRateSupported());
        assertEquals(90, engine.getSensorOrientation());
        assertEquals(new CameraSize(1080, 1920), engine.getPreviewStreamSize(Reference.VIEW));

        cameraView.setFacing(new CameraFacing[]{CameraFacing.FRONT}, 0, true);
        awaitPreview(2);
        assertFalse(cameraView.isBackCamera());
        assertEquals(270, engine.getSensorOrientation());

        // As the record page changes the frame ratio: close, then apply the ratio's size.
        cameraView.close();
        applyRatio(FrameRatio.FRAME_4_3);
        awaitPreview(3);
        assertEquals(new CameraSize(1080, 1440), engine.getPreviewStreamSize(Reference.VIEW));
    }

    @Test
    public void aTapMetersThereASecondOnTheBoxLocksAThirdUnlocks() {
        Camera2Settings settings = Camera2Settings.getInstance(activity);
        tap(200, 300);
        await(() -> focusEnds.size() == 1);
        assertEquals(new PointF(200, 300), focusStarts.get(0));
        assertTrue(focusEnds.get(0));
        assertFalse(settings.isFocusLocked());

        drawFocusLayer();
        tap(200, 300);
        assertTrue(settings.isFocusLocked());
        assertFalse(engine.isAutoExposureEnabled());

        drawFocusLayer();
        tap(200, 300);
        assertFalse(settings.isFocusLocked());
        assertTrue(engine.isAutoExposureEnabled());
    }

    private void applyRatio(FrameRatio ratio) {
        VideoConfig.applyVideoSize(cameraView, VideoConfig.getPreviewSize(ratio, ResolutionType.RESOLUTION_1080P.getValue()), true);
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        cameraView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        cameraView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void drawFocusLayer() {
        cameraView.getFocusLayout().draw(new Canvas(Bitmap.createBitmap(cameraView.getWidth(), cameraView.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void awaitPreview(int opens) {
        await(() -> opened.size() == opens && engine.getState() == CameraState.PREVIEW && !engine.isChangingState());
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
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
