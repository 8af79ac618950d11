/*
 * Checked exception whose message names the device that is not provisioned.
 */
package com.pelviza.dms;

public class DeviceNotProvisionedException extends Exception {

    static final long serialVersionUID = 1L;

    public DeviceNotProvisionedException(String deviceId) {
        super("Device " + deviceId + " is not provisioned");
    }
}
