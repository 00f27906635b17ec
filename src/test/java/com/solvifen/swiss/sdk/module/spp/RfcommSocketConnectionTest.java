package com.solvifen.swiss.sdk.module.spp;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;

/** Reading the mic's packets off the Bluetooth socket. */
public class RfcommSocketConnectionTest {

    @Test
    public void aPacketsBodyThatArrivesAfterItsHeaderIsStillRead() {
        RfcommSocketConnection connection = new RfcommSocketConnection();
        byte[] packet = {(byte) 0xFF, 0x5A, 0, 13, 1, 2, 3, 4, 5, 6, 7, 0x53, 0x53};
        connection.inputStream = new ByteArrayInputStream(packet) {
            @Override
            public synchronized int available() {
                // the header has come; the body is still on its way
                return pos < 4 ? 4 - pos : 0;
            }
        };
        assertEquals(4, connection.readInto(new byte[4], 0));
        byte[] data = new byte[13];
        assertEquals(9, connection.readInto(data, 4));
        assertEquals(0x53, data[12]);
    }
}
