/*
 * Checks how RCI commands are written out and read back, and how KvpNode trees merge. Requests are
 * compared as exact strings. Replies are fed to readReply so the test can see where errors land.
 * Merging is checked for which children match, what gets added and whether later edits leak
 * through. Nodes are built with the xml helper from SoftDeviceTestSupport.
 */
package com.pelviza.dms;

import static org.junit.Assert.*;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.KvpNodeAttributeFilter;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceSetSettingCommand;
import com.pelviza.config.core.RciCommandError;

import org.junit.Test;

public class RciCommandTest extends SoftDeviceTestSupport {

    @Test
    public void requestCarriesTheParameterAttributesAndLeavesOutFilteredGroups() throws Exception {
        // Serialising wraps the parameters in an rci_request with version 1.1. It keeps the target
        // attribute and writes the empty discover element as an explicit open and close pair.
        RCIDeviceDoCommand doCommand = new RCIDeviceDoCommand(xml("<do_command target=\"zigbee\"><discover/></do_command>"));
        assertEquals("<rci_request version=\"1.1\"><do_command target=\"zigbee\"><discover></discover></do_command></rci_request>",
            doCommand.toString());

        // The escaped ampersand must come out re-escaped, and mgmt_server_alarms is tagged with a
        // hidden soft_attr of 1 so the filter can drop it.
        KvpNode params = xml("<x><system><contact>a &amp; b</contact></system><mgmt_server_alarms/></x>");
        params.getChild("mgmt_server_alarms").setHiddenAttribute("soft_attr", "1");
        RCIDeviceSetSettingCommand set = new RCIDeviceSetSettingCommand(params);
        set.setXmlFilter(new KvpNodeAttributeFilter("soft_attr", "1", false, true));
        assertEquals("<rci_request version=\"1.1\"><set_setting><system><contact>a &amp; b</contact></system></set_setting></rci_request>",
            set.toString());
    }

    @Test
    public void replyErrorsLandOnTheNodesThatHoldThem() throws Exception {
        RCIDeviceSetSettingCommand set = new RCIDeviceSetSettingCommand();
        // The error sits inside serial, so hasLocalErrors is true on that child but false on the
        // result root.
        set.readReply("<rci_reply version=\"1.1\"><set_setting><serial index=\"1\"><error id=\"7\"><desc>bad baud</desc>"
            + "</error></serial><boot/></set_setting></rci_reply>");
        assertTrue(set.getResultData().getChild("serial").hasLocalErrors());
        assertFalse(set.getResultData().hasLocalErrors());
        RciCommandError error = (RciCommandError)set.getErrors().iterator().next();
        assertEquals(7, error.getId());
        assertEquals(RciCommandError.ERROR, error.getType());
        assertEquals("bad baud", error.getDescription());

        // After clearResult, a reply that is not XML (ack!) leaves no errors and an empty result
        // tree.
        set.clearResult();
        set.readReply("ack!");
        assertFalse(set.hasErrors());
        assertEquals(0, set.getResultData().getChildCount());

        // A warning directly under rci_reply is recorded with type WARNING rather than ERROR.
        set.readReply("<rci_reply version=\"1.1\"><warning id=\"1\"><desc>busy</desc></warning></rci_reply>");
        assertEquals(RciCommandError.WARNING, ((RciCommandError)set.getErrors().iterator().next()).getType());
    }

    @Test
    public void mergeMatchesChildrenByNameAndIndexAndKeepsCopies() throws Exception {
        KvpNode cache = xml("<c><serial index=\"1\"><baud>9600</baud></serial><serial index=\"2\"><baud>9600</baud></serial></c>");
        KvpNode update = xml("<r><serial index=\"2\"><baud>115200</baud><parity>none</parity></serial><boot><ip>x</ip></boot></r>");
        // Children are matched by name plus index attribute. Serial 1 is left unchanged, serial 2
        // gets the new baud and the added parity, and boot has no match so it is added, giving 3
        // children.
        cache.merge(update);
        assertEquals(3, cache.getChildCount());
        assertEquals("9600", cache.getChild(new String[] {"serial"}, new int[] {1}).getChild("baud").getStringValue());
        KvpNode second = cache.getChild(new String[] {"serial"}, new int[] {2});
        assertEquals("115200", second.getChild("baud").getStringValue());
        assertEquals("none", second.getChild("parity").getStringValue());

        // Changing the update after the merge must not change the cache, so merged nodes are
        // copies. Asking for an index that was never present returns null.
        update.getChild("boot").getChild("ip").setStringValue("changed");
        assertEquals("x", cache.getChild("boot").getChild("ip").getStringValue());
        assertNull(cache.getChild(new String[] {"serial"}, new int[] {3}));
    }
}
