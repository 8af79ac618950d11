/*
 * Every public method reads or writes one KvpNode tree, held in SoftDevicePersistencyManager under
 * the command's device_id and the "zigbee" key. load fetches that tree, or starts a fresh root
 * stamped with the command's pan_id when nothing is stored or the stored pan_id differs. The do*
 * methods copy stored entries into the command's result data. The persist*, set and remove methods
 * change the loaded tree and hand it back through save. Entries are matched by addressOf, which
 * prefers an ext_addr child over an addr attribute. Readers never save, so after a pan_id mismatch
 * the old tree stays stored until a writer saves the fresh one under the same key.
 */
package com.pelviza.dms;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RciCommandError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The store of a zigbee gateway's mesh: one tree per gateway device, kept under the command's
 * device_id and marked with the PAN id it belongs to. A command whose pan_id differs sees an
 * empty store. The tree holds the discovered device entries and, per node addr (its ext_addr),
 * the node's state, settings, descriptors and bindings groups.
 */
public class ZigbeePersistencyHelper {

    private static final String ZIGBEE_KEY = "zigbee";

    public void doDiscover(RCIDeviceDoCommand command) {
        // On a pan_id mismatch load returns a fresh root, so this finds no discover child.
        KvpNode stored = load(command).getChild("discover");
        // The result always gets a discover child, empty when nothing is stored, because the
        // caller in ZigbeeDoCommandHelper dereferences it at once.
        command.getResultData().addChild(stored == null ? new KvpNode("discover") : (KvpNode)stored.copy());
    }

    /**
     * Devices are matched by ext_addr; those the gateway no longer reports are kept.
     */
    public void persistDiscover(RCIDeviceDoCommand gwCommand) {
        KvpNode found = gwCommand.getResultData().getChild("discover");
        // A gateway reply without a discover node leaves the store unloaded and unsaved.
        if (found == null) return;
        KvpNode tree = load(gwCommand);
        KvpNode discover = tree.getChild("discover");
        if (discover == null) {
            discover = new KvpNode("discover");
            tree.addChild(discover);
        }
        Iterator iter = found.getChildren("device", new ArrayList()).iterator();
        while (iter.hasNext()) {
            KvpNode device = (KvpNode)iter.next();
            // A reported device whose ext_addr equals a stored device's ext_addr is merged into
            // it. Two entries that have neither ext_addr nor addr both give null and so match each
            // other.
            KvpNode stored = find(discover, "device", addressOf(device));
            if (stored == null) discover.addChild((KvpNode)device.copy());
            else stored.merge(device);
        }
        // The whole tree is written back, including a fresh one from load, which then replaces a
        // tree kept for another pan_id.
        save(gwCommand, tree);
    }

    public void doQueryState(RCIDeviceDoCommand command, KvpNode cmdNode) {
        read(command, cmdNode, "state");
    }

    public void persistQueryState(RCIDeviceDoCommand gwCommand, KvpNode cmdNode) {
        persistRead(gwCommand, cmdNode, "state");
    }

    public void doQuerySetting(RCIDeviceDoCommand command, KvpNode cmdNode) {
        read(command, cmdNode, "settings");
    }

    public void persistQuerySetting(RCIDeviceDoCommand gwCommand, KvpNode cmdNode) {
        persistRead(gwCommand, cmdNode, "settings");
    }

    public void doGetDescriptors(RCIDeviceDoCommand command, KvpNode cmdNode) {
        read(command, cmdNode, "descriptors");
    }

    public void persistGetDescriptors(RCIDeviceDoCommand gwCommand, KvpNode cmdNode) {
        persistRead(gwCommand, cmdNode, "descriptors");
    }

    public void doGetBindings(RCIDeviceDoCommand command, KvpNode cmdNode) {
        read(command, cmdNode, "bindings");
    }

    public void persistGetBindings(RCIDeviceDoCommand gwCommand, KvpNode cmdNode) {
        persistRead(gwCommand, cmdNode, "bindings");
    }

    public void persistSetSetting(RCIDeviceDoCommand gwCommand, KvpNode cmdNode) {
        // The request node itself, not a gateway reply, is merged into the settings section, and
        // the node and section are created if absent.
        store(gwCommand, cmdNode.getAttribute("addr"), "settings", cmdNode);
    }

    public void persistSetDescriptor(RCIDeviceDoCommand command, KvpNode cmdNode) {
        store(command, cmdNode.getAttribute("addr"), "descriptors", cmdNode);
    }

    /**
     * Drops all that is stored for the node's addr, its discovered device entry included.
     */
    public void removeNode(RCIDeviceDoCommand command, KvpNode cmdNode) {
        String addr = cmdNode.getAttribute("addr");
        KvpNode tree = load(command);
        boolean removed = drop(tree, "node", addr);
        // The drop call sits before the || so it runs even when the first drop already returned
        // true. With the operands swapped, a removed node would leave its discover entry behind.
        removed = drop(tree.getChild("discover"), "device", addr) || removed;
        // Saved even when nothing matched, so a pan_id mismatch still stores the fresh tree.
        save(command, tree);

        KvpNode result = new KvpNode("remove_node");
        result.setAttribute("addr", addr);
        // The error is added only when neither a node nor a discovered device had this addr.
        if (!removed) {
            result.addError(new RciCommandError("", 1, RciCommandError.ERROR, "Node " + addr + " is not known"));
        }
        command.getResultData().addChild(result);
    }

    /**
     * Marks the gateway's stored tree, kept for the command's pan_id, with the new PAN id.
     */
    public boolean updateGateway(RCIDeviceDoCommand command, String newPanId) {
        // The stored object is read directly rather than through load. load would build a fresh
        // tree on a mismatch, while this must change only a tree that already matches.
        KvpNode tree = (KvpNode)SoftDevicePersistencyManager.getObject(deviceId(command), ZIGBEE_KEY);
        // For example, a stored pan_id "0x1A2B" and a command pan_id "0x1A2B" pass, and the tree
        // is restamped. A command without pan_id compares as "".
        if (tree == null || !panId(command).equals(tree.getAttribute("pan_id"))) return false;
        tree.setAttribute("pan_id", newPanId);
        // Afterwards, commands carrying the old pan_id see an empty store, and those carrying
        // newPanId see this tree.
        save(command, tree);
        return true;
    }

    /**
     * Adds a node named like cmdNode, with its addr, holding copies of the stored groups of that
     * section; only the groups cmdNode names, when it names any.
     */
    private void read(RCIDeviceDoCommand command, KvpNode cmdNode, String section) {
        KvpNode result = new KvpNode(cmdNode.getName());
        result.setAttribute("addr", cmdNode.getAttribute("addr"));
        // create=false, so reading an unknown addr adds nothing to the tree.
        KvpNode stored = section(load(command), cmdNode.getAttribute("addr"), section, false);
        if (stored != null) {
            Iterator iter = stored.getChildren(new ArrayList()).iterator();
            while (iter.hasNext()) {
                KvpNode group = (KvpNode)iter.next();
                // Given <query_state addr="..."><sensor/></query_state>, only the stored sensor
                // group is copied. A request with no children copies every group.
                if (cmdNode.getChildCount() == 0 || cmdNode.getChild(group.getName()) != null) {
                    result.addChild((KvpNode)group.copy());
                }
            }
        }
        command.getResultData().addChild(result);
    }

    private void persistRead(RCIDeviceDoCommand gwCommand, KvpNode cmdNode, String section) {
        // The gateway's answer is looked up by the request's name; without one nothing is stored.
        KvpNode answer = gwCommand.getResultData().getChild(cmdNode.getName());
        if (answer != null) store(gwCommand, cmdNode.getAttribute("addr"), section, answer);
    }

    private void store(RCIDeviceDoCommand command, String addr, String section, KvpNode groups) {
        KvpNode tree = load(command);
        // create=true guarantees a section to merge into, so merge is never called on null.
        section(tree, addr, section, true).merge(groups);
        save(command, tree);
    }

    private KvpNode section(KvpNode tree, String addr, String section, boolean create) {
        KvpNode node = find(tree, "node", addr);
        if (node == null) {
            if (!create) return null;
            node = new KvpNode("node");
            node.setAttribute("addr", addr);
            tree.addChild(node);
        }
        KvpNode groups = node.getChild(section);
        // With create false, a missing section gives null just like a missing node.
        if (groups == null && create) {
            groups = new KvpNode(section);
            node.addChild(groups);
        }
        return groups;
    }

    private KvpNode find(KvpNode parent, String childName, String addr) {
        Iterator iter = parent.getChildren(childName, new ArrayList()).iterator();
        while (iter.hasNext()) {
            KvpNode child = (KvpNode)iter.next();
            String childAddr = addressOf(child);
            // Null-safe equality: a null addr matches only entries whose address is also null.
            if (childAddr == null ? addr == null : childAddr.equals(addr)) return child;
        }
        return null;
    }

    private boolean drop(KvpNode parent, String childName, String addr) {
        if (parent == null) return false;
        KvpNode match = find(parent, childName, addr);
        if (match == null) return false;
        // Only the first match is left out of the rebuilt list. The remaining children keep their
        // order, and later entries with the same address stay.
        Collection children = parent.getChildren(new ArrayList());
        parent.clear();
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            KvpNode child = (KvpNode)iter.next();
            if (child != match) parent.addChild(child);
        }
        return true;
    }

    /**
     * A discovered device is known by its ext_addr, a stored node by its addr attribute.
     */
    private String addressOf(KvpNode entry) {
        KvpNode extAddr = entry.getChild("ext_addr");
        // When an entry has both an ext_addr child and an addr attribute, ext_addr wins.
        return extAddr != null ? extAddr.getStringValue() : entry.getAttribute("addr");
    }

    private KvpNode load(RCIDeviceDoCommand command) {
        KvpNode tree = (KvpNode)SoftDevicePersistencyManager.getObject(deviceId(command), ZIGBEE_KEY);
        // A missing pan_id counts as "", so a tree stamped "" is reused only by commands without
        // pan_id.
        if (tree == null || !panId(command).equals(tree.getAttribute("pan_id"))) {
            tree = new KvpNode("zigbee");
            tree.setAttribute("pan_id", panId(command));
        }
        return tree;
    }

    private void save(RCIDeviceDoCommand command, KvpNode tree) {
        SoftDevicePersistencyManager.putObject(deviceId(command), ZIGBEE_KEY, tree);
    }

    private String deviceId(RCIDeviceDoCommand command) {
        // Unlike pan_id, a missing device_id is not defaulted.
        return (String)command.getAttributes().get("device_id");
    }

    private String panId(RCIDeviceDoCommand command) {
        String panId = (String)command.getAttributes().get("pan_id");
        // Returning "" instead of null keeps the equals calls in load and updateGateway from
        // running on null.
        return panId == null ? "" : panId;
    }
}
