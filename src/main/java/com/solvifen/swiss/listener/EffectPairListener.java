/*
 * Callback passing an integer level and mode when an effect changes.
 */
package com.solvifen.swiss.listener;

public interface EffectPairListener {
    void onEffectChanged(int level, int mode);
}
