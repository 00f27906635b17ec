/*
 * Callback reporting a changed flag together with an integer progress value.
 */
package com.solvifen.swiss.listener;

public interface DevocalListener {
    void onDevocal(boolean hasChanged, int progress);
}
