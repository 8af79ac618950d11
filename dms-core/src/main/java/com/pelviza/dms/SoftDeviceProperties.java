/*
 * Keeps one soft device's string properties in a local map and answers lookups from that map
 * first, then from an attached ManagedDeviceOffering for the connection-related keys, and
 * otherwise with an empty string. Values enter the map only through setPersistentProperty, which
 * is fed by the public setters and by updateStateProperties and updateSettingProperties pulling
 * cached state and settings from a SoftDevice. getPersClassDef describes the nine persistent
 * elements to the persistence layer, and getPropertyNames lists the names a caller may query.
 * Lookups use whatever offering setManagedDevice attached when they run.
 */
package com.pelviza.dms;

import java.util.HashMap;
import java.util.List;

import net.embr.dp.persistent.PersistentClassDescriptor;
import net.embr.dp.persistent.PersistentElementDescriptor;
import net.embr.rm.db.ManagedDeviceOffering;

public class SoftDeviceProperties {
	private static final int version = 5;

	// The public properties we support:
	public static final String DEVICE_ID = "deviceID";
	public static final String SYSTEM_DESCRIPTION = "systemDescription";
	public static final String SYSTEM_CONTACT = "systemContact";
	public static final String SYSTEM_LOCATION = "systemLocation";
	public static final String FIRMWARE_VERSION = "firmwareVersion";
	public static final String ZIGBEE_PAN_ID = "zigbeePanID";
	public static final String ZIGBEE_GW_ADDR = "zigbeeGatewayAddr";
	public static final String ZIGBEE_CHANNEL = "zigbeeChannel";
	public static final String GPS_LOCATION = "gpsLocation";

	// This class exists to provide these properties (normally stored in a managed_device of
	// a device_offering):
	private static final String SDP_DEVICE_TYPE = "deviceTypeName";
	private static final String SDP_CONNECTION_STATUS = "connectionStatus";
	private static final String SDP_LAST_USE_TIME = "lastUseTime";
	private static final String SDP_LAST_KNOWN_ADDRESS = "lastKnownAddress";
	private static final String SDP_RESTRICTION = "restriction";
	private static final String SDP_HOST_NAME = "hostName";
	private static final String SDP_GLOBAL_IP_ADDRESS = "globalIpAddress";

	// Persistent Element Types:
	private static final int PED_INDEXED = 2;
	private static final int PED_IDENTIFIER = 3;
	private static final int PED_SIMPLE = 1;

	/**
	 * Index 0 must stay DEVICE_ID, because getPropertyNames skips that index; getPersClassDef adds
	 * the elements in this order. DEVICE_ID is the only identifier element, and each element
	 * defaults to an empty string.
	 */
	private static final PersistentElementDescriptor[] persistentElements =
		new PersistentElementDescriptor[] {
			new PersistentElementDescriptor(DEVICE_ID, PED_IDENTIFIER, ""),
			new PersistentElementDescriptor(SYSTEM_DESCRIPTION, PED_SIMPLE, ""),
			new PersistentElementDescriptor(SYSTEM_CONTACT, PED_SIMPLE, ""),
			new PersistentElementDescriptor(SYSTEM_LOCATION, PED_SIMPLE, ""),
			new PersistentElementDescriptor(FIRMWARE_VERSION, PED_SIMPLE, ""),
			new PersistentElementDescriptor(ZIGBEE_PAN_ID, PED_SIMPLE, ""),
			new PersistentElementDescriptor(ZIGBEE_GW_ADDR, PED_SIMPLE, ""),
			new PersistentElementDescriptor(ZIGBEE_CHANNEL, PED_SIMPLE, ""),
			new PersistentElementDescriptor(GPS_LOCATION, PED_SIMPLE, "")
		};
		
	/**
	 * Keys answered from the ManagedDeviceOffering in getProperty; setPersistentProperty also
	 * accepts them, so a value stored under one of them would shadow the offering's.
	 */
	private static final String[] mdNames = new String[] {
		SDP_DEVICE_TYPE,
		SDP_CONNECTION_STATUS,
		SDP_LAST_USE_TIME,
		SDP_LAST_KNOWN_ADDRESS,
		SDP_RESTRICTION,
		SDP_HOST_NAME,
		SDP_GLOBAL_IP_ADDRESS
	};


	/**
	 * Maps property key to String value; setPersistentProperty never stores null, so a present key
	 * always yields a non-null string.
	 */
	private HashMap properties = new HashMap();
	/**
	 * While null, getProperty answers only from the local map.
	 */
	private ManagedDeviceOffering mdo = null;
		
	public SoftDeviceProperties() {
		super();
	}
	
	/**
	 * The id goes through the same path as setDeviceID, so a null id is kept as an empty string.
	 */
	public SoftDeviceProperties(String deviceId) {
		super();
		setDeviceID(deviceId);
	}
	
	/**
	 * Appends the seven managed-device names and then the eight persistent names other than
	 * DEVICE_ID, without clearing the caller's list; a null list is ignored.
	 */
	public void getPropertyNames(List names) {
		if (names == null)
			return;

		for (int i = 0; i < mdNames.length; i++)
			names.add(mdNames[i]);

		// skip DEVICE_ID
		for (int i = 1; i < persistentElements.length; i++)
			names.add(persistentElements[i].getName());
	}
	
	public String getProperty(String key) {
		// Locally stored values win; otherwise fall back to the managed device offering.
		String value;

		value = (String)properties.get(key);
		if (value != null)
			return value;
			
		// Example: with nothing stored under connectionStatus and a connected offering, the result
		// is "true"; a key such as zigbeeChannel matches no branch, so value stays null and the
		// empty string is returned.
		if (mdo != null) {
			if (SDP_DEVICE_TYPE.equals(key)) {
				value = mdo.getDeviceType();
			} else if (SDP_CONNECTION_STATUS.equals(key)) {
				// Booleans become text: connection status as "true"/"false", restriction below as
				// "1"/"0".
				value = ( mdo.isConnected() ? "true" : "false");
			} else if (SDP_LAST_USE_TIME.equals(key)) {
				// A missing last-use time leaves value null, giving the empty string; otherwise
				// the getTime() count is returned as decimal text.
				if (mdo.getLastUsed() != null) {
					value = Long.toString(mdo.getLastUsed().getTime());
				}
			} else if (SDP_LAST_KNOWN_ADDRESS.equals(key)) {
				value = mdo.getLKA();
			} else if (SDP_RESTRICTION.equals(key)) {
				value = ( mdo.getRestricted() ? "1" : "0" );
			} else if (SDP_HOST_NAME.equals(key)) {
				value = mdo.getHostName();
			} else if (SDP_GLOBAL_IP_ADDRESS.equals(key)) {
				value = mdo.getGlobalIP();
			}
			if (value != null)
				return value;
		}

		// Callers never receive null; an unknown or unset key yields the empty string.
		return "";
	}
	
	public String getDeviceID() {
		return getProperty(DEVICE_ID);
	}

	public void setDeviceID(String deviceID) {
		setPersistentProperty(DEVICE_ID, deviceID);
	}

	public String getSystemDescription() {
		return getProperty(SYSTEM_DESCRIPTION);
	}
	
	public void setSystemDescription(String systemDescription) {
		setPersistentProperty(SYSTEM_DESCRIPTION, systemDescription);
	}

	public String getSystemContact() {
		return getProperty(SYSTEM_CONTACT);
	}
	
	public void setSystemContact(String systemContact) {
		setPersistentProperty(SYSTEM_CONTACT, systemContact);
	}
	
	public String getSystemLocation() {
		return getProperty(SYSTEM_LOCATION);
	}

	public void setSystemLocation(String systemLocation) {
		setPersistentProperty(SYSTEM_LOCATION, systemLocation);
	}
	
	public String getFirmwareVersion() {
		return getProperty(FIRMWARE_VERSION);
	}
	
	public void setFirmwareVersion(String firmwareVersion) {
		setPersistentProperty(FIRMWARE_VERSION, firmwareVersion);
	}

	public String getZigbeePanID() {
		return getProperty(ZIGBEE_PAN_ID);
	}
	
	public void setZigbeePanID(String panID) {
		setPersistentProperty(ZIGBEE_PAN_ID, panID);
	}

	public String getZigbeeGatewayAddr() {
		return getProperty(ZIGBEE_GW_ADDR);
	}
	
	public void setZigbeeGatewayAddr(String gwAddr) {
		setPersistentProperty(ZIGBEE_GW_ADDR, gwAddr);
	}
	
	public String getZigbeeChannel() {
		return getProperty(ZIGBEE_CHANNEL);
	}

	public void setZigbeeChannel(String channel) {
		setPersistentProperty(ZIGBEE_CHANNEL, channel);
	}

	public String getGpsLocation() {
		return getProperty(GPS_LOCATION);
	}
	
	public void setGpsLocation(String gpsLocation) {
		setPersistentProperty(GPS_LOCATION, gpsLocation);
	}
	
	/**
	 * Overwrites firmware, ZigBee and GPS properties from the device's cached state; a missing
	 * cached value is stored as an empty string, clearing any earlier value.
	 */
	protected void updateStateProperties(SoftDevice device) {
		if (device == null)
			return;

		// Update the *state* device properties:
		setPersistentProperty(FIRMWARE_VERSION, device.getCachedDeviceState("device_info", "firmwaresoftrevstr"));
		setPersistentProperty(ZIGBEE_PAN_ID, device.getCachedDeviceState("zigbee_state", "pan_id"));
		setPersistentProperty(ZIGBEE_GW_ADDR, device.getCachedDeviceState("zigbee_state", "gateway_addr"));
		setPersistentProperty(ZIGBEE_CHANNEL, device.getCachedDeviceState("zigbee_state", "channel"));
		setPersistentProperty(GPS_LOCATION, device.getGpsLocation());

	}


	/**
	 * Same pattern for the three system setting properties; a null device leaves them unchanged.
	 */
	protected void updateSettingProperties(SoftDevice device) {
		if (device == null)
			return;

		// Update the *setting* device properties:
		setPersistentProperty(SYSTEM_DESCRIPTION, device.getCachedDeviceSetting("system", "description"));
		setPersistentProperty(SYSTEM_CONTACT, device.getCachedDeviceSetting("system", "contact"));
		setPersistentProperty(SYSTEM_LOCATION, device.getSystemLocation());
		
	}


	protected void setManagedDevice(ManagedDeviceOffering mdo) {
		this.mdo = mdo;
	}


	/**
	 * Stores the value only when key is a managed-device name or a persistent element name; any
	 * other key is dropped without notice. Null becomes the empty string.
	 */
	private void setPersistentProperty(String key, String value) {
		if (key == null)
			return;

		if (value == null)
			value = "";

		for (int i = 0; i < mdNames.length; i++) {
			if (mdNames[i].equals(key)) {
				properties.put(key, value);
				return;
			}
		}

		for (int i = 0; i < persistentElements.length; i++) {
			if (persistentElements[i].getName().equals(key)) {
				properties.put(key, value);
				return;
			}
		}
	}


	/**
	 * Builds a fresh descriptor on each call, with the class version and all nine elements,
	 * DEVICE_ID included, in array order.
	 */
	public static PersistentClassDescriptor getPersClassDef() {
		PersistentClassDescriptor pcd =
			new PersistentClassDescriptor(SoftDeviceProperties.class, version);

		for (int i = 0; i < persistentElements.length; i++)
			pcd.addElement(persistentElements[i]);

		return pcd;
	}

}
