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

/**
 * Builds a new FrameHandler for each packet from the device, handlers, mode and listener held at
 * that moment.
 */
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
     * Commands not listed below give null. Each handler copies mode when it is built, so a later
     * setMode does not reach handlers already made.
     */
    public FrameHandler createParser(ProtocolCommand command) {
        FrameHandler parser = null;
        switch (command) {
            case DFU_DATA:
                // The listener is taken now, so setListener must run before this to take effect.
                DfuDataHandler dfuDataHandler = new DfuDataHandler(listener);
                parser = dfuDataHandler;
                break;
            case AUDIO_STREAM:
            case AUDIO_STREAM_VER:
                AudioStreamHandler audioStreamParser =
                        new AudioStreamHandler(audioSink, connection);
                parser = audioStreamParser;
                break;
            case CUR_VERSION:
                DeviceInfoHandler deviceInfoParser = new DeviceInfoHandler(connection, mainHandler, mode);
                parser = deviceInfoParser;
                break;
            case STATUS_INFO:
                DeviceFrameParser deviceFrameParser =
                        new DeviceFrameParser(mainHandler, mode);
                parser = deviceFrameParser;
                break;
            case BUTTON_PRESSED:
                ButtonEventHandler buttonEventParser = new ButtonEventHandler(mainHandler, mode);
                parser = buttonEventParser;
                break;
            case EFFECT_PARAM:
                EffectHandler effectParser = new EffectHandler(mainHandler, mode);
                parser = effectParser;
                break;
            case SN_AUTH_CHALLENGE:
            case SN_AUTH_RESPONSE:
            case SN_AUTH_REPORT:
                SnAuthHandler snAuthParser = new SnAuthHandler(mainHandler, mode);
                parser = snAuthParser;
                break;
            case NTP_DELAY_REQ:
                // Only time sync posts to eventHandler. The other message-posting handlers use
                // mainHandler.
                TimeSyncHandler timeSyncParser = new TimeSyncHandler(eventHandler, mode);
                parser = timeSyncParser;
                break;
            case MIC_PARAM:
                EqHandler eqParser = new EqHandler(mainHandler, mode);
                parser = eqParser;
                break;
            case SPK_PARAM:
                SpeakerEqHandler spkEqParser = new SpeakerEqHandler(mainHandler, mode);
                parser = spkEqParser;
                break;
        }
        return parser;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * These values feed every later createParser call. Calling it again affects only handlers
     * built afterwards.
     */
    public void init(DeviceInfo device, StatisticsCounter timeListener,
                     Handler mainPostman, Handler eventPostman, int mode) {
        this.connection = device;
        audioSink = timeListener;
        mainHandler = mainPostman;
        eventHandler = eventPostman;
        this.mode = mode;
    }

    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }
}
