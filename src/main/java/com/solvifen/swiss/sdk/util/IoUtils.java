/*
 * Closes or writes a stream, swallowing IOException. The exception is reported through
 * ErrorReporter (100404 for close, 100403 for write) and its stack trace printed. A null stream or
 * null data returns without doing anything.
 */
package com.solvifen.swiss.sdk.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public class IoUtils {
    public static void closeQuietly(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            ErrorReporter.report(100404, e.toString());
            e.printStackTrace();
        }
    }

    public static void writeQuietly(OutputStream out, byte[] data) {
        if (out == null || data == null) return;
        try {
            out.write(data);
        } catch (IOException e) {
            ErrorReporter.report(100403, e.toString());
            e.printStackTrace();
        }
    }

}
