/*
 * Holds a device type and version pair; both are set at construction and only read afterwards.
 */
package com.pelviza.dms;

/**
 * The dictionary of one device type and version.
 */
public class DeviceDictionary {

    private String deviceType;
    private String deviceVersion;

    public DeviceDictionary(String deviceType, String deviceVersion) {
        this.deviceType = deviceType;
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }
}
