/*
 * Holds an app-update reply: msg and status come from IUpdateBean, and the result is an
 * AppUpdateResult. That result reports its own mustUpdate and version, but its firmware and
 * app-version getters return fixed values, so a caller that holds it as an IUpdateResult gets real
 * data only on the app side.
 */
package com.torbelio.voice.mobile.entry;

import com.torbelio.voice.mobile.entry.impl.IUpdateBean;
import com.torbelio.voice.mobile.entry.impl.IUpdateResult;

public class AppUpdateBean extends IUpdateBean {

    /**
     * Declared as the nested type so that getResult can return AppUpdateResult and callers reach
     * it without a cast.
     */
    private AppUpdateResult result;

    @Override
    public AppUpdateResult getResult() {
        return result;
    }

    public class AppUpdateResult extends IUpdateResult {

        private boolean mustUpdate;

        private String version;

        /**
         * Fixed false in this type; only mustUpdate and version carry real values.
         */
        @Override
        public boolean isAppNeedUpdate() {
            return false;
        }

        @Override
        public String getAppVersion() {
            return "";
        }

        @Override
        public String getFirmwareVersion() {
            return "";
        }

        @Override
        public boolean isMustUpdate() {
            return mustUpdate;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "AppUpdateResult{" +
                    "hasUpdate=" + hasUpdate +
                    ", mustUpdate=" + mustUpdate +
                    ", version='" + version + '\'' +
                    ", info='" + info + '\'' +
                    ", file='" + file + '\'' +
                    ", sign='" + sign + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "AppUpdateBean{" +
                "msg='" + msg + '\'' +
                ", status=" + status +
                ", result=" + result +
                '}';
    }
}
