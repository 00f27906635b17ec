/*
 * Callback passing two integers, a mode and an index, on change.
 */
package com.solvifen.swiss.listener;

public interface EffectChangeListener {
    void effectChange(int mode, int index);
}
