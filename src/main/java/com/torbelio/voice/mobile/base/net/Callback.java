/*
 * Listener for a request's outcome: onBefore, onError, and onAfter.
 */
package com.torbelio.voice.mobile.base.net;

public interface Callback {
    void onError(Object call, int status, String errorText);

    void onAfter(Object call);

    void onBefore(Object request, int id);

}
