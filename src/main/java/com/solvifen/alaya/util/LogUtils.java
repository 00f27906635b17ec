/*
 * Thin wrappers over android.util.Log that drop every message unless RecordConfig.isDebug()
 * returns true, with overloads that fall back to defaultTag, plus main-thread checks and chunked
 * logging for long text. Only assertMainThread acts regardless of the debug flag.
 */
package com.solvifen.alaya.util;

import android.os.Looper;
import android.util.Log;

import com.torbelio.record.RecordConfig;

/**
 * 调试用需要打印的log
 * 只有 RecordConfig.isDebug() 为 true 时才会打印这些log
 */
public class LogUtils {
    /**
     * Public and mutable, so reassigning it changes the tag of every single-argument call that
     * follows.
     */
    public static String defaultTag = "record_library";


    public static void d(String tag, String msg) {
        if (RecordConfig.isDebug()) Log.d(tag, msg);
    }

    public static void d(String msg) {
        if (RecordConfig.isDebug()) Log.d(defaultTag, msg);
    }

    public static void i(String tag, String msg) {
        if (RecordConfig.isDebug()) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (RecordConfig.isDebug()) Log.e(tag, msg);
    }

    /** The same as e(tag, msg). */
    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    /** The same as i(tag, msg). */
    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void i(String msg) {
        if (RecordConfig.isDebug()) Log.i(defaultTag, msg);
    }

    public static void v(String tag, String msg) {
        if (RecordConfig.isDebug()) Log.v(tag, msg);
    }

    public static void v(String msg) {
        if (RecordConfig.isDebug()) Log.v(defaultTag, msg);
    }

    public static void w(String tag, String msg) {
        if (RecordConfig.isDebug()) Log.w(tag, msg);
    }

    public static void w(String msg) {
        if (RecordConfig.isDebug()) Log.w(defaultTag, msg);
    }

    public static void e(String msg) {
        if (RecordConfig.isDebug()) Log.e(defaultTag, msg);
    }

    /**
     * 打印调用堆栈的log
     */
    public static void logStackTrace() {
        if (RecordConfig.isDebug()) {
            // A fresh Throwable captures the caller's stack without being thrown, and it is logged
            // at warn level.
            Throwable throwable = new Throwable();
            Log.w(defaultTag, Log.getStackTraceString(throwable));
        }
    }

    public static void logMainThreadState() {
        if (RecordConfig.isDebug()) {
            Log.w(defaultTag, "isMainThread :" + (Looper.getMainLooper() == Looper.myLooper()));
        }
    }

    public static void assertMainThread() {
        // Compares loopers, so this throws on any thread other than the main one, even when debug
        // logging is off.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Must be main thread");
        }
    }

    /**
     * log 信息过长的，需要通过这个方法进行分段打印
     *
     * @param tag     日志tag
     * @param msg     日志信息
     * @param showNum 每段日志的长度
     */
    public static void d(String tag, String msg, int showNum) {
        // Chunks are written with Log.i despite the method name; showNum must be positive for the
        // recursion to end, e.g. 25 characters with showNum 10 log as 10, 10 and 5.
        if (RecordConfig.isDebug()) {
            if (msg.length() > showNum) {
                Log.i(tag, "" + msg.substring(0, showNum));
                if (msg.length() - showNum > showNum) {
                    d(tag, msg.substring(showNum, msg.length()), showNum);
                } else {
                    Log.i(tag, "" + msg.substring(showNum, msg.length()));
                }
            } else {
                Log.i(tag, "" + msg);
            }
        }
    }

}
