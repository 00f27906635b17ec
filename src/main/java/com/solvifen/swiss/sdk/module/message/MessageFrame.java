/*
 * Holds one outgoing command as a protocol command code, a sub-command, an integer value and an
 * optional byte payload. The three integers default to 0 and the payload to null. PacketBuilder
 * sets the integers together and sets the payload only when the argument is a byte array.
 */
package com.solvifen.swiss.sdk.module.message;

import java.io.Serializable;

public class MessageFrame implements Serializable {

    // 命令
    private int command = 0;

    // 子命令
    private int subCommand = 0;

    // 值
    private int value = 0;

    // 命令有效负载
    private byte[] payload;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }


    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getSubCommand() {
        return subCommand;
    }

    public void setSubCommand(int subCommand) {
        this.subCommand = subCommand;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public byte[] getPayload() {
        return payload;
    }
}
