/*
 * Dispatches a do_command: when its target attribute is not exactly zigbee, the whole command goes
 * to the soft device's doUnidentifiedCommand; otherwise each child of the parameters is handled in
 * turn by its name. Before the loop the device id and cached pan_id are stored as command
 * attributes, which the helper reads to find the adapter and copies into the commands it builds.
 * Results from each child pile up in the command's result data in parameter order.
 */
package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs a do_command for a soft device. Zigbee commands are served by ZigbeeDoCommandHelper,
 * every other target goes to the device.
 */
public class DeviceDoCommandStrategy {

    public void execute(SoftDeviceImpl device, RCIDeviceDoCommand command) {
        // A missing target attribute also takes this path.
        if (!"zigbee".equals(command.getParameters().getAttribute("target"))) {
            device.doUnidentifiedCommand(command);
            return;
        }
        command.addAttribute("device_id", device.getDeviceId());
        command.addAttribute("pan_id", device.getCachedDeviceState("zigbee_state", "pan_id"));

        // One helper serves every child, so its adapter lookup happens at most once per command.
        ZigbeeDoCommandHelper helper = new ZigbeeDoCommandHelper();
        Iterator iter = command.getParameters().getChildren(new ArrayList()).iterator();
        while (iter.hasNext()) {
            KvpNode zigbeeCmd = (KvpNode)iter.next();
            String name = zigbeeCmd.getName();
            if ("discover".equals(name)) {
                helper.doDiscover(command, zigbeeCmd);
            } else if ("query_state".equals(name)) {
                helper.doQueryState(command, zigbeeCmd);
            } else if ("query_setting".equals(name)) {
                helper.doQuerySetting(command, zigbeeCmd);
            } else if ("get_descriptor".equals(name)) {
                helper.doGetDescriptor(command, zigbeeCmd);
            } else if ("get_binding".equals(name)) {
                helper.doGetBinding(command, zigbeeCmd);
            } else if ("set_setting".equals(name)) {
                helper.doSetSetting(command, zigbeeCmd);
                // Must follow doSetSetting, because it looks for the set result that call has just
                // added to the result data.
                helper.handleSpecialCaseSet(command, zigbeeCmd);
            } else if ("set_descriptor".equals(name)) {
                helper.doSetDescriptor(command, zigbeeCmd);
            } else if ("remove_node".equals(name)) {
                helper.doRemoveNode(command, zigbeeCmd);
            } else {
                helper.doUnknownCommand(command, zigbeeCmd);
            }
        }
    }
}
