/*
 * Holds identity and version strings filled in by callers through setters whose names differ from
 * the fields they set: setProductName stores deviceName, setSyncAppVersion protocolVersion,
 * setAppVersion firmwareVersion, setBootloaderVersion hardwareVersion and setAlgVersion
 * codecVersion. The constructor and reset put the same defaults in place, an empty name and "0"
 * for the other six getter-backed strings.
 */
package com.solvifen.swiss.device;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private String deviceName;
    private String protocolVersion;
    /**
     * Protected, so subclasses can set it directly; the controller's firmware checks see "0" until
     * setAppVersion runs.
     */
    protected String firmwareVersion;
    private String hardwareVersion;
    private String codecVersion;
    private String manufacture;
    private String licensedFor;
    /**
     * bleVersion and asrVersion have setters only: no getter, and neither reset nor toString
     * touches them.
     */
    private String bleVersion;
    private String asrVersion;

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getCodecVersion() {
        return codecVersion;
    }

    public String getManufacture() {
        return manufacture;
    }

    public String getLicensedFor() {
        return licensedFor;
    }

    public void setBleVersion(String bleVersion) {
        this.bleVersion = bleVersion;
    }

    public void setAsrVersion(String asrVersion) {
        this.asrVersion = asrVersion;
    }

    public void setManufacture(String manufacture) {
        this.manufacture = manufacture;
    }

    public void setLicensedFor(String licensedFor) {
        this.licensedFor = licensedFor;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public DeviceInfo() {
        // An empty name keeps DeviceControllerImpl.isConnected false until setProductName stores a
        // non-empty one.
        deviceName = "";
        protocolVersion = "0";
        firmwareVersion = "0";
        hardwareVersion = "0";
        codecVersion = "0";
        manufacture = "0";
        licensedFor = "0";
    }

    public void setProductName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setSyncAppVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setAppVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setBootloaderVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setAlgVersion(String codecVersion) {
        this.codecVersion = codecVersion;
    }

    /**
     * Called by the controller's connection listener when the link drops, so later version checks
     * see the "0" values again.
     */
    public void reset() {
        deviceName = "";
        protocolVersion = "0";
        firmwareVersion = "0";
        hardwareVersion = "0";
        codecVersion = "0";
        manufacture = "0";
        licensedFor = "0";
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "deviceName='" + deviceName + '\'' +
                ", protocolVersion='" + protocolVersion + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", codecVersion='" + codecVersion + '\'' +
                ", manufacture='" + manufacture + '\'' +
                ", licensedFor='" + licensedFor + '\'' +
                '}';
    }


}
