/*
 * Holds a camera's supported flashes, white balances, HDR modes, sizes and ranges in protected
 * fields for the filling code to set; the methods only read them back.
 */
package com.torbelio.cameraview;

import com.torbelio.cameraview.controls.Flash;
import com.torbelio.cameraview.controls.Hdr;
import com.torbelio.cameraview.controls.WhiteBalance;
import com.torbelio.cameraview.size.CameraSize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What an opened camera supports. The engine's Camera2Options fills it in.
 */
public class CameraOptions {
    protected final Set<Flash> flashes = new HashSet<>();
    protected final Set<WhiteBalance> whiteBalances = new HashSet<>();
    protected final Set<Hdr> hdrs = new HashSet<>();
    protected final List<CameraSize> supportedSizes = new ArrayList<>();
    protected boolean zoomSupported;
    protected boolean autoFocusSupported;
    protected boolean videoStabilizationSupported;
    protected float exposureCorrectionMinValue;
    protected float exposureCorrectionMaxValue;
    protected int previewFrameRateMaxValue;

    /**
     * A value never added to its set reads as unsupported; the three supports overloads differ
     * only in which set they ask.
     */
    public boolean supports(Flash flash) {
        return flashes.contains(flash);
    }

    public boolean supports(WhiteBalance whiteBalance) {
        return whiteBalances.contains(whiteBalance);
    }

    public boolean supports(Hdr hdr) {
        return hdrs.contains(hdr);
    }

    /** Output sizes of the camera, in the view's orientation. */
    public List<CameraSize> getSupportedSizes() {
        // Hands out the live list, so a caller that edits it edits these options.
        return supportedSizes;
    }

    public boolean isZoomSupported() {
        return zoomSupported;
    }

    public boolean isAutoFocusSupported() {
        return autoFocusSupported;
    }

    public boolean isVideoStabilizationSupported() {
        return videoStabilizationSupported;
    }

    public boolean isExposureCorrectionSupported() {
        // Supported when either bound is nonzero; a range of 0 to 0, the unset default, reads as
        // unsupported.
        return exposureCorrectionMinValue != 0 || exposureCorrectionMaxValue != 0;
    }

    public float getExposureCorrectionMinValue() {
        return exposureCorrectionMinValue;
    }

    public float getExposureCorrectionMaxValue() {
        return exposureCorrectionMaxValue;
    }

    /** The highest frame rate the camera runs its preview at. */
    public int getPreviewFrameRateMaxValue() {
        // Stays 0 unless set, so a check such as at least 60 fails for a camera never filled in.
        return previewFrameRateMaxValue;
    }
}
