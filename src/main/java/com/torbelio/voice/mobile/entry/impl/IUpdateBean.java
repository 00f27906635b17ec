package com.torbelio.voice.mobile.entry.impl;

import java.io.Serializable;

/**
 * Common part of the app and firmware update replies: msg and status (0 is success), and the result.
 */
public abstract class IUpdateBean implements Serializable {
    protected String msg;
    protected int status;

    public int getStatus() {
        return status;
    }

    public abstract IUpdateResult getResult();
}
