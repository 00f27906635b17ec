/*
 * Common contract of the file readers: openFile prepares a file, read fills a caller buffer with
 * audio bytes, seek moves by a time value, and the getters report what openFile found.
 */
package com.solvifen.alaya.reader;

import java.io.Closeable;
import java.io.IOException;

public interface AudioReader extends Closeable {
    int read(byte[] buf) throws Exception;

    void seek(long readSize) throws Exception;

    void stop() throws IOException;

    long getDuration();

    long getFileSize();

    int getBitRate();

    int getSampleRate();

    int getChannels();

    String getFilePath();

    String getFileName();

    boolean openFile(String path);

    void close() throws IOException;

    String getMimeType();

    String getCodecName();
}
