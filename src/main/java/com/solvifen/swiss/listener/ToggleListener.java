/*
 * Callback with paired enable and disable methods, each carrying a tip flag and an index.
 */
package com.solvifen.swiss.listener;

public interface ToggleListener {
    void onEnabled(boolean showTip, int index);

    void onDisabled(boolean showTip, int index);
}
