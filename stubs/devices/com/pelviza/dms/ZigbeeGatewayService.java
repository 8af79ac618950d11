/*
 * Stand-in for a zigbee gateway device, which can't be had here. It answers as DeviceService does
 * and serves zigbee do_commands from the small mesh it is given: its own radio node (PAN id,
 * channel, ext_addr) and the nodes added with addNode, each holding state, settings, descriptors
 * and bindings groups.
 */
package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RciCommandError;

import java.util.ArrayList;
import java.util.Iterator;

public class ZigbeeGatewayService extends DeviceService {

    private final KvpNode mesh = new KvpNode("mesh");
    private final KvpNode gateway;

    public ZigbeeGatewayService(String panId, String channel, String gatewayAddr) {
        gateway = addNode("<node addr=\"" + gatewayAddr + "\"><settings><radio><pan_id>" + panId
            + "</pan_id><channel>" + channel + "</channel></radio></settings></node>");
    }

    /**
     * Adds a mesh node given as &lt;node addr="ext_addr"&gt; holding any of state, settings,
     * descriptors and bindings, each a list of groups.
     */
    public KvpNode addNode(String nodeXml) {
        try {
            KvpNode node = KvpNode.parseXml(nodeXml);
            mesh.addChild(node);
            return node;
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad node: " + e);
        }
    }

    public String executeCommand(String deviceID, String command) {
        KvpNode request = null;
        try {
            request = KvpNode.parseXml(command).getChild("do_command");
        } catch (Exception notXml) {
        }
        if (request == null || !"zigbee".equals(request.getAttribute("target"))) {
            KvpNode radio = gateway.getChild("settings").getChild("radio");
            String zigbeeState = "<zigbee_state><pan_id>" + radio.getChild("pan_id").getStringValue()
                + "</pan_id><gateway_addr>" + gateway.getAttribute("addr") + "</gateway_addr><channel>"
                + radio.getChild("channel").getStringValue() + "</channel></zigbee_state>";
            return super.executeCommand(deviceID, command)
                .replace("</query_state></rci_reply>", zigbeeState + "</query_state></rci_reply>");
        }
        KvpNode reply = new KvpNode("do_command");
        reply.setAttribute("target", "zigbee");
        Iterator iter = request.getChildren(new ArrayList()).iterator();
        while (iter.hasNext()) {
            reply.addChild(answer((KvpNode)iter.next()));
        }
        return "<rci_reply version=\"1.1\">" + reply.toXml("do_command", null) + "</rci_reply>";
    }

    private KvpNode answer(KvpNode cmd) {
        String name = cmd.getName();
        KvpNode answer = new KvpNode(name);
        if ("discover".equals(name)) {
            Iterator iter = mesh.getChildren(new ArrayList()).iterator();
            while (iter.hasNext()) {
                KvpNode device = new KvpNode("device");
                KvpNode extAddr = new KvpNode("ext_addr");
                extAddr.setStringValue(((KvpNode)iter.next()).getAttribute("addr"));
                device.addChild(extAddr);
                answer.addChild(device);
            }
            return answer;
        }
        String section = null;
        if ("query_state".equals(name)) section = "state";
        else if ("query_setting".equals(name) || "set_setting".equals(name)) section = "settings";
        else if ("get_descriptor".equals(name) || "set_descriptor".equals(name)) section = "descriptors";
        else if ("get_binding".equals(name)) section = "bindings";
        if (section == null) {
            answer.addError(new RciCommandError("", 1, RciCommandError.ERROR, "Unknown zigbee command " + name));
            return answer;
        }
        String addr = cmd.getAttribute("addr");
        answer.setAttribute("addr", addr);
        KvpNode node = null;
        Iterator nodes = mesh.getChildren(new ArrayList()).iterator();
        while (node == null && nodes.hasNext()) {
            KvpNode candidate = (KvpNode)nodes.next();
            if (candidate.getAttribute("addr").equals(addr)) node = candidate;
        }
        if (node == null) {
            answer.addError(new RciCommandError("", 2, RciCommandError.ERROR, "No node with addr " + addr));
            return answer;
        }
        KvpNode groups = node.getChild(section);
        if (groups == null) {
            groups = new KvpNode(section);
            node.addChild(groups);
        }
        if (name.startsWith("set_")) {
            groups.merge(cmd);
            return answer;
        }
        Iterator iter = groups.getChildren(new ArrayList()).iterator();
        while (iter.hasNext()) {
            KvpNode group = (KvpNode)iter.next();
            if (cmd.getChildCount() == 0 || cmd.getChild(group.getName()) != null) answer.addChild((KvpNode)group.copy());
        }
        return answer;
    }
}
