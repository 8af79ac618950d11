/*
 * Checked exception whose message names the device that is not connected.
 */
package com.pelviza.dms;

public class DeviceNotConnectedException extends Exception {

    static final long serialVersionUID = 1L;

    public DeviceNotConnectedException(String deviceId) {
        super("Device " + deviceId + " is not connected");
    }
}
