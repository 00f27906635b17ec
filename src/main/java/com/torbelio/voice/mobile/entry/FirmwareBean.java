/*
 * Holds a firmware-update reply, the counterpart of AppUpdateBean: msg and status come from
 * IUpdateBean, and the result is a FirmwareUpdateResult. That result type is private, so callers
 * reach it only as an IUpdateResult through getResult. It reports the firmware version and whether
 * the app also needs an update, while isMustUpdate is fixed false and getVersion returns "".
 */
package com.torbelio.voice.mobile.entry;

import com.torbelio.voice.mobile.entry.impl.IUpdateBean;
import com.torbelio.voice.mobile.entry.impl.IUpdateResult;

public class FirmwareBean extends IUpdateBean {

    private FirmwareUpdateResult result;

    @Override
    public IUpdateResult getResult() {
        return result;
    }


    /**
     * Not static, so each instance keeps a reference to the FirmwareBean that created it.
     */
    private class FirmwareUpdateResult extends IUpdateResult{

        private String firmwareVersion;

        private boolean appNeedUpdate;

        private String appVersion;

        @Override
        public boolean isAppNeedUpdate() {
            return appNeedUpdate;
        }

        @Override
        public String getAppVersion() {
            return appVersion;
        }

        @Override
        public boolean isMustUpdate() {
            return false;
        }

        @Override
        public String getVersion() {
            return "";
        }

        @Override
        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        @Override
        public String toString() {
            return "FirmwareUpdateResult{" +
                    "firmwareVersion='" + firmwareVersion + '\'' +
                    ", appNeedUpdate=" + appNeedUpdate +
                    ", appVersion='" + appVersion + '\'' +
                    ", hasUpdate=" + hasUpdate +
                    ", info='" + info + '\'' +
                    ", file='" + file + '\'' +
                    ", sign='" + sign + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "FirmwareBean{" +
                "result=" + result +
                ", msg='" + msg + '\'' +
                ", status=" + status +
                '}';
    }
}
