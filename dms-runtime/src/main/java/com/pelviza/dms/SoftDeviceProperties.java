package com.pelviza.dms;

import java.util.HashMap;
import java.util.List;

import net.embr.dp.persistent.PersistentClassDescriptor;
import net.embr.dp.persistent.PersistentElementDescriptor;
import net.embr.rm.db.ManagedDeviceOffering;

/**
 * Holds one device's properties. A value stored in the map wins over one read live from the
 * managed device offering. Lookups that find neither give an empty string, never null.
 */
public class SoftDeviceProperties
{
    // Persistent properties schema version number
    private static final int version = 5;

    // Static strings for device info, device state and device setting values
    public final static String DEVICE_ID = "deviceID";
    public final static String SYSTEM_DESCRIPTION = "systemDescription";
    public final static String SYSTEM_CONTACT = "systemContact";
    public final static String SYSTEM_LOCATION = "systemLocation";
    public final static String FIRMWARE_VERSION = "firmwareVersion";
    public final static String ZIGBEE_PAN_ID = "zigbeePanID";
    public final static String ZIGBEE_GW_ADDR = "zigbeeGatewayAddr";
    public final static String ZIGBEE_CHANNEL = "zigbeeChannel";
    public final static String GPS_LOCATION = "gpsLocation";

    // Static strings for other properties
    private final static String SDP_DEVICE_TYPE = "deviceTypeName";
    private final static String SDP_CONNECTION_STATUS = "connectionStatus";
    private final static String SDP_LAST_USE_TIME = "lastUseTime";
    private final static String SDP_LAST_KNOWN_ADDRESS = "lastKnownAddress";
    private final static String SDP_RESTRICTION = "restriction";
    private final static String SDP_HOST_NAME = "hostName";
    private final static String SDP_GLOBAL_IP_ADDRESS = "globalIpAddress";

    // Static values for properties persistent element
    private final static int PED_INDEXED = 2;
    private final static int PED_IDENTIFIER = 3;
    private final static int PED_SIMPLE = 1;

    // Persistent elements and their type indicator
    private final static PersistentElementDescriptor[] persistentElements = {
        new PersistentElementDescriptor(DEVICE_ID, PED_IDENTIFIER, "" ),
        new PersistentElementDescriptor(SYSTEM_DESCRIPTION, PED_SIMPLE, "" ),
        new PersistentElementDescriptor(SYSTEM_CONTACT, PED_SIMPLE,"" ),
        new PersistentElementDescriptor(SYSTEM_LOCATION, PED_SIMPLE,"" ),
        new PersistentElementDescriptor(FIRMWARE_VERSION, PED_SIMPLE, "" ),
        new PersistentElementDescriptor(ZIGBEE_PAN_ID, PED_SIMPLE, "" ),
        new PersistentElementDescriptor(ZIGBEE_GW_ADDR, PED_SIMPLE, "" ),
        new PersistentElementDescriptor(ZIGBEE_CHANNEL, PED_SIMPLE, "" ),
        new PersistentElementDescriptor(GPS_LOCATION, PED_SIMPLE, "" ) };
    
    // Managed device attribute names
    private final static String[] mdNames = {
        SDP_DEVICE_TYPE, 
        SDP_CONNECTION_STATUS,
        SDP_LAST_USE_TIME,
        SDP_LAST_KNOWN_ADDRESS,
        SDP_RESTRICTION,
        SDP_HOST_NAME,
        SDP_GLOBAL_IP_ADDRESS };

    /**
     * Keys are only names from mdNames or persistentElements, and values are never null, because
     * setPersistentProperty stores "" for null.
     */
    private HashMap properties = new HashMap();
    
    /**
     * Stays null until setManagedDevice is called; until then only stored values are visible.
     */
    private ManagedDeviceOffering mdo = null;
    
    /**
     * Default constructor
     */
    public SoftDeviceProperties() {}
    
    /**
     * Constructor requiring the ID of a specific device
     * 
     * @param deviceID
     */
    public SoftDeviceProperties(String deviceID)
    {
        // Goes through setPersistentProperty, so a null id is stored as "".
        setDeviceID(deviceID);
    }
    
    /**
     * Return a list of all known properties
     * 
     * @param props
     */
    public void getPropertyNames(List props)
    {
        // Bounds checking
        if (props == null) {
            return;
        }
        
        // Add managed device property names
        for(int i=0; i<mdNames.length; i++) {
            // Managed names come first, then persistent ones. The caller's list is never cleared,
            // so calling twice on one list repeats every name.
            props.add(mdNames[i]);
        }
        
        // Get persistent properties (skipping deviceID)
        for(int i=1; i<persistentElements.length; i++) {
            // Starts at 1 to skip DEVICE_ID, so DEVICE_ID must stay at index 0 of
            // persistentElements. Reordering the array would list deviceID and hide another
            // element.
            props.add(persistentElements[i].getName());
        }
    }
    
    /**
     * Return the named property value
     * 
     * @param key
     * @return String value for key
     */
    public String getProperty(String key)
    {
        // Try to locate a persistent property value
        String ret = (String)properties.get(key);
        // A stored value shadows the live managed value even for managed names, since
        // setPersistentProperty also accepts mdNames keys. A stored "" (from a null set) is
        // non-null, so it is returned and the managed device is not consulted.
        if (ret != null) {
            return ret;
        }

        // Try to locate a managed device property
        if (mdo != null)
        {
            if (SDP_DEVICE_TYPE.equals(key)) {
                ret = mdo.getDeviceType();
            }
            else if (SDP_CONNECTION_STATUS.equals(key)) {
                // Connection status is encoded as "true"/"false", but restriction below uses
                // "1"/"0". Callers must parse each in its own form.
                ret = mdo.isConnected()? "true" : "false";
            }
            else if (SDP_LAST_USE_TIME.equals(key))
            {
                // With no last-used value, ret stays null and the lookup ends in "".
                if (mdo.getLastUsed() != null) {
                    ret = Long.toString(mdo.getLastUsed().getTime());
                }
            }
            else if (SDP_LAST_KNOWN_ADDRESS.equals(key)) {
                ret = mdo.getLKA();
            }
            else if (SDP_RESTRICTION.equals(key)) {
                ret = mdo.getRestricted()? "1" : "0";
            }
            else if (SDP_HOST_NAME.equals(key)) {
                ret = mdo.getHostName();
            }
            else if (SDP_GLOBAL_IP_ADDRESS.equals(key)) {
                ret = mdo.getGlobalIP();
            }
            // A null from the managed device, or a key matching none of the names, falls through
            // to "".
            if (ret != null) {
                return ret;
            }
        }

        // Else property is not defined
        return "";
    }
    
    /**
     * @return String deviceID
     */
    public String getDeviceID()
    {
        return getProperty(DEVICE_ID);
    }
    public void setDeviceID(String deviceID)
    {
        setPersistentProperty(DEVICE_ID, deviceID);
    }

    /**
     * @return String systemDescription
     */
    public String getSystemDescription()
    {
        return getProperty(SYSTEM_DESCRIPTION);
    }
    public void setSystemDescription(String systemDescription)
    {
        setPersistentProperty(SYSTEM_DESCRIPTION, systemDescription);
    }

    /**
     * @return String systemContact
     */
    public String getSystemContact()
    {
        return getProperty(SYSTEM_CONTACT);
    }
    public void setSystemContact(String systemContact)
    {
        setPersistentProperty(SYSTEM_CONTACT, systemContact);
    }
    
    /**
     * @return String systemLocation
     */
    public String getSystemLocation()
    {
        return getProperty(SYSTEM_LOCATION);
    }
    public void setSystemLocation(String systemLocation)
    {
        setPersistentProperty(SYSTEM_LOCATION, systemLocation);
    }
    
    /**
     * @return String firmwareVersion
     */
    public String getFirmwareVersion()
    {
        return getProperty(FIRMWARE_VERSION);
    }
    public void setFirmwareVersion(String firmwareVersion)
    {
        setPersistentProperty(FIRMWARE_VERSION, firmwareVersion);
    }

    /**
     * @return String zigbeePanID
     */
    public String getZigbeePanID()
    {
        return getProperty(ZIGBEE_PAN_ID);
    }
    public void setZigbeePanID(String zigbeePanID)
    {
        setPersistentProperty(ZIGBEE_PAN_ID, zigbeePanID);
    }

    /**
     * @return String zigbeeGatewayAddr
     */
    public String getZigbeeGatewayAddr()
    {
        return getProperty(ZIGBEE_GW_ADDR);
    }
    public void setZigbeeGatewayAddr(String zigbeeGatewayAddr)
    {
        setPersistentProperty(ZIGBEE_GW_ADDR, zigbeeGatewayAddr);
    }

    /**
     * @return String zigbeeChannel
     */
    public String getZigbeeChannel()
    {
        return getProperty(ZIGBEE_CHANNEL);
    }
    public void setZigbeeChannel(String zigbeeChannel)
    {
        setPersistentProperty(ZIGBEE_CHANNEL, zigbeeChannel);
    }

    /**
     * @return String gpsLocation
     */
    public String getGpsLocation()
    {
        return getProperty(GPS_LOCATION);
    }
    public void setGpsLocation(String gpsLocation)
    {
        setPersistentProperty(GPS_LOCATION, gpsLocation);
    }
    
    /**
     * Updates selected properties based on it's device state.
     * 
     * @param device
     */
    protected void updateStateProperties(SoftDevice device)
    {
        // Bounds checking
        if (device == null) {
            return;
        }
        
        // Each cached value replaces the stored one. A null from the device clears the property to
        // "" instead of keeping the previous value.
        setPersistentProperty(FIRMWARE_VERSION, 
            device.getCachedDeviceState("device_info", "firmwaresoftrevstr"));
        
        setPersistentProperty(ZIGBEE_PAN_ID, 
            device.getCachedDeviceState("zigbee_state", "pan_id"));

        setPersistentProperty(ZIGBEE_GW_ADDR, 
            device.getCachedDeviceState("zigbee_state", "gateway_addr"));

        setPersistentProperty(ZIGBEE_CHANNEL, 
            device.getCachedDeviceState("zigbee_state", "channel"));

        setPersistentProperty(GPS_LOCATION, device.getGpsLocation());
    }
    
    /**
     * Updates selected properties based on it's device setting.
     * 
     * @param device
     */
    protected void updateSettingProperties(SoftDevice device)
    {
        // Bounds checking
        if (device == null) {
            return;
        }
        
        // Same replace-or-clear rule as the state properties above.
        setPersistentProperty(SYSTEM_DESCRIPTION, 
            device.getCachedDeviceSetting("system", "description"));

        setPersistentProperty(SYSTEM_CONTACT, 
            device.getCachedDeviceSetting("system", "contact"));

        setPersistentProperty(SYSTEM_LOCATION, 
            device.getCachedDeviceSetting("system", "location"));
    }
    
    /**
     * Set the reference for a ManagedDeviceOffering object from which to
     * extract device properties.
     * 
     * @param mdo
     */
    protected void setManagedDevice(
        ManagedDeviceOffering mdo)
    {
        // Passing null detaches the device, after which only stored values are returned.
        this.mdo = mdo;
    }
        
    /**
     * Set the named property if it is a known property name.
     * 
     * @param key
     * @param value
     */
    private void setPersistentProperty(String key, String value)
    {
        // Check key for null
        if (key == null)
            return;
       
        // Check value for null
        if (value == null)
            value = "";
        
        // Save property if it is a managed device property
        for(int i=0; i<mdNames.length; i++)
        {
            // Keys outside both name lists are dropped without notice.
            if (mdNames[i].equals(key))
            {
                properties.put(key, value);
                return;
            }
        }
        
        // Save property if it is a persistent element
        for(int i=0; i<persistentElements.length; i++)
        {
            if (persistentElements[i].getName().equals(key))
            {
                properties.put(key, value);
                return;
            }
        }
    }

    /**
     * Return a class descriptor for the persistent properties in this class
     * 
     * @return PersistentClassDescriptor
     */
    public static PersistentClassDescriptor getPersClassDef()
    {
        // The descriptor carries the schema version and every element in array order, deviceID
        // included.
        PersistentClassDescriptor pcd =
                        new PersistentClassDescriptor(SoftDeviceProperties.class, version);
        for(int i=0; i<persistentElements.length; i++)
        {
            pcd.addElement(persistentElements[i]);
        }
        return pcd;
    }    
}
