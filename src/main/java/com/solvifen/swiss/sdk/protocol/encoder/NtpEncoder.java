/*
 * Encodes a six-byte timing payload: the body header followed by a 32-bit big-endian time. A frame
 * value of 0 is replaced by SystemClock.elapsedRealtime() minus PacketFactory.baseTime.
 */
package com.solvifen.swiss.sdk.protocol.encoder;

import android.os.SystemClock;

import com.solvifen.swiss.sdk.module.message.MessageFrame;
import com.solvifen.swiss.sdk.protocol.BasePacketEncoder;
import com.solvifen.swiss.sdk.protocol.PacketFactory;

public class NtpEncoder extends BasePacketEncoder {


    @Override
    public byte[] buildPayload(MessageFrame messageFrame) {
        byte[] bodyBytes = new byte[6];
        System.arraycopy(BODY_HEADER, 0, bodyBytes, 0, BODY_HEADER.length);

        long time = messageFrame.getValue();

        if (messageFrame.getValue()==0){
            time = SystemClock.elapsedRealtime()-PacketFactory.baseTime;
        }

        // Only the low 32 bits are kept; 70000 (0x11170) becomes 0x00, 0x01, 0x11, 0x70.
        bodyBytes[2] = (byte) ((time >> 24) & 0xff);
        bodyBytes[3] = (byte) ((time >> 16) & 0xff);
        bodyBytes[4] = (byte) ((time >> 8) & 0xff);
        bodyBytes[5] = (byte) (time & 0xff);

        return bodyBytes;
    }
}
