/*
 * Listener for a single-item request, with a transform hook plus success, error, before and after
 * events.
 */
package com.torbelio.voice.mobile.base.net;

public interface ItemCallback<T> {

    T transform(T item);

    void onSuccess(Object rawResp, T item);

    void onError(Object rawResp, String errorText);

    void onAfter(Object rawResp);

    void onBefore(Object rawResp);

}
