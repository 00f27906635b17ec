/*
 * Receives an FFmpeg return code, where callers treat 0 as success, and the command's text output.
 */
package com.torbelio.subtitle;

public interface ResultCallback {
    void apply(int code, String output);
}
