package com.pelviza.dms;

import com.pelviza.config.core.RciCommand;

import java.io.Serializable;

/**
 * Device whose settings and state are cached so queries can be answered while the physical device
 * is not connected. It is Serializable so an implementation can be stored and later reactivated
 * from storage. The cached getters return an empty string, not null, for a missing group or entry,
 * so an empty value and an absent one look the same to callers. doCommand declares no checked
 * exception, so results and errors are reported on the command itself.
 */
public interface SoftDevice extends Serializable {
    
    /**
     * Returns the device type of this soft device.
     * 
     * @return
     */
    public String getDeviceType();
    
    
    /**
     * Returns the device version of this soft device.
     * 
     * @return
     */
    public String getDeviceVersion();
    
    
    /**
     * Returns the device firmware version of this soft device
     * 
     * @return
     */
    public String getDeviceFirmwareVersion();
        
    
    /**
     * Returns the device id of this soft device.
     * 
     * @return
     */
    public String getDeviceId();
    
    
    /**
     * Returns the system location for this device.
     * 
     * @return
     */
    public String getSystemLocation();
    
    
    /**
     * Returns the gps location for this device if applicable.
     * 
     * @return
     */
    public String getGpsLocation();
    
    
    /**
     * Returns the device dictionary for the device type and version of this
     * device.
     * 
     * @return
     * @throws Exception
     */
    public DeviceDictionary getDeviceDictionary() throws Exception;
    

    /**
     * Returns a cached device settings value. If the settings data
     * is not present in the cache then an empty string will be returned.
     * 
     * @param groupName
     * @param settingName
     * @return
     */
    public String getCachedDeviceSetting(String groupName, String settingName);


    /**
     * Returns a cached device state value. If the state data
     * is not present in the cache then an empty string will be returned.
     * 
     * @param groupName
     * @param stateName
     * @return
     */
    public String getCachedDeviceState(String groupName, String stateName);
    

    /**
     * Invalidates the settings and state data cached for this device. When
     * keepSoftAttributes is set, the soft attributes that were previously 
     * set on the settings cache are kept.
     * 
     *
     */
    public void invalidateCachedDeviceData(boolean keepSoftAttributes);
    
    
    /**
     * Performs the specified command against this soft device.
     *  
     * @param command
     */
    public void doCommand(RciCommand command);
    
    
    /**
     * Performs any pending operations configured to occur after activating the 
     * soft device. This operation will be done on a separate thread.  
     */
    public void doPendingOperationsAysynchronously();
    
    
    /**
     * Deactivates the soft device, This can be used by an implementation to 
     * store off data assocated with this soft device in a persistent manner
     * or have other aggregate operations take place upon deactivation. 
     */
    public void deactivate();
}
