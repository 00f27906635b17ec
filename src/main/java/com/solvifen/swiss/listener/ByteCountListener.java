/*
 * Callback with one method that receives a long byte total.
 */
package com.solvifen.swiss.listener;

public interface ByteCountListener {
    void onBytesProcessed(long total);
}
