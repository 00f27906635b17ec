/*
 * Callback reporting a boolean flag and an index for work status.
 */
package com.solvifen.swiss.listener;

public interface StatusListener {
    void onWorkStatus(boolean reverberEnabled, int index);
}
