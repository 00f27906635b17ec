/*
 * A single shared instance turns the library's control values into Camera2 constants for the
 * engine; most mappings return one fixed constant whatever the argument.
 */
package com.torbelio.cameraview.engine.mappers;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Pair;

import com.torbelio.cameraview.controls.CameraFacing;
import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.WhiteBalance;

import java.util.Collections;
import java.util.List;

/**
 * Maps the controls to Camera2 constants.
 */
public class Camera2Mapper {
    private static final Camera2Mapper INSTANCE = new Camera2Mapper();

    public static Camera2Mapper get() {
        return INSTANCE;
    }

    public int mapFacing(CameraFacing facing) {
        // Only FRONT gives the front lens; every other facing, such as BACK_NORMAL, maps to the
        // back lens.
        return facing == CameraFacing.FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
    }

    /** Pairs of (AE mode, flash mode), the first the camera lists being used. */
    public List<Pair<Integer, Integer>> mapFlash(Flash flash) {
        // One pair, AE on with flash off, for any flash value.
        return Collections.singletonList(new Pair<>(CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.FLASH_MODE_OFF));
    }

    public int mapWhiteBalance(WhiteBalance whiteBalance) {
        // AWB auto for any white balance.
        return CameraMetadata.CONTROL_AWB_MODE_AUTO;
    }

    public int mapHdr(Hdr hdr) {
        return CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
    }
}
