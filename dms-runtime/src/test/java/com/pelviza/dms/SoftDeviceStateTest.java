/*
 * Tests the state side of a soft device. query_state fills a state cache that the getters read and
 * that answers named state queries offline. set_state goes to the device and is mirrored in the
 * cache. reboot is forwarded to the device, and both reboot and factory default fail with 303 once
 * the adapter is removed.
 */
package com.pelviza.dms;

import static org.junit.Assert.*;

import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RCIDeviceRebootCommand;
import com.pelviza.config.core.RCIDeviceSetFactoryDefaultCommand;
import com.pelviza.config.core.RCIDeviceSetStateCommand;
import com.pelviza.config.core.RciCommand;

import org.junit.Test;

public class SoftDeviceStateTest extends SoftDeviceTestSupport {

    @Test
    public void stateQueryFillsTheCacheThatTheGettersRead() throws Exception {
        RecordingDeviceService service = new RecordingDeviceService();
        service.stateReply = STATE_REPLY;
        SoftDevice device = provision(service);
        // Before any state query, the GPS location is null rather than empty.
        assertNull(device.getGpsLocation());

        assertFalse(run(device, new RCIDeviceQueryStateCommand()).hasErrors());
        assertEquals("2.8.1", device.getDeviceFirmwareVersion());
        // The GPS value is the data of the varinfo entry inside mobile_stats in STATE_REPLY.
        assertEquals("44.97,-93.26", device.getGpsLocation());

        disconnect(device);
        RciCommand cached = run(device, new RCIDeviceQueryStateCommand(xml("<query_state><device_info/></query_state>")));
        assertEquals("2.8.1", value(cached, "device_info", "firmwaresoftrevstr"));
        // device_info was cached and is answered offline; gpio was never queried, so it fails with
        // 303.
        assertError(run(device, new RCIDeviceQueryStateCommand(xml("<query_state><gpio/></query_state>"))), 303);
    }

    @Test
    public void setStateReachesTheDeviceAndTheCache() throws Exception {
        SoftDevice device = provision(new DeviceService());
        RciCommand set = run(device, new RCIDeviceSetStateCommand(xml("<set_state><gpio><pin1>asserted</pin1></gpio></set_state>")));
        assertFalse(set.hasErrors());
        assertEquals("asserted", device.getCachedDeviceState("gpio", "pin1"));

        disconnect(device);
        // The offline set_state fails and leaves the cached pin value as it was.
        assertError(run(device, new RCIDeviceSetStateCommand(xml("<set_state><gpio><pin1>off</pin1></gpio></set_state>"))), 303);
        assertEquals("asserted", device.getCachedDeviceState("gpio", "pin1"));
    }

    @Test
    public void rebootGoesToTheDeviceAndOtherCommandsFailOffline() throws Exception {
        RecordingDeviceService service = new RecordingDeviceService();
        SoftDevice device = provision(service);
        assertFalse(run(device, new RCIDeviceRebootCommand()).hasErrors());
        // The reboot request is wrapped in an rci_request of version 1.1 with an empty reboot
        // element.
        assertEquals("<rci_request version=\"1.1\"><reboot></reboot></rci_request>", service.lastRequest());

        disconnect(device);
        assertError(run(device, new RCIDeviceRebootCommand()), 303);
        assertError(run(device, new RCIDeviceSetFactoryDefaultCommand()), 303);
    }
}
