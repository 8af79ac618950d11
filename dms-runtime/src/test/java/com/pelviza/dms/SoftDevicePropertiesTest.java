/*
 * Checks SoftDeviceProperties: its fixed list of property names, its persistent schema, and how
 * its values follow a managed device record and the changes caused by commands run on the device.
 * Properties come from SoftDeviceManager, which returns null for an unknown id. The object fetched
 * once is updated in place by later calls.
 */
package com.pelviza.dms;

import static org.junit.Assert.*;

import com.pelviza.config.core.RCIDeviceQueryStateCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.embr.dp.persistent.PersistentClassDescriptor;
import net.embr.dp.persistent.PersistentElementDescriptor;
import net.embr.rm.db.ManagedDeviceOffering;

import org.junit.Test;

public class SoftDevicePropertiesTest extends SoftDeviceTestSupport {

    @Test
    public void namesAndSchemaIncludeTheGpsLocation() {
        List names = new ArrayList();
        // getPropertyNames appends into the caller's list. Fifteen names come back with the GPS
        // location last, and DEVICE_ID is not among them even though getDeviceID reports the id.
        new SoftDeviceProperties("cp-1").getPropertyNames(names);
        assertEquals(15, names.size());
        assertEquals("deviceTypeName", names.get(0));
        assertEquals(SoftDeviceProperties.GPS_LOCATION, names.get(14));
        assertFalse(names.contains(SoftDeviceProperties.DEVICE_ID));

        PersistentClassDescriptor schema = SoftDeviceProperties.getPersClassDef();
        // The schema is at version 5 with nine elements, and gpsLocation is the ninth, at index 8.
        assertEquals(5, schema.getVersion());
        assertEquals(9, schema.getElements().size());
        assertEquals("gpsLocation", ((PersistentElementDescriptor)schema.getElements().get(8)).getName());
    }

    @Test
    public void managedDeviceValuesAreHandedToTheProperties() throws Exception {
        SoftDevice device = provision(null);
        SoftDeviceManager manager = SoftDeviceManager.getInstance();
        assertNull(manager.getProperties("never-provisioned"));
        SoftDeviceProperties props = manager.getProperties(device.getDeviceId());
        // Before any managed device is set, connectionStatus reads as the empty string; an unknown
        // name reads the same way.
        assertEquals("", props.getProperty("connectionStatus"));

        // The offering's fields map onto string properties: true becomes "true", and a Date of
        // 1500 ms becomes "1500". hostName is taken from the sixth argument, and restriction reads
        // "0".
        manager.setManagedDevice(device.getDeviceId(),
            new ManagedDeviceOffering("ConnectPort", true, new Date(1500), "lka-host", false, "cp1.example", "global-host"));
        assertEquals("true", props.getProperty("connectionStatus"));
        assertEquals("1500", props.getProperty("lastUseTime"));
        assertEquals("0", props.getProperty("restriction"));
        assertEquals("cp1.example", props.getProperty("hostName"));
        assertEquals(device.getDeviceId(), props.getDeviceID());
        assertEquals("", props.getProperty("noSuchProperty"));
    }

    @Test
    public void changeEventsKeepThePropertiesCurrent() throws Exception {
        RecordingDeviceService service = new RecordingDeviceService();
        // Only requests containing query_state get STATE_REPLY; all other requests fall through to
        // the base service.
        service.stateReply = STATE_REPLY;
        SoftDevice device = provision(service);
        SoftDeviceProperties props = SoftDeviceManager.getInstance().getProperties(device.getDeviceId());
        assertEquals("", props.getFirmwareVersion());

        // The props object fetched before the query now shows firmware and GPS, so it is updated
        // in place rather than being a snapshot.
        run(device, new RCIDeviceQueryStateCommand());
        assertEquals("2.8.1", props.getFirmwareVersion());
        assertEquals("44.97,-93.26", props.getGpsLocation());

        // A set_setting of system location and contact updates the same properties.
        run(device, setSetting("<system><location>Lab 2</location><contact>ops</contact></system>"));
        assertEquals("Lab 2", props.getSystemLocation());
        assertEquals("ops", props.getSystemContact());
    }
}
