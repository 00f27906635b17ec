/*
 * Callback with a single no-argument method to run on a double click.
 */
package com.solvifen.alaya.listener;

public interface OnDoubleClickListener {
    void onDoubleClick();
}
