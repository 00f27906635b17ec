/*
 * Both cameras get the same characteristics except facing and sensor orientation (270 front, 90
 * back), and every listed size is offered in both formats at the same minimum frame duration of
 * 33333333 ns, about 30 frames a second.
 */
package com.solvifen.standin;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.SizeF;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's cameras: a back camera "0" and a front camera "1" added to
 * Robolectric's ShadowCameraManager with the characteristics a Camera2 app reads (facing, sensor
 * orientation and size, focus and exposure modes, exposure range, frame rates 15-30 and 30-60,
 * digital zoom, stream sizes up to 3840x2160 for preview and JPEG). With the other stand-in
 * shadows, an opened camera delivers frames and capture results at 30 per second.
 */
public class StandInCamera {
    private static final int[][] SIZES = {{3840, 2160}, {1920, 1080}, {1440, 1080}, {1280, 720},
            {1080, 1080}, {960, 720}, {960, 540}, {720, 720}, {540, 540}};

    public static void install(Context context) {
        ShadowCameraManager manager = shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
        manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK));
        manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT));
    }

    private static CameraCharacteristics characteristics(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, facing);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_FRONT ? 270 : 90);
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        c.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        c.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.2f});
        c.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3, 4});
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1});
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{1});
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{0, 1});
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{0});
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 60)});
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        c.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0});
        c.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 0);
        StreamConfiguration[] configurations = new StreamConfiguration[SIZES.length * 2];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[SIZES.length * 2];
        for (int i = 0; i < SIZES.length; i++) {
            // 0x22 is the format of preview surfaces, 0x21 JPEG (BLOB).
            for (int f = 0; f < 2; f++) {
                int format = f == 0 ? 0x22 : 0x21;
                configurations[i * 2 + f] = new StreamConfiguration(format, SIZES[i][0], SIZES[i][1], false);
                durations[i * 2 + f] = new StreamConfigurationDuration(format, SIZES[i][0], SIZES[i][1], 33333333L);
            }
        }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configurations,
                durations, durations, null, null, null, null, null, null, null, null, null, null, null, null, null, null, true));
        return characteristics;
    }
}
