/*
 * Exercises the soft device lifecycle: provisioning through SoftDeviceImpl.create, lookup through
 * SoftDeviceManager, deletion, and reactivation of a deactivated device from the store. Only the
 * first test uses a fixed id. The others call provision from SoftDeviceTestSupport, so each gets a
 * new id within a per-class store. The last two tests check that state autoprime fills the cache
 * in the background, and that DeviceDictionaryManager hands out one dictionary per type and
 * version.
 */
package com.pelviza.dms;

import static org.junit.Assert.*;

import com.pelviza.config.core.RCIDeviceQuerySettingCommand;
import com.pelviza.config.core.RciCommand;

import org.junit.Test;

public class SoftDeviceLifecycleTest extends SoftDeviceTestSupport {

    @Test
    public void provisionActivateAndDelete() throws Exception {
        SoftDeviceImpl.create("cp-1", "ConnectPort", "2.1");
        try {
            // A second create with the same id must throw DeviceAlreadyProvisionedException; the
            // empty catch is the passing path.
            SoftDeviceImpl.create("cp-1", "ConnectPort", "2.1");
            fail("provisioned twice");
        } catch (DeviceAlreadyProvisionedException expected) {
        }
        SoftDevice device = SoftDeviceManager.getInstance().getSoftDevice("cp-1");
        // Two lookups of the same id return the very same instance, so a test can keep a
        // SoftDevice reference.
        assertSame(device, SoftDeviceManager.getInstance().getSoftDevice("cp-1"));
        assertEquals("ConnectPort", device.getDeviceType());
        assertEquals("2.1", device.getDeviceVersion());
        assertEquals("cp-1", device.getDeviceId());

        // After delete, both activate and a second delete report DeviceNotProvisionedException,
        // and so does getSoftDevice for an id that was never created.
        SoftDeviceImpl.delete("cp-1");
        try {
            SoftDeviceImpl.activate("cp-1");
            fail("activated after delete");
        } catch (DeviceNotProvisionedException expected) {
        }
        try {
            SoftDeviceImpl.delete("cp-1");
            fail("deleted twice");
        } catch (DeviceNotProvisionedException expected) {
        }
        try {
            SoftDeviceManager.getInstance().getSoftDevice("never-provisioned");
            fail("activated an unknown device");
        } catch (DeviceNotProvisionedException expected) {
        }
    }

    @Test
    public void deactivatedDeviceIsReactivatedFromTheStore() throws Exception {
        SoftDevice device = provision(new DeviceService());
        // The full settings query fills the settings cache. The reactivated instance later answers
        // the query after disconnect, so those settings must survive deactivation.
        run(device, new RCIDeviceQuerySettingCommand());
        device.deactivate();
        disconnect(device);

        SoftDevice reactivated = SoftDeviceImpl.activate(device.getDeviceId());
        // activate builds a new instance instead of returning the deactivated one.
        assertNotSame(device, reactivated);
        RciCommand query = run(reactivated, new RCIDeviceQuerySettingCommand());
        assertFalse(query.getErrors().toString(), query.hasErrors());
        assertEquals("9600", value(query, "serial", "baud"));
    }

    @Test
    public void activationPrimesTheEmptyCachesThatAreSetToBePrimed() throws Exception {
        // State autoprime is switched on for this test only; the finally block restores false so
        // later tests see unprimed caches.
        System.setProperty("sd.autoprime.state", "true");
        try {
            SoftDevice device = provision(new DeviceService());
            // Priming runs in the background, so the test polls every 20 ms for up to 10000 ms
            // until the mac appears in the state cache.
            long end = System.currentTimeMillis() + 10000;
            while (device.getCachedDeviceState("device_info", "mac").length() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals("00:40:9D:23:17:D9", device.getCachedDeviceState("device_info", "mac"));
            // Settings autoprime stays off, so the settings cache is still empty.
            assertEquals("", device.getCachedDeviceSetting("boot", "ip"));
        } finally {
            System.setProperty("sd.autoprime.state", "false");
        }
    }

    @Test
    public void deviceDictionaryIsKeptPerTypeAndVersion() throws Exception {
        DeviceDictionary dictionary = provision(null).getDeviceDictionary();
        assertEquals("ConnectPort", dictionary.getDeviceType());
        assertEquals("1.0", dictionary.getDeviceVersion());
        // The same type at version 2.0 yields a different dictionary object.
        assertSame(dictionary, DeviceDictionaryManager.getInstance().getDeviceInfo("ConnectPort", "1.0"));
        assertNotSame(dictionary, DeviceDictionaryManager.getInstance().getDeviceInfo("ConnectPort", "2.0"));
    }
}
