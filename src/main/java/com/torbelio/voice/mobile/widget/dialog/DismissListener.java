package com.torbelio.voice.mobile.widget.dialog;

/**
 * Called when a dialog or sheet has been closed.
 */
public interface DismissListener {
    void onDismiss();
}
