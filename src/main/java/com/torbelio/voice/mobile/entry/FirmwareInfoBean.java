/*
 * Keeps a list of firmware records keyed by serial, each with a current version and an updated
 * version. setValue finds records by serial and writes one of the two versions, or adds a new
 * record when none matches. The getter and setter expose and replace the list itself, and setValue
 * works on whichever list is held at the time.
 */
package com.torbelio.voice.mobile.entry;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FirmwareInfoBean implements Serializable {

    public static final String KEY_VERSION = "key_version";
    public static final String KEY_UPDATED_VERSION = "key_updated_version";

    /**
     * The getter returns this list itself and the setter stores the given list uncopied, so edits
     * from outside are seen by setValue, which needs the list to be non-null.
     */
    private List<FirmwareBean> firmwareBeanList = new ArrayList<>();

    public List<FirmwareBean> getFirmwareBeanList() {
        return firmwareBeanList;
    }

    public void setFirmwareBeanList(List<FirmwareBean> firmwareBeanList) {
        this.firmwareBeanList = firmwareBeanList;
    }

    /**
     * values[0] is the serial and values[1] the version, so at least two values are needed; any
     * other key leaves the list unchanged.
     */
    public void setValue(String key,String... values){
        switch (key){
            case KEY_VERSION:
                boolean noHas = true;
                // The loop does not stop at a match. It updates every record that has the same
                // serial, and every record whose serial and version are both empty takes this
                // serial. Example: with [{sn=A1}], setValue(KEY_VERSION, "A1", "2.0") sets version
                // 2.0; a call with "B2", "1.0" matches nothing and appends a new record.
                for (FirmwareBean bean :firmwareBeanList){
                    if(TextUtils.isEmpty(bean.getSn()) && TextUtils.isEmpty(bean.getVersion())){
                        bean.setSn(values[0]);
                        bean.setVersion(values[1]);
                        noHas = false;
                    }else if(bean.getSn().equals(values[0])){
                        bean.setSn(values[0]);
                        bean.setVersion(values[1]);
                        noHas = false;
                    }
                }
                if(noHas){
                    FirmwareBean bean = new FirmwareBean();
                    bean.setSn(values[0]);
                    bean.setVersion(values[1]);
                    firmwareBeanList.add(bean);
                }
                break;
            case KEY_UPDATED_VERSION:
                boolean noHas2 = true;
                for (FirmwareBean bean :firmwareBeanList){
                    // The empty-slot test checks updatedVersion here, so a record with no serial
                    // but a version is still claimed.
                    if(TextUtils.isEmpty(bean.getSn()) && TextUtils.isEmpty(bean.getUpdatedVersion())){
                        bean.setSn(values[0]);
                        bean.setUpdatedVersion(values[1]);
                        noHas2 = false;
                    }else if(bean.getSn().equals(values[0])){
                        bean.setSn(values[0]);
                        bean.setUpdatedVersion(values[1]);
                        noHas2 = false;
                    }
                }
                if(noHas2){
                    FirmwareBean bean = new FirmwareBean();
                    bean.setSn(values[0]);
                    bean.setUpdatedVersion(values[1]);
                    firmwareBeanList.add(bean);
                }
                break;
        }
    }

    /**
     * This inner, non-static class shadows com.torbelio.voice.mobile.entry.FirmwareBean inside this
     * file. Each instance holds a reference to its FirmwareInfoBean.
     */
    public class FirmwareBean implements Serializable {

        String sn;
        String version;
        String updatedVersion;

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getUpdatedVersion() {
            return updatedVersion;
        }

        public void setUpdatedVersion(String updatedVersion) {
            this.updatedVersion = updatedVersion;
        }

        @Override
        public String toString() {
            return "FirmwareBean{" +
                    "sn='" + sn + '\'' +
                    ", version='" + version + '\'' +
                    ", updatedVersion='" + updatedVersion + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "FirmwareInfoBean{" +
                "firmwareBeanList=" + firmwareBeanList +
                '}';
    }
}
