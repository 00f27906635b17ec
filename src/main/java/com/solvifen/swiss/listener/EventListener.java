package com.solvifen.swiss.listener;

public interface EventListener {

    void onRecord(String path, boolean result, int time);

    void onModeChanged(int type);

    void onStatusChanged(int start);

    void onNotify(String path, int time);

    void onLevelChanged(int level);
}
