/*
 * e and i log to logcat first, then write appends "yyyy-MM-dd HH:mm:ss.SSS L/tag: msg" to the
 * file. Until setLogFile runs, write returns at once.
 */
package com.solvifen.swiss.dsp.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tagged log lines; after setLogFile they are also appended to that file.
 */
public class Logger {

    private static File logFile;

    public static void setLogFile(String dir, String fileName) {
        // The result of mkdirs is ignored; a folder that can't be made shows up later as an
        // IOException in write.
        new File(dir).mkdirs();
        logFile = new File(dir, fileName);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    /**
     * synchronized keeps lines from different threads from interleaving in the file.
     */
    private static synchronized void write(String level, String tag, String msg) {
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode for each line, so no writer stays open between calls.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.e("Logger", "log file: " + e);
        }
    }
}
