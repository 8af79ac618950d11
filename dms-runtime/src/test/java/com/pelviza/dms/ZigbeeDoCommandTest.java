/*
 * Tests do_command with target zigbee against a ZigbeeGatewayService holding one added node.
 * Before each test, a new device is provisioned on the gateway and a state query is run. Discover,
 * node queries, descriptor and binding reads are answered by the gateway and stored. The store
 * then serves them after disconnect, or until get_latest asks the gateway again. Sets reach both
 * the gateway and the store, remove_node drops a node's stored data, and errors or warnings attach
 * to the result node of each subcommand. Other targets are forwarded to the device.
 */
package com.pelviza.dms;

import static org.junit.Assert.*;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceDoCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ZigbeeDoCommandTest extends SoftDeviceTestSupport {

    /**
     * Extended address of the gateway itself, which discover lists before the node.
     */
    private static final String GATEWAY = "00:13:A2:00:40:0A:00:01";
    private static final String NODE = "00:13:A2:00:40:0A:11:22";
    /**
     * The node as the gateway holds it, with state, settings, descriptors and bindings sections;
     * each section is read by its matching subcommand.
     */
    private static final String NODE_XML = "<node addr=\"" + NODE + "\">"
        + "<state><sensor><temperature>21.5</temperature></sensor><power><level>80</level></power></state>"
        + "<settings><sensor><interval>60</interval></sensor></settings>"
        + "<descriptors><simple><profile>0x0104</profile></simple></descriptors>"
        + "<bindings><binding index=\"1\"><cluster>0x0402</cluster></binding></bindings></node>";

    private ZigbeeGatewayService gateway;
    private KvpNode gatewayNode;
    private SoftDevice device;

    @Before
    public void connectGateway() throws Exception {
        // The first argument is the PAN id that the properties later report.
        gateway = new ZigbeeGatewayService("0x1A2B", "15", GATEWAY);
        // addNode returns the node the gateway holds, so tests can edit it in place to make the
        // gateway's answer change.
        gatewayNode = gateway.addNode(NODE_XML);
        device = provision(gateway);
        run(device, new RCIDeviceQueryStateCommand());
    }

    private RciCommand zigbee(String commands) throws Exception {
        return run(device, new RCIDeviceDoCommand(xml("<do_command target=\"zigbee\">" + commands + "</do_command>")));
    }

    /**
     * Turns a discover result into ext_addr=found strings in result order, such as GATEWAY=true,
     * so a whole list can be compared as text.
     */
    private static List devices(RciCommand discover) {
        List found = new ArrayList();
        KvpNode result = discover.getResultData().getChild("discover");
        Object[] devices = result.getChildren("device", new ArrayList()).toArray();
        for (int i = 0; i < devices.length; i++) {
            KvpNode entry = (KvpNode)devices[i];
            found.add(entry.getChild("ext_addr").getStringValue() + "=" + entry.getAttribute("found"));
        }
        return found;
    }

    private static String group(RciCommand command, String commandName, String group, String name) {
        return command.getResultData().getChild(commandName).getChild(group).getChild(name).getStringValue();
    }

    private static RciCommandError firstError(KvpNode node) {
        // Only the first error is returned; if the node has no errors, the iterator's next throws
        // NoSuchElementException.
        return (RciCommandError)node.getErrors(new ArrayList()).iterator().next();
    }

    @Test
    public void discoverAsksTheGatewayThenAnswersFromTheStoreAndTagsWhatItFound() throws Exception {
        // The first discover asks the gateway and tags both entries found=true; the repeat is
        // answered from the store with found=false.
        assertEquals("[" + GATEWAY + "=true, " + NODE + "=true]", devices(zigbee("<discover/>")).toString());
        assertEquals("[" + GATEWAY + "=false, " + NODE + "=false]", devices(zigbee("<discover/>")).toString());

        // The new gateway has no node. get_latest finds only the gateway, and the node stays
        // listed from the store with found=false.
        connect(device.getDeviceId(), new ZigbeeGatewayService("0x1A2B", "15", GATEWAY));
        RCIDeviceDoCommand latest = new RCIDeviceDoCommand(xml("<do_command target=\"zigbee\"><discover/></do_command>"));
        latest.addAttribute("action", "get_latest");
        assertEquals("[" + GATEWAY + "=true, " + NODE + "=false]", devices(run(device, latest)).toString());
    }

    @Test
    public void nodeQueriesAreStoredAndThenServedFromTheStore() throws Exception {
        String queries = "<query_state addr=\"" + NODE + "\"/><query_setting addr=\"" + NODE + "\"/>"
            + "<get_descriptor addr=\"" + NODE + "\"/><get_binding addr=\"" + NODE + "\"/>";
        // The first run stores all four answers; after disconnect all four come from the store.
        assertFalse(zigbee(queries).hasErrors());

        disconnect(device);
        RciCommand stored = zigbee(queries);
        assertFalse(stored.getErrors().toString(), stored.hasErrors());
        assertEquals("21.5", group(stored, "query_state", "sensor", "temperature"));
        assertEquals("60", group(stored, "query_setting", "sensor", "interval"));
        assertEquals("0x0104", group(stored, "get_descriptor", "simple", "profile"));
        assertEquals("0x0402", group(stored, "get_binding", "binding", "cluster"));
        // Naming a group inside query_state returns only that group, here the single child power.
        RciCommand named = zigbee("<query_state addr=\"" + NODE + "\"><power/></query_state>");
        assertEquals(1, named.getResultData().getChild("query_state").getChildCount());
        assertEquals("80", group(named, "query_state", "power", "level"));
    }

    @Test
    public void getLatestRefreshesTheStoreFromTheGateway() throws Exception {
        String query = "<query_setting addr=\"" + NODE + "\"/>";
        zigbee(query);
        // The gateway now holds 30, but a plain query still returns the stored 60. Only get_latest
        // refreshes the store, after which plain queries return 30 as well.
        gatewayNode.getChild("settings").getChild("sensor").getChild("interval").setStringValue("30");
        assertEquals("60", group(zigbee(query), "query_setting", "sensor", "interval"));

        RCIDeviceDoCommand latest = new RCIDeviceDoCommand(xml("<do_command target=\"zigbee\">" + query + "</do_command>"));
        latest.addAttribute("action", "get_latest");
        assertEquals("30", group(run(device, latest), "query_setting", "sensor", "interval"));
        assertEquals("30", group(zigbee(query), "query_setting", "sensor", "interval"));
    }

    @Test
    public void setsReachTheGatewayAndTheStore() throws Exception {
        RciCommand set = zigbee("<set_setting addr=\"" + NODE + "\"><sensor><interval>10</interval></sensor></set_setting>"
            + "<set_descriptor addr=\"" + NODE + "\"><simple><profile>0x0105</profile></simple></set_descriptor>");
        assertFalse(set.getErrors().toString(), set.hasErrors());
        // The set changed the gateway's own node; after disconnect, both the setting and the
        // descriptor read back from the store.
        assertEquals("10", gatewayNode.getChild("settings").getChild("sensor").getChild("interval").getStringValue());

        disconnect(device);
        assertEquals("10", group(zigbee("<query_setting addr=\"" + NODE + "\"/>"), "query_setting", "sensor", "interval"));
        assertEquals("0x0105", group(zigbee("<get_descriptor addr=\"" + NODE + "\"/>"), "get_descriptor", "simple", "profile"));
    }

    @Test
    public void gatewayPanChangeMovesTheStoreAndRefreshesTheZigbeeState() throws Exception {
        zigbee("<query_setting addr=\"" + NODE + "\"/>");
        SoftDeviceProperties props = SoftDeviceManager.getInstance().getProperties(device.getDeviceId());
        assertEquals("0x1A2B", props.getZigbeePanID());

        // The new pan_id reaches both the cached zigbee_state and the properties. The node's
        // settings stored earlier still answer after disconnect.
        RciCommand set = zigbee("<set_setting addr=\"" + GATEWAY + "\"><radio><pan_id>0x3C4D</pan_id></radio></set_setting>");
        assertFalse(set.hasErrors());
        assertEquals("0x3C4D", device.getCachedDeviceState("zigbee_state", "pan_id"));
        assertEquals("0x3C4D", props.getZigbeePanID());

        disconnect(device);
        RciCommand stored = zigbee("<query_setting addr=\"" + NODE + "\"/>");
        assertFalse(stored.hasErrors());
        assertEquals("60", group(stored, "query_setting", "sensor", "interval"));
    }

    @Test
    public void removeNodeDropsAllThatIsStoredForIt() throws Exception {
        zigbee("<discover/><query_state addr=\"" + NODE + "\"/>");
        // After remove_node, an offline discover lists only the gateway, the node's state query
        // fails with 303, and a second remove reports an error of type 1.
        assertFalse(zigbee("<remove_node addr=\"" + NODE + "\"/>").hasErrors());

        disconnect(device);
        assertEquals("[" + GATEWAY + "=false]", devices(zigbee("<discover/>")).toString());
        KvpNode state = zigbee("<query_state addr=\"" + NODE + "\"/>").getResultData().getChild("query_state");
        assertEquals(303, firstError(state).getId());
        assertEquals(1, firstError(zigbee("<remove_node addr=\"" + NODE + "\"/>").getResultData()).getType());
    }

    @Test
    public void unknownCommandsAndAddressesReportTheGatewaysErrors() throws Exception {
        // The gateway does not know permit_join, and the error description names the command.
        KvpNode unknown = zigbee("<permit_join/>").getResultData().getChild("permit_join");
        assertTrue(firstError(unknown).getDescription().indexOf("permit_join") >= 0);

        KvpNode badAddr = zigbee("<query_state addr=\"00:00\"/>").getResultData().getChild("query_state");
        // A malformed address leaves two errors on the node, the first with id 300.
        assertEquals(300, firstError(badAddr).getId());
        assertEquals(2, badAddr.getErrors(new ArrayList()).size());
    }

    @Test
    public void withoutTheGatewayCommandsGetAWarning() throws Exception {
        disconnect(device);
        // Offline, discover gets 303 with type WARNING, and set_setting gets 303 and keeps its
        // addr attribute. The unknown permit_join still gets two errors.
        RciCommand result = zigbee("<discover/><set_setting addr=\"" + NODE + "\"><sensor><interval>5</interval></sensor></set_setting><permit_join/>");
        RciCommandError warning = firstError(result.getResultData().getChild("discover"));
        assertEquals(303, warning.getId());
        assertEquals(RciCommandError.WARNING, warning.getType());
        assertEquals(303, firstError(result.getResultData().getChild("set_setting")).getId());
        assertEquals(NODE, result.getResultData().getChild("set_setting").getAttribute("addr"));
        assertEquals(2, result.getResultData().getChild("permit_join").getErrors(new ArrayList()).size());
    }

    @Test
    public void otherTargetsGoToTheDevice() throws Exception {
        // A file_system command is forwarded to the device: it succeeds online and fails with 303
        // once disconnected.
        RCIDeviceDoCommand command = new RCIDeviceDoCommand(xml("<do_command target=\"file_system\"><ls/></do_command>"));
        assertFalse(run(device, command).hasErrors());
        disconnect(device);
        assertError(run(device, command), 303);
    }
}
