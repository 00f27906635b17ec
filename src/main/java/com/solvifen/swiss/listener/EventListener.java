/*
 * Callback set for recording, mode, status and level changes, plus path notifications with a time.
 */
package com.solvifen.swiss.listener;

public interface EventListener {

    void onRecord(String name, boolean connected, int index);

    void onModeChanged(int index);

    void onStatusChanged(int index);

    void onNotify(String path, int time);

    void onLevelChanged(int index);
}
