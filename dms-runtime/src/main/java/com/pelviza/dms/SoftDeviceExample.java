/*
 * Provisions two soft devices, registers a PhysicalDeviceAdapter for each, and then runs RCI
 * commands through SoftDeviceManager, printing each command's result. Devices are provisioned and
 * adapters registered before any command runs. gateway-1 is backed by a ZigbeeGatewayService,
 * which DeviceServiceAdapter accepts as a DeviceService. That service is seeded with one node at
 * NODE_ADDR, the addr the final query_state asks for.
 */
package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RCIDeviceSetSettingCommand;
import com.pelviza.config.core.RciCommand;

/**
 * Does the host's part: provisions a DeviceService device and a zigbee gateway, connects them,
 * and sends each a few commands, printing the results. The argument is the store folder.
 */
public class SoftDeviceExample {

    private static final String NODE_ADDR = "00:13:A2:00:40:0A:11:22";

    public static void main(String[] args) throws Exception {
        // The store folder is set before any device is provisioned; with no argument "sd_store" is
        // used.
        System.setProperty("sd.persistency.dir", args.length > 0 ? args[0] : "sd_store");
        provision("device-1", "ConnectPort", "1.0");
        provision("gateway-1", "ZigbeeGateway", "1.0");

        ZigbeeGatewayService gateway = new ZigbeeGatewayService("0x1A2B", "15", "00:13:A2:00:40:0A:00:01");
        // The seeded node holds a state group and a settings group, both named sensor.
        gateway.addNode("<node addr=\"" + NODE_ADDR + "\"><state><sensor><temperature>21.5</temperature>"
            + "</sensor></state><settings><sensor><interval>60</interval></sensor></settings></node>");
        PhysicalDeviceAdapterManager adapters = PhysicalDeviceAdapterManager.getInstance();
        adapters.addPhysicalDeviceAdapter("device-1", new DeviceServiceAdapter("device-1", new DeviceService()));
        adapters.addPhysicalDeviceAdapter("gateway-1", new DeviceServiceAdapter("gateway-1", gateway));

        SoftDevice device = SoftDeviceManager.getInstance().getSoftDevice("device-1");
        run(device, new RCIDeviceQuerySettingCommand(KvpNode.parseXml("<query_setting><system/></query_setting>")));
        run(device, new RCIDeviceSetSettingCommand(KvpNode.parseXml(
            "<set_setting><system><location>Lab 2</location></system></set_setting>")));
        run(device, new RCIDeviceQueryStateCommand(KvpNode.parseXml("<query_state><device_info/></query_state>")));
        // Printed after the set_setting above has run on device-1.
        System.out.println("System location: " + device.getSystemLocation());

        SoftDevice gatewayDevice = SoftDeviceManager.getInstance().getSoftDevice("gateway-1");
        run(gatewayDevice, new RCIDeviceQueryStateCommand(KvpNode.parseXml("<query_state><zigbee_state/></query_state>")));
        run(gatewayDevice, new RCIDeviceDoCommand(KvpNode.parseXml("<do_command target=\"zigbee\"><discover/></do_command>")));
        run(gatewayDevice, new RCIDeviceDoCommand(KvpNode.parseXml(
            "<do_command target=\"zigbee\"><query_state addr=\"" + NODE_ADDR + "\"/></do_command>")));
    }

    private static void provision(String deviceId, String deviceType, String deviceVersion) {
        try {
            // On a rerun with the same store folder the devices already exist. The exception is
            // caught so the stored device is reused.
            SoftDeviceImpl.create(deviceId, deviceType, deviceVersion);
        } catch (DeviceAlreadyProvisionedException e) {
            System.out.println(e.getMessage() + "; using the stored device");
        }
    }

    private static void run(SoftDevice device, RciCommand command) {
        device.doCommand(command);
        String result = command.getResultData().toXml(command.getName(), null);
        // For example, a 650-character XML result prints its first 400 characters followed by
        // "...".
        if (result.length() > 400) result = result.substring(0, 400) + "...";
        System.out.println(">> " + command.getName() + " on " + device.getDeviceId() + ": " + result);
        // Errors are printed only when the command recorded some.
        if (command.hasErrors()) System.out.println(">> errors: " + command.getErrors());
    }
}
