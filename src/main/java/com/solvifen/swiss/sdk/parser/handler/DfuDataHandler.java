/*
 * Reads the 4-byte big-endian download position at offsets 17–20 and passes it to the listener
 * when one is set. It always returns null. A packet too short for offset 20 reports 0, because
 * readBigEndian returns 0 for out-of-range indexes.
 */
package com.solvifen.swiss.sdk.parser.handler;

import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.module.decode.DecodeListener;
import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;

public class DfuDataHandler implements FrameHandler {

    private DecodeListener listener;

    public DfuDataHandler(DecodeListener listener){
        this.listener = listener;
    }

    @Override
    public byte[] parseFrames(byte[] packetBytes, PacketParser packetParam) {
        int dfuDataReportStartIndex = 17;
        int dfuDataReportEndIndex = 20;
        int downloadPos = ByteUtils.readInt(packetBytes, dfuDataReportStartIndex, dfuDataReportEndIndex);
        if (listener != null) listener.onDownloadPosition(downloadPos);
        return null;
    }
}
