/*
 * Builds a fresh frame handler for each protocol command, using context stored beforehand. init
 * records the device info, a statistics counter, two Android Handlers and a mode integer.
 * setListener and setMode replace single pieces of that context. createParser picks a FrameHandler
 * class and passes it only the pieces it needs, so init should run first or handlers receive
 * nulls.
 */
package com.solvifen.swiss.sdk.parser;

import android.os.Handler;

import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ProtocolCommand;
import com.solvifen.swiss.sdk.common.stats.StatisticsCounter;
import com.solvifen.swiss.sdk.module.decode.DecodeListener;
import com.solvifen.swiss.sdk.parser.handler.AudioStreamHandler;
import com.solvifen.swiss.sdk.parser.handler.ButtonEventHandler;
import com.solvifen.swiss.sdk.parser.handler.DeviceFrameParser;
import com.solvifen.swiss.sdk.parser.handler.DeviceInfoHandler;
import com.solvifen.swiss.sdk.parser.handler.DfuDataHandler;
import com.solvifen.swiss.sdk.parser.handler.EffectHandler;
import com.solvifen.swiss.sdk.parser.handler.EqHandler;
import com.solvifen.swiss.sdk.parser.handler.SnAuthHandler;
import com.solvifen.swiss.sdk.parser.handler.SpeakerEqHandler;
import com.solvifen.swiss.sdk.parser.handler.TimeSyncHandler;

public class PacketDispatcher {
    private Handler mainHandler;
    private Handler eventHandler;

    private StatisticsCounter audioSink;
    private int mode;


    private DecodeListener listener;

    private static PacketDispatcher instance = new PacketDispatcher();
    private DeviceInfo connection;


    public PacketDispatcher() {
    }


    public static int packetCount = 0;

    /**
     * Each call constructs a new handler, so nothing is shared between packets. Both audio stream
     * commands map to AudioStreamHandler and all three SN auth commands map to SnAuthHandler.
     * Commands not listed return null, so callers must check the result. A null command throws
     * NullPointerException at the switch.
     */
    public FrameHandler createParser(ProtocolCommand command) {
        FrameHandler parser = null;
        switch (command) {
            case DFU_DATA:
                parser = new DfuDataHandler(listener);
                break;
            case AUDIO_STREAM:
            case AUDIO_STREAM_VER:
                parser = new AudioStreamHandler(audioSink, connection);
                break;
            case CUR_VERSION:
                // mode is copied by value here, so a later setMode changes only handlers created
                // after that call.
                parser = new DeviceInfoHandler(connection, mainHandler, mode);
                break;
            case STATUS_INFO:
                parser = new DeviceFrameParser(mainHandler, mode);
                break;
            case BUTTON_PRESSED:
                parser = new ButtonEventHandler(mainHandler, mode);
                break;
            case EFFECT_PARAM:
                parser = new EffectHandler(mainHandler, mode);
                break;
            case SN_AUTH_CHALLENGE:
            case SN_AUTH_RESPONSE:
            case SN_AUTH_REPORT:
                parser = new SnAuthHandler(mainHandler, mode);
                break;
            case NTP_DELAY_REQ:
                // The time sync handler is the only one that posts to eventHandler instead of
                // mainHandler.
                parser = new TimeSyncHandler(eventHandler, mode);
                break;
            case MIC_PARAM:
                parser = new EqHandler(mainHandler, mode);
                break;
            case SPK_PARAM:
                parser = new SpeakerEqHandler(mainHandler, mode);
                break;
        }
        return parser;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Overwrites all five pieces of context at once; handlers created earlier keep the references
     * they were built with.
     */
    public void init(DeviceInfo deviceInfo, StatisticsCounter counter,
                     Handler mainPostman, Handler eventPostman, int mode) {
        this.connection = deviceInfo;
        audioSink = counter;
        mainHandler = mainPostman;
        eventHandler = eventPostman;
        this.mode = mode;
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }
}
