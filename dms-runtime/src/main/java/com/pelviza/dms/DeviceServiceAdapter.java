package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;

/**
 * Connects a soft device to a DeviceService: the command goes to the device as an RCI request
 * and the device's reply is read back into the command.
 */
public class DeviceServiceAdapter implements PhysicalDeviceAdapter {

    private final String deviceId;
    private final DeviceService service;

    public DeviceServiceAdapter(String deviceId, DeviceService service) {
        this.deviceId = deviceId;
        this.service = service;
    }

    public void doCommand(RciCommand command) {
        command.readReply(service.executeCommand(deviceId, command.toString()));
    }
}
