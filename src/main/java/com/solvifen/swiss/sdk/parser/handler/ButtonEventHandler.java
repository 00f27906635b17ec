/*
 * Turns a button or jack event code, taken from firstMsgId, into an Android Message for the
 * handler. It sets `what` to a code for the event kind and `arg1` to the stored id, plus a boolean
 * `obj` for state events. It always returns null, and it sends nothing for codes the switch does
 * not list.
 */
package com.solvifen.swiss.sdk.parser.handler;

import android.os.Handler;
import android.os.Message;

import com.solvifen.swiss.sdk.protocol.command.DeviceCommands.ButtonEvent;
import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;

public class ButtonEventHandler implements FrameHandler {

    private Handler handler;
    private int id;

    public ButtonEventHandler(Handler handler, int id) {
        this.handler = handler;
        this.id = id;
    }

    @Override
    public byte[] parseFrames(byte[] packetBytes, PacketParser packetParam) {
        ButtonEvent event = ButtonEvent.fromCode(packetParam.firstMsgId);
        Message msg = new Message();
        // Set for the three press events that carry no state; for them a fresh Message with only
        // what and arg1 is sent.
        boolean isEventSingle = false;
        switch (event) {
            // CTIA and OMTP insertion both report 30011 with true, while unplugging and 3-pin
            // insertion share 30010 with false and true respectively.
            case JACK_CTIA_INSERT: {
                msg.what = 30011;
                msg.obj = true;
            }
            break;
            case JACK_OMTP_INSERT: {
                msg.what = 30011;
                msg.obj = true;
            }
            break;
            case JACK_UNPLUGGED: {
                msg.what = 30010;
                msg.obj = false;
            }
            break;
            case RECORD_BUTTON: {
                isEventSingle = true;
                msg.what = 30002;
            }
            break;
            case JACK_3PIN_INSERT: {
                msg.what = 30010;
                msg.obj = true;
            }
            break;
            case EXT_KMIKE_PLUGGED: {
                msg.what = 30012;
                msg.obj = true;
            }
            break;
            case EXT_KMIKE_UNPLUGGED: {
                msg.what = 30012;
                msg.obj = false;
            }
            break;
            case BUTTON_PRESSED: {
                msg.what = 30017;
                msg.obj = true;
            }
            break;
            case BUTTON_RELEASE: {
                msg.what = 30017;
                msg.obj = false;
            }
            break;
            case MFB_SINGLE_PRESS: {
                msg.what = 30020;
                isEventSingle = true;
            }
            break;
            case MFB_DOUBLE_PRESS: {
                isEventSingle = true;
                msg.what = 30021;
            }
            break;
            // Unlisted events return before any message is built or sent.
            default:
                return null;
        }
        if (!isEventSingle) {
            msg.arg1 = id;
            // handler is not null-checked, so a dispatcher built without init throws here.
            handler.sendMessage(msg);
        } else {
            Message msgSingle = new Message();
            msgSingle.what = msg.what;
            msgSingle.arg1 = id;
            handler.sendMessage(msgSingle);
        }
        return null;
    }
}
