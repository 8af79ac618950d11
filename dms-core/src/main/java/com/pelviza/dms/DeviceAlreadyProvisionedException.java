/*
 * Checked exception whose message names the device that is already provisioned.
 */
package com.pelviza.dms;

public class DeviceAlreadyProvisionedException extends Exception {

    static final long serialVersionUID = 1L;

    public DeviceAlreadyProvisionedException(String deviceId) {
        super("Device " + deviceId + " is already provisioned");
    }
}
