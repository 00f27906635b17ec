/*
 * Turns a command number and a value of any type into bytes.
 */
package com.solvifen.swiss.sdk.module.message;

public interface CommandEncoder {
    <T> byte[] encode(int command, T value);
}
