/*
 * Callback receiving data chunks with size and used counts, plus an end-of-read method.
 */
package com.solvifen.swiss.listener;

public interface ReadListener {
    void onData(byte[] bytes, long size, long used);

    void onReadEnd();
}
