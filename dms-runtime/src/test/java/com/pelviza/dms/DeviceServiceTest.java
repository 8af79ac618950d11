/*
 * Drives DeviceService.executeCommand with raw RCI request strings for device cp-1 and parses the
 * XML replies through KvpNode.parseXml. It checks state values, the counts of repeated setting
 * groups, and the plain acknowledgement given to other requests.
 */
package com.pelviza.dms;

import static org.junit.Assert.*;

import com.pelviza.config.core.KvpNode;

import org.junit.Test;

public class DeviceServiceTest {

    @Test
    public void answersStateAndSettingQueriesAndAcknowledgesTheRest() throws Exception {
        DeviceService service = new DeviceService();
        KvpNode state = KvpNode.parseXml(service.executeCommand("cp-1", "<rci_request><query_state/></rci_request>"))
            .getChild("query_state");
        // The serial_stats entry with index 1 must report overrun_err equal to the static
        // DeviceService.counter read after the call, so that reply value follows the service's
        // shared counter.
        assertEquals(String.valueOf(DeviceService.counter),
            state.getChild(new String[] {"serial_stats"}, new int[] {1}).getChild("overrun_err").getStringValue());
        assertEquals("00:40:9D:23:17:D9", state.getChild("device_info").getChild("mac").getStringValue());

        KvpNode settings = KvpNode.parseXml(service.executeCommand("cp-1", "<rci_request><query_setting/></rci_request>"))
            .getChild("query_setting");
        assertEquals(32, settings.getChild("gpio_alarm").getChildCount("alarm"));
        assertEquals(64, settings.getChild("udp_serial").getChildCount("dest"));
        assertEquals(4, settings.getChildCount("portbuffer"));

        // Snapshotting the static counter lets the test show that one non-query request raises it
        // by exactly one and gets the literal ack! reply.
        int calls = DeviceService.counter;
        assertEquals("ack!", service.executeCommand("cp-1", "<rci_request><reboot/></rci_request>"));
        assertEquals(calls + 1, DeviceService.counter);
    }
}
