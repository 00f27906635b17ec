/*
 * Holds process-wide protocol state and maps command codes to encoders. Every header encoder reads
 * sequence and sessionId, and NtpEncoder reads baseTime when a frame value is 0. createEncoder
 * returns a new encoder per call, so encoders from separate calls don't share their stored fields.
 */
package com.solvifen.swiss.sdk.protocol;

import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ProtocolCommand;
import com.solvifen.swiss.sdk.protocol.encoder.AudioParamEncoder;
import com.solvifen.swiss.sdk.protocol.encoder.NtpEncoder;
import com.solvifen.swiss.sdk.protocol.encoder.OtaEncoder;
import com.solvifen.swiss.sdk.protocol.encoder.SnAuthEncoder;

public class PacketFactory {
    /**
     * Each header built increments this, and encoders reset it to 0 once it passes 255, so headers
     * carry 0 to 255.
     */
    public static int sequence;
    public static int sessionId;
    private static PacketFactory instance = new PacketFactory();

    public static long baseTime;


    public static PacketFactory getInstance() {
        return instance;
    }

    public PacketEncoder createEncoder(int command) {

        final ProtocolCommand protocolCommand = ProtocolCommand.fromCode(command);

        PacketEncoder encoder = null;


        // Codes that ProtocolCommand.fromCode doesn't map, and mapped commands absent from the
        // switch, both give null.
        if (protocolCommand == null) {
            return null;
        }


        switch (protocolCommand) {
            case DFU_BEGIN:
            case DFU_DATA:
            case DFU_END:
                encoder = new OtaEncoder();
                break;
            case AUDIO_BEGIN:
            case AUDIO_END:
            case MIC_PARAM:
            case SPK_PARAM:
            case MONITOR:
            case AGC_PARAM:
            case ANS_PARAM:
            case EFFECT_PARAM:
            case EXTEND_PARAMTERS:
                encoder = new AudioParamEncoder();
                break;
            case NTP_SYNC:
            case NTP_DELAY_RESP:
            case NTP_DELAY_RESP_FINAL:
                encoder = new NtpEncoder();
                break;
            case SN_AUTH_RESPONSE:
                encoder = new SnAuthEncoder();
                break;
            
        }
        return encoder;
    }
}
