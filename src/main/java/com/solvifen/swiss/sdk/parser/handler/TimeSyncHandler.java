/*
 * Answers a delay request by posting 30015, with the receive time from SystemClock.elapsedRealtime
 * (ms since boot) as obj and the id in arg1. The packet bytes are not read. A null handler makes
 * it a no-op, and it always returns null.
 */
package com.solvifen.swiss.sdk.parser.handler;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;

public class TimeSyncHandler implements FrameHandler {
    private Handler handler;
    private int id;
    public TimeSyncHandler(Handler handler, int id) {
        this.handler = handler;
        this.id = id;
    }
    @Override
    public byte[] parseFrames(byte[] data, PacketParser packetParam) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.obj = SystemClock.elapsedRealtime();
            msg.what = 30015;
            msg.arg1 = id;
            handler.sendMessage(msg);
        }
        return null;
    }
}
