/*
 * Listener for a list request, with a filter hook plus success, error, before and after events.
 */
package com.torbelio.voice.mobile.base.net;

import java.util.List;

public interface ListCallback<T> {
    void onSuccess(final Object rawResp, List<T> list);

    List<T> filter(List<T> list);

    void onError(Object rawResp, String errorText);

    void onAfter(Object rawResp);

    void onBefore(Object rawResp);

}
