/*
 * Callback passing an integer mode and index through one method.
 */
package com.solvifen.swiss.listener;

public interface ReverberListener {
    void onReverber(int mode, int index);
}
