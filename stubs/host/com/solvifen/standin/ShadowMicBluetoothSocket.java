package com.solvifen.standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for an RFCOMM socket to a {@link StandInMic}: Robolectric's ShadowBluetoothSocket,
 * with the input and output streams replaced by the device's link (bytes the device sends, bytes
 * it receives), which don't depend on which thread reads or writes, as the stock pipes do.
 * Sockets not made for a stand-in behave as the stock shadow.
 */
@Implements(BluetoothSocket.class)
public class ShadowMicBluetoothSocket extends ShadowBluetoothSocket {
    private StandInMic.Link link;

    void attach(StandInMic.Link link) {
        this.link = link;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (link != null) {
            link.open();
        }
        super.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link != null ? link.fromDevice : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link != null ? link.toDevice : super.getOutputStream();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (link != null) {
            link.close();
        }
    }
}
