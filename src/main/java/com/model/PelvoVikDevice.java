/*
 * Persists one device's settings as a Realm model: every field is a plain String or boolean held
 * directly on the object, and the accessors only read or write those fields with no parsing,
 * validation or defaulting. Because it extends RealmObject, an instance becomes managed once it is
 * added to a Realm, and after that its setters must be called inside a write transaction.
 */
package com.model;

import io.realm.RealmObject;

public class PelvoVikDevice extends RealmObject {

    private String deviceId;
    private String macAddress;
    private String name;
    private String iconPath;
    private String firmwareVersion;
    private String wifiName;
    /**
     * The lowercase i before an uppercase letter is why the accessors are named getiPAddress and
     * setiPAddress rather than getIPAddress.
     */
    private String iPAddress;
    /**
     * Port numbers are kept as text, so nothing here checks that a value such as "8080" is numeric
     * or within 0 to 65535.
     */
    private String port;
    /**
     * The three override fields are stored next to firmwareVersion, port and iPAddress rather than
     * replacing them, and this class never chooses between an original value and its override.
     */
    private String firmwareOverride;
    private String portOverride;
    private String iPAddressOverride;
    /**
     * Stored as free text, and no time format is imposed or checked here.
     */
    private String checkInTime;
    private String sourcePort;
    /**
     * The boolean flags start false on a new object. Their setters drop the is prefix, so for
     * example setNotDisturbEnabled writes isNotDisturbEnabled.
     */
    private boolean isNotDisturbEnabled;
    private boolean isContrastEnabled;
    private boolean isMotionSensorEnabled;
    private boolean isDigitalDoorbell;

    //region Getters/Setters
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getiPAddress() {
        return iPAddress;
    }

    public void setiPAddress(String iPAddress) {
        this.iPAddress = iPAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getFirmwareOverride() {
        return firmwareOverride;
    }

    public void setFirmwareOverride(String firmwareOverride) {
        this.firmwareOverride = firmwareOverride;
    }

    public String getPortOverride() {
        return portOverride;
    }

    public void setPortOverride(String portOverride) {
        this.portOverride = portOverride;
    }

    public String getiPAddressOverride() {
        return iPAddressOverride;
    }

    public void setiPAddressOverride(String iPAddressOverride) {
        this.iPAddressOverride = iPAddressOverride;
    }

    public String getSourcePort() {
        return sourcePort;
    }

    public void setSourcePort(String sourcePort) {
        this.sourcePort = sourcePort;
    }

    public String getCheckInTime() {
        return checkInTime;
    }

    public void setCheckInTime(String checkInTime) {
        this.checkInTime = checkInTime;
    }

    public boolean isNotDisturbEnabled() {
        return isNotDisturbEnabled;
    }

    public void setNotDisturbEnabled(boolean notDisturbEnabled) {
        isNotDisturbEnabled = notDisturbEnabled;
    }

    public boolean isMotionSensorEnabled() {
        return isMotionSensorEnabled;
    }

    public void setMotionSensorEnabled(boolean motionSensorEnabled) {
        isMotionSensorEnabled = motionSensorEnabled;
    }

    public boolean isDigitalDoorbell() {
        return isDigitalDoorbell;
    }

    public void setDigitalDoorbell(boolean digitalDoorbell) {
        isDigitalDoorbell = digitalDoorbell;
    }

    public boolean isContrastEnabled() {
        return isContrastEnabled;
    }

    public void setContrastEnabled(boolean contrastEnabled) {
        isContrastEnabled = contrastEnabled;
    }
    //endregion
}
