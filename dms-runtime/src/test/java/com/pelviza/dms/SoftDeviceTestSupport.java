/*
 * Shared base for the soft device tests. It points the store at a temporary folder, turns priming
 * off, and provides helpers to provision devices and to attach or detach a DeviceService through
 * PhysicalDeviceAdapterManager. Further helpers build RCI commands from XML fragments, run them,
 * and read back values or error ids. Tests treat a device as online while an adapter is registered
 * under its id, so connect and disconnect switch a device between the device path and the cache
 * path.
 */
package com.pelviza.dms;

import static org.junit.Assert.fail;

import com.pelviza.config.core.KvpNode;
import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RCIDeviceSetSettingCommand;
import com.pelviza.config.core.RciCommand;
import com.pelviza.config.core.RciCommandError;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;

/**
 * Each test class gets its own store folder; priming on activation is off unless a test turns it
 * on. Devices are provisioned, connected and activated as the host does it.
 */
public abstract class SoftDeviceTestSupport {

    /**
     * Static, shared by every subclass and never reset, so ids keep growing across test classes:
     * device-1, device-2 and so on.
     */
    private static int sequence = 0;

    @BeforeClass
    public static void useNewStore() throws Exception {
        System.setProperty("sd.persistency.dir", Files.createTempDirectory("sd-store").toString());
        // Both priming switches go back to false for each class, so a test that turns one on must
        // restore it itself.
        System.setProperty("sd.autoprime.settings", "false");
        System.setProperty("sd.autoprime.state", "false");
    }

    /** Provisions a new device, connects it to service unless that is null, and activates it. */
    protected static SoftDevice provision(DeviceService service) throws Exception {
        String deviceId = "device-" + (++sequence);
        SoftDeviceImpl.create(deviceId, "ConnectPort", "1.0");
        // Connecting before getSoftDevice lets activation, and any priming it starts, reach the
        // device.
        if (service != null) connect(deviceId, service);
        return SoftDeviceManager.getInstance().getSoftDevice(deviceId);
    }

    protected static void connect(String deviceId, DeviceService service) {
        // Wraps the service in a DeviceServiceAdapter. Tests call connect again under an existing
        // id to swap in a different service.
        PhysicalDeviceAdapterManager.getInstance().addPhysicalDeviceAdapter(deviceId, new DeviceServiceAdapter(deviceId, service));
    }

    protected static void disconnect(SoftDevice device) {
        PhysicalDeviceAdapterManager.getInstance().removePhysicalDeviceAdapter(device.getDeviceId());
    }

    protected static KvpNode xml(String text) throws Exception {
        return KvpNode.parseXml(text);
    }

    protected static RCIDeviceQuerySettingCommand querySetting(String groups) throws Exception {
        // Wraps group elements in query_setting: "<boot/><telnet/>" becomes
        // "<query_setting><boot/><telnet/></query_setting>".
        return new RCIDeviceQuerySettingCommand(xml("<query_setting>" + groups + "</query_setting>"));
    }

    protected static RCIDeviceSetSettingCommand setSetting(String groups) throws Exception {
        return new RCIDeviceSetSettingCommand(xml("<set_setting>" + groups + "</set_setting>"));
    }

    protected static RciCommand run(SoftDevice device, RciCommand command) {
        // doCommand records its results and errors on the command object, so returning that object
        // lets the tests assert on it.
        device.doCommand(command);
        return command;
    }

    protected static String value(RciCommand command, String group, String name) {
        // Reads one value as text, for example value(cmd, "boot", "ip") for an ip element inside
        // boot.
        return command.getResultData().getChild(group).getChild(name).getStringValue();
    }

    protected static void assertError(RciCommand command, int id) {
        // Passes if any error carries the id, and ignores the rest; on failure the message lists
        // every error.
        Iterator iter = command.getErrors().iterator();
        while (iter.hasNext()) {
            if (((RciCommandError)iter.next()).getId() == id) return;
        }
        fail("no error " + id + " in " + command.getErrors());
    }

    /** A DeviceService that keeps the requests sent to it and can be given its state reply. */
    static class RecordingDeviceService extends DeviceService {
        final List requests = new ArrayList();
        String stateReply;

        /**
         * Records every request first, then answers query_state with stateReply when it is set;
         * everything else is left to DeviceService.
         */
        public String executeCommand(String deviceID, String command) {
            requests.add(command);
            if (stateReply != null && command.indexOf("query_state") >= 0) return stateReply;
            return super.executeCommand(deviceID, command);
        }

        String lastRequest() {
            // Returns the newest request; with none recorded, ArrayList.get(-1) throws.
            return (String)requests.get(requests.size() - 1);
        }
    }

    static final String STATE_REPLY = "<rci_reply version=\"1.1\"><query_state>"
        + "<device_info><firmwaresoftrevstr>2.8.1</firmwaresoftrevstr></device_info>"
        + "<mobile_stats index=\"1\"><varinfo index=\"3\"><desc>Base Station Lat/Lon</desc>"
        + "<data>44.97,-93.26</data></varinfo></mobile_stats></query_state></rci_reply>";
}
