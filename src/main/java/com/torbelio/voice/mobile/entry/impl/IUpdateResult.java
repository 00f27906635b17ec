/*
 * Base class for update-check results. It holds the hasUpdate flag and the info, file and sign
 * strings shared by app and firmware results and exposes them through read-only getters, while
 * each subclass decides which version fields and flags carry real values.
 */
package com.torbelio.voice.mobile.entry.impl;

import java.io.Serializable;

public abstract class IUpdateResult implements Serializable {

    protected boolean hasUpdate;

    public abstract boolean isMustUpdate();

    public abstract String getVersion();

    public abstract String getFirmwareVersion();

    public abstract boolean isAppNeedUpdate();

    public abstract String getAppVersion();


    public boolean hasUpdate() {
        return hasUpdate;
    }

    protected String info;

    public String getInfo() {
        return info;
    }

    protected String file;

    public String getFile() {
        return file;
    }

    protected String sign;

    public String getSign() {
        return sign;
    }
}
