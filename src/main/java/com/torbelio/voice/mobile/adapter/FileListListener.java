/*
 * Callbacks from FileListAdapter for selection changes and for share or delete taps on a row.
 */
package com.torbelio.voice.mobile.adapter;

public interface FileListListener {
    void onSelectAllChanged(boolean selected);

    void onShare(int pos);

    void onDelete(int pos);
}
