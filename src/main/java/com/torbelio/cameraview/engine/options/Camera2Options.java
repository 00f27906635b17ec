/*
 * Fills the inherited option collections and flags of one camera in the constructor. Each value is
 * read from the camera's characteristics through get, which falls back to a default when a key is
 * missing. Flash and HDR support only OFF, and white balance supports only AUTO, and only when the
 * camera lists it.
 */
package com.torbelio.cameraview.engine.options;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.torbelio.cameraview.CameraException;
import com.torbelio.cameraview.CameraOptions;
import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.WhiteBalance;
import com.torbelio.cameraview.size.CameraSize;

/**
 * The options of one Camera2 camera, read from its characteristics. Exposure correction is given
 * as the compensation steps divided by the step, the value the engine turns back into steps by
 * multiplying with the step. Sizes are those the preview
 * can be streamed at that the picture format also offers (all of them if it offers none listed),
 * turned to the view when flip is set.
 */
public class Camera2Options extends CameraOptions {

    public Camera2Options(@NonNull CameraManager manager, @NonNull String cameraId, boolean flip, int pictureFormat) {
        CameraCharacteristics characteristics;
        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            // A failure to read the characteristics is rethrown unchecked as a CameraException
            // with code 1.
            throw new CameraException(e, 1);
        }
        flashes.add(Flash.OFF);
        hdrs.add(Hdr.OFF);
        for (int mode : get(characteristics, CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[0])) {
            if (mode == CameraMetadata.CONTROL_AWB_MODE_AUTO) whiteBalances.add(WhiteBalance.AUTO);
        }
        // The fallback 1 means a camera reporting no maximum zoom counts as not zoomable; a
        // maximum of 4.0 counts as zoomable.
        zoomSupported = get(characteristics, CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f) > 1f;
        for (int mode : get(characteristics, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[0])) {
            if (mode == CameraMetadata.CONTROL_AF_MODE_AUTO) autoFocusSupported = true;
        }
        for (int mode : get(characteristics, CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[0])) {
            if (mode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) videoStabilizationSupported = true;
        }
        Range<Integer> evRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational evStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // Both values are needed, and a zero step is excluded so nothing is divided by zero; for a
        // range of -12..12 with a step of 1/6, min becomes -72 and max becomes 72.
        if (evRange != null && evStep != null && evStep.floatValue() != 0) {
            exposureCorrectionMinValue = evRange.getLower() / evStep.floatValue();
            exposureCorrectionMaxValue = evRange.getUpper() / evStep.floatValue();
        }
        Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges != null) {
            // Keeps the largest upper bound, starting from the inherited value: ranges [15,30] and
            // [30,60] give 60 when it starts lower.
            for (Range<Integer> range : fpsRanges) previewFrameRateMaxValue = Math.max(previewFrameRateMaxValue, range.getUpper());
        }
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            Size[] pictureSizes = map.getOutputSizes(pictureFormat);
            // A missing list for the picture format becomes empty, which below lets every preview
            // size through.
            List<Size> pictures = pictureSizes == null ? new ArrayList<Size>() : Arrays.asList(pictureSizes);
            for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                // With picture sizes listed, a preview size is kept only if the same size is
                // listed there; 1920x1080 stays only when the picture format offers 1920x1080.
                if (!pictures.isEmpty() && !pictures.contains(size)) continue;
                CameraSize cameraSize = new CameraSize(size.getWidth(), size.getHeight());
                supportedSizes.add(flip ? cameraSize.flip() : cameraSize);
            }
        }
    }

    /**
     * Returns the fallback when the characteristics do not contain the key.
     */
    private static <T> T get(CameraCharacteristics characteristics, CameraCharacteristics.Key<T> key, T fallback) {
        T value = characteristics.get(key);
        return value == null ? fallback : value;
    }
}
