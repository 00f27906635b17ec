package com.solvifen.swiss.listener;

public interface IntEventListener {
    void onProgress(int progress);

    void onComplete(int status);
}
