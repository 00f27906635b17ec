package com.solvifen.swiss.sdk.module.decode;

/**
 * Receives the firmware download position the device reports (DFU_DATA); negative values are
 * ResultCode bytes.
 */
public interface DecodeListener {
    void onDownloadPosition(long position);
}
