/*
 * Callback that reports an integer error code with a string tag.
 */
package com.solvifen.swiss.listener;

public interface ErrorReportListener {
    void onErrorReport(int error, String tag);
}
