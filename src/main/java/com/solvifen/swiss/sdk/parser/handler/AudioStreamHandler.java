/*
 * Extracts the audio payload from a stream packet and reports the packet's time to a
 * StatisticsCounter. For AUDIO_STREAM_VER it reads a 4-byte big-endian timestamp at offset 17. It
 * corrects a negative timestamp in one of two ways chosen by firmware version, writes the
 * corrected bytes back into the caller's array, and reports PacketFactory.baseTime plus the
 * timestamp. Plain AUDIO_STREAM reports 0. The payload is payloadLen minus 6 bytes from offset 17,
 * clamped to what the array holds.
 */
package com.solvifen.swiss.sdk.parser.handler;

import android.os.SystemClock;

import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.sdk.util.HashUtils;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ProtocolCommand;
import com.solvifen.swiss.sdk.common.stats.StatisticsCounter;
import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;
import com.solvifen.swiss.sdk.protocol.PacketFactory;

public class AudioStreamHandler implements FrameHandler {
    private StatisticsCounter timestampSink;
    private DeviceInfo device;
    /**
     * 4,320,000 ms is 72 minutes; the time since PacketFactory.baseTime divided by this gives the
     * round used to pick a replacement top byte.
     */
    private int periodMs = 4320000;

    public AudioStreamHandler(StatisticsCounter sink, DeviceInfo device) {
        this.timestampSink = sink;
        this.device = device;
    }

    @Override
    public byte[] parseFrames(byte[] packetBytes, PacketParser packetParam) {
        // The returned slice also starts at 17, so for AUDIO_STREAM_VER it begins with the
        // possibly rewritten timestamp bytes.
        int dataStartIndex = 17;
        int dataLength;
        // An AUDIO_STREAM_VER packet shorter than 21 bytes fails this test and also fails the next
        // one, so it falls to the last branch and yields an empty array.
        if (ProtocolCommand.AUDIO_STREAM_VER == packetParam.messageId
                && packetBytes.length >= dataStartIndex + 4) {
            // 取入数据时间戳
            byte[] timestampBytes = new byte[4];
            System.arraycopy(packetBytes, 17, timestampBytes, 0, 4);
            // readInt combines the four bytes into a long and casts to int, so a first byte of
            // 0x80 or more gives a negative value; bytes FF 00 00 10 give -16777200.
            int timestamp = ByteUtils.readInt(timestampBytes, 0, 3);
            // 大于 0.4.25的版本,处理时间戳
            if (device != null && HashUtils.compareVersion(device.getFirmwareVersion(), "0.4.25") > 0) {
                //时间戳为负时，按启动以来经过的周期数修正最高字节
                if (timestamp < 0) {
                    timestampBytes[0] = (byte) (timestamp >> 24 & 0xff);
                    timestampBytes[1] = (byte) (timestamp >> 16 & 0xff);
                    timestampBytes[2] = (byte) (timestamp >> 8 & 0xff);
                    timestampBytes[3] = (byte) (timestamp & 0xff);

                    long elapse = SystemClock.elapsedRealtime();
                    // Integer division of elapsed time, e.g. 10,000,000 ms since baseTime gives
                    // round 2.
                    int round = (int) ((elapse - PacketFactory.baseTime) / periodMs);
                    // Rounds 1–4 replace a top byte of 0xFF with 0, rounds 5–8 with 1, and rounds
                    // 9–12 with 2. Round 0 or above 12 leaves the bytes alone, so the timestamp
                    // stays negative. For example, FF 00 00 10 in round 6 becomes 01 00 00 10,
                    // which is 16777232.
                    switch (round) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if ((timestampBytes[0] & 0xff) == 255) {
                                timestampBytes[0] = (byte) 0;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if ((timestampBytes[0] & 0xff) == 255) {
                                timestampBytes[0] = (byte) 1;
                            }
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            if ((timestampBytes[0] & 0xff) == 255) {
                                timestampBytes[0] = (byte) 2;
                            }
                            break;
                    }
                    timestamp = ByteUtils.readInt(timestampBytes, 0, 3);
                    // Writes into the caller's packet array, so the corrected timestamp also
                    // appears in the returned slice.
                    System.arraycopy(timestampBytes, 0, packetBytes, 17, 4);
                }

            } else {
                //时间戳为负时，反复加上4294967直到非负
                while (timestamp < 0) {
                    timestamp += 4294967;
                    timestampBytes[0] = (byte) (timestamp >> 24 & 0xff);
                    timestampBytes[1] = (byte) (timestamp >> 16 & 0xff);
                    timestampBytes[2] = (byte) (timestamp >> 8 & 0xff);
                    timestampBytes[3] = (byte) (timestamp & 0xff);
                    System.arraycopy(timestampBytes, 0, packetBytes, 17, 4);
                }
            }

            dataLength = packetParam.payloadLen - 6;
            if (timestampSink != null)
                timestampSink.onTimestamp(PacketFactory.baseTime + timestamp);
        } else if (ProtocolCommand.AUDIO_STREAM == packetParam.messageId) {
            dataLength = packetParam.payloadLen - 6;
            if (timestampSink != null)
                timestampSink.onTimestamp(0L);
        } else {
            // Any other command produces an empty array and reports no timestamp.
            dataStartIndex = 0;
            dataLength = 0;
        }
        // Clamps the copy to the array: a negative length becomes 0 and an oversized one is cut,
        // e.g. payloadLen 100 on a 50-byte packet gives 94, cut to 33.
        int available = Math.max(0, packetBytes.length - dataStartIndex);
        if (dataLength < 0) {
            dataLength = 0;
        } else if (dataLength > available) {
            dataLength = available;
        }
        byte[] result = new byte[dataLength];
        System.arraycopy(packetBytes, dataStartIndex, result, 0, result.length);
        return result;
    }
}
