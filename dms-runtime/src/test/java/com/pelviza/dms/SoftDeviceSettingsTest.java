/*
 * Tests how a soft device handles setting commands with and without a connected DeviceService:
 * full and named query_setting, set_setting, factory default, backup, restore and cache
 * invalidation. With an adapter present, requests go to the device and fill the settings cache.
 * Without one, cached groups are answered locally and uncached ones fail with error 303. The
 * mgmt_server_alarms and mgmt_server_alarm_actions groups are soft attributes: they are kept on
 * the soft device, left out of requests to the device, and answered even offline.
 */
package com.pelviza.dms;

import static org.junit.Assert.*;

import com.pelviza.config.core.RCIDeviceBackupCommand;
import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RCIDeviceQueryStateCommand;
import com.pelviza.config.core.RCIDeviceRestoreCommand;
import com.pelviza.config.core.RCIDeviceSetFactoryDefaultCommand;
import com.pelviza.config.core.RciCommand;

import org.junit.Test;

public class SoftDeviceSettingsTest extends SoftDeviceTestSupport {

    /**
     * One alarm switched on. Any test can store it, with or without a device.
     */
    private static final String ALARM_ON =
        "<mgmt_server_alarms><alarm index=\"1\"><state>on</state></alarm></mgmt_server_alarms>";

    @Test
    public void fullQueryComesFromTheDeviceThenFromTheCache() throws Exception {
        SoftDevice device = provision(new DeviceService());
        RciCommand full = run(device, new RCIDeviceQuerySettingCommand());
        assertEquals("10.20.1.50", value(full, "boot", "ip"));

        // DeviceService.counter is static. It must not change across a named query of groups that
        // are already cached, so that query is served without calling the device.
        int calls = DeviceService.counter;
        RciCommand named = run(device, querySetting("<boot/><telnet/>"));
        assertEquals(calls, DeviceService.counter);
        // Only the two named groups come back, not the whole cache.
        assertEquals(2, named.getResultData().getChildCount());

        disconnect(device);
        // After disconnect, the full query is answered from the cache filled by the first full
        // query.
        assertEquals("23", value(run(device, new RCIDeviceQuerySettingCommand()), "telnet", "port"));
    }

    @Test
    public void queryOfUncachedGroupsFailsOfflineExceptForSoftAttributes() throws Exception {
        SoftDevice device = provision(null);
        // With no adapter and an empty cache, both a named query and a full query report 303.
        assertError(run(device, querySetting("<boot/>")), 303);
        assertError(run(device, new RCIDeviceQuerySettingCommand()), 303);

        run(device, setSetting(ALARM_ON));
        // The actions group was never set, so the offline query succeeds with no children; an
        // empty soft group is not an error.
        RciCommand soft = run(device, querySetting("<mgmt_server_alarm_actions/>"));
        assertFalse(soft.hasErrors());
        assertEquals(0, soft.getResultData().getChildCount());
    }

    @Test
    public void getLatestAsksTheDeviceEvenWhenCached() throws Exception {
        SoftDevice device = provision(new DeviceService());
        RciCommand set = run(device, setSetting("<system><location>Lab 2</location></system>"));
        assertFalse(set.hasErrors());
        // A plain query after the set returns the cached value.
        assertEquals("Lab 2", value(run(device, querySetting("<system/>")), "system", "location"));

        RciCommand latest = querySetting("<system/>");
        // get_latest bypasses the cache. The plain DeviceService answers with an empty location,
        // and that answer also replaces the value getSystemLocation reads.
        latest.addAttribute("action", "get_latest");
        assertEquals("", value(run(device, latest), "system", "location"));
        assertEquals("", device.getSystemLocation());
    }

    @Test
    public void setReachesTheDeviceAndTheCacheButSoftAttributesStayHere() throws Exception {
        RecordingDeviceService service = new RecordingDeviceService();
        SoftDevice device = provision(service);
        RciCommand set = run(device, setSetting(ALARM_ON + "<system><contact>ops</contact></system>"));
        assertFalse(set.hasErrors());
        // The request sent to the device carries only the system group; the alarm group was taken
        // out and kept locally.
        assertEquals("<rci_request version=\"1.1\"><set_setting><system><contact>ops</contact></system></set_setting></rci_request>",
            service.lastRequest());
        assertEquals("ops", device.getCachedDeviceSetting("system", "contact"));

        disconnect(device);
        RciCommand soft = run(device, querySetting("<mgmt_server_alarms/>"));
        assertEquals("on", soft.getResultData().getChild("mgmt_server_alarms").getChild("alarm").getChild("state").getStringValue());
        // Offline, the soft group still answers, but a set of a device group fails with 303.
        assertError(run(device, setSetting("<system><contact>other</contact></system>")), 303);
    }

    @Test
    public void namedQueryThatGoesToTheDeviceStillAnswersTheCachedSoftAttributes() throws Exception {
        SoftDevice device = provision(new DeviceService());
        run(device, setSetting(ALARM_ON));
        // In a mixed named query, boot is answered by the device and the alarm group is filled in
        // from the local copy.
        RciCommand query = run(device, querySetting("<mgmt_server_alarms/><boot/>"));
        assertEquals("10.20.1.50", value(query, "boot", "ip"));
        assertEquals("on", query.getResultData().getChild("mgmt_server_alarms").getChild("alarm").getChild("state").getStringValue());
    }

    @Test
    public void aDeviceErrorOnTheWholeSetKeepsTheCachedAlarms() throws Exception {
        SoftDevice device = provision(null);
        run(device, setSetting(ALARM_ON));
        // The replacement service answers every command with an error on the whole set_setting.
        connect(device.getDeviceId(), new DeviceService() {
            public String executeCommand(String deviceID, String command) {
                return "<rci_reply version=\"1.1\"><set_setting><error id=\"1\"><desc>busy</desc></error></set_setting></rci_reply>";
            }
        });
        // This set asks for off, but the failed set must leave the stored alarm unchanged, so it
        // still reads on afterwards.
        assertTrue(run(device, setSetting(ALARM_ON.replace(">on<", ">off<") + "<system><contact>ops</contact></system>")).hasErrors());

        disconnect(device);
        RciCommand query = run(device, querySetting("<mgmt_server_alarms/>"));
        assertEquals("on", query.getResultData().getChild("mgmt_server_alarms").getChild("alarm").getChild("state").getStringValue());
    }

    @Test
    public void offlineAlarmSetsAreValidatedGroupByGroup() throws Exception {
        SoftDevice device = provision(null);
        assertFalse(run(device, setSetting(ALARM_ON)).hasErrors());

        // Offline, each alarm group is validated on its own. The state value maybe is rejected
        // with a local error on mgmt_server_alarms, while the valid actions group is stored.
        RciCommand bad = run(device, setSetting(
            "<mgmt_server_alarms><alarm index=\"1\"><state>maybe</state></alarm></mgmt_server_alarms>"
            + "<mgmt_server_alarm_actions><action index=\"1\"><state>off</state></action></mgmt_server_alarm_actions>"));
        assertTrue(bad.getResultData().getChild("mgmt_server_alarms").hasLocalErrors());
        assertFalse(bad.getResultData().getChild("mgmt_server_alarm_actions").hasErrors());

        RciCommand query = run(device, querySetting("<mgmt_server_alarms/><mgmt_server_alarm_actions/>"));
        // The rejected group keeps its earlier on value.
        assertEquals("on", query.getResultData().getChild("mgmt_server_alarms").getChild("alarm").getChild("state").getStringValue());
        assertEquals("off", query.getResultData().getChild("mgmt_server_alarm_actions").getChild("action").getChild("state").getStringValue());
    }

    @Test
    public void factoryDefaultClearsBothCachesAndTheSoftAttributes() throws Exception {
        SoftDevice device = provision(new DeviceService());
        run(device, new RCIDeviceQuerySettingCommand());
        run(device, new RCIDeviceQueryStateCommand());
        run(device, setSetting(ALARM_ON));

        // Factory default empties the settings and state caches and drops the soft alarms; with
        // nothing cached, the offline full query fails with 303 again.
        assertFalse(run(device, new RCIDeviceSetFactoryDefaultCommand()).hasErrors());
        assertEquals("", device.getCachedDeviceSetting("boot", "ip"));
        assertEquals("", device.getCachedDeviceState("device_info", "mac"));
        disconnect(device);
        assertEquals(0, run(device, querySetting("<mgmt_server_alarms/>")).getResultData().getChildCount());
        assertError(run(device, new RCIDeviceQuerySettingCommand()), 303);
    }

    @Test
    public void backupOfTheLiveDeviceIsRestored() throws Exception {
        SoftDevice device = provision(new DeviceService());
        // The backup is taken from the live device. The later set gives Somewhere, and restore
        // brings back the empty location from the backup.
        assertFalse(run(device, new RCIDeviceBackupCommand()).hasErrors());
        run(device, setSetting("<system><location>Somewhere</location></system>"));
        assertEquals("Somewhere", device.getSystemLocation());

        RciCommand restore = run(device, new RCIDeviceRestoreCommand());
        assertFalse(restore.getErrors().toString(), restore.hasErrors());
        assertEquals("", device.getSystemLocation());
    }

    @Test
    public void backupNeedsTheDeviceOrACompleteCacheAndRestoreNeedsABackup() throws Exception {
        SoftDevice device = provision(null);
        // With no device and nothing cached, backup reports 303. Restore fails with an error
        // mentioning Backup data because no backup exists.
        assertError(run(device, new RCIDeviceBackupCommand()), 303);
        RciCommand restore = run(device, new RCIDeviceRestoreCommand());
        assertTrue(restore.hasErrors());
        assertTrue(restore.getErrors().toString().indexOf("Backup data") >= 0);
    }

    @Test
    public void invalidateKeepsSoftAttributesOnlyWhenAsked() throws Exception {
        SoftDevice device = provision(new DeviceService());
        run(device, new RCIDeviceQuerySettingCommand());
        run(device, new RCIDeviceQueryStateCommand());
        run(device, setSetting(ALARM_ON));
        disconnect(device);

        // Passing true clears both caches but keeps the soft alarms; passing false removes them as
        // well.
        device.invalidateCachedDeviceData(true);
        assertEquals("", device.getCachedDeviceSetting("boot", "ip"));
        assertEquals("", device.getCachedDeviceState("device_info", "mac"));
        assertEquals(1, run(device, querySetting("<mgmt_server_alarms/>")).getResultData().getChildCount());

        device.invalidateCachedDeviceData(false);
        assertEquals(0, run(device, querySetting("<mgmt_server_alarms/>")).getResultData().getChildCount());
    }
}
