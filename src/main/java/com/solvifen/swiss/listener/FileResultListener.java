/*
 * Callback reporting success or failure together with the input and output paths.
 */
package com.solvifen.swiss.listener;

public interface FileResultListener {
    void onFileResult(boolean success, String inputPath, String out);
}
