/*
 * Callback with separate progress and completion methods, each given an index.
 */
package com.solvifen.swiss.listener;

public interface IntEventListener {
    void onProgress(int index);

    void onComplete(int index);
}
