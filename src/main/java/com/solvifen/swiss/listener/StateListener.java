/*
 * Callback with a single method reporting an enabled or disabled state.
 */
package com.solvifen.swiss.listener;

public interface StateListener {
    void onStateChanged(boolean enabled);
}
